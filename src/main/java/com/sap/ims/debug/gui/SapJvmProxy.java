/*
 * Connects the debugger to the JVM monitoring classes under com.sap.jvm.monitor in two ways. The
 * instance methods pass expressions to Utility.evaluate on a ThreadReference of the debuggee. They
 * ask for that thread's user, application or session, or start thread and heap dumps there. The
 * static methods use reflection in the debugger's own JVM instead. getVms lists the cluster VMs as
 * UserObject entries whose value holds the VM object, and connect takes one such entry and returns
 * its debug port, starting on-demand debugging when needed. isLocalSapJvmMonitorable checks the
 * local reflective path, and isSapJvm checks the connected debuggee.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.ThreadReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class SapJvmProxy {
    /**
     * Passed to every Utility.evaluate call made by the instance methods.
     */
    LightDebugger main;
    Object threadObject;

    public SapJvmProxy(LightDebugger main, Object threadObject) {
        this.main = main;
        this.threadObject = threadObject;
    }

    /**
     * Probes the debugger's own class path for the VmInfo class. A missing class gives false
     * without output, while any other failure while loading it, such as a linkage error, is
     * printed and also gives false.
     */
    public static boolean isLocalSapJvmMonitorable() {
        try {
            Class.forName("com.sap.jvm.monitor.vm.VmInfo");
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }


    /**
     * With no connection this returns false at once. Otherwise the debuggee counts as this JVM
     * when the lookup through connection.cm finds at least one class named
     * com.sap.jvm.impl.lang.StringBuilder.
     */
    public static boolean isSapJvm(LightDebugger main) {
        if (!main.connected) return false;

        return main.connection.cm.findClasses("com.sap.jvm.impl.lang.StringBuilder").length > 0;
    }

    public static SapJvmProxy getSapJvmProxy(LightDebugger main, Object threadObject) {
        return new SapJvmProxy(main, threadObject);
    }

    /**
     * Makes two evaluations in the debuggee on the given thread: the first loads VmInfo there, and
     * the second reads the user from the application info of Thread.currentThread(). A null result
     * gives null, and anything else is returned through toString.
     */
    public String getUserName(ThreadReference inner) {
        Object o = Utility.evaluate("java.lang.Class.forName(\"com.sap.jvm.monitor.vm.VmInfo\")", inner, main);
        o = Utility.evaluate("com.sap.jvm.monitor.vm.VmInfo.getThreadAppInfo(java.lang.Thread.currentThread()).getUser())", inner, main);
        if (o == null) return null;
        return o.toString();
    }

    /**
     * Uses the same two-step evaluation as getUserName, but reads the application name.
     */
    public String getApplicationName(ThreadReference inner) {
        Object o = Utility.evaluate("java.lang.Class.forName(\"com.sap.jvm.monitor.vm.VmInfo\")", inner, main);
        o = Utility.evaluate("com.sap.jvm.monitor.vm.VmInfo.getThreadAppInfo(java.lang.Thread.currentThread()).getApplicationName())", inner, main);
        if (o == null) return null;
        return o.toString();
    }

    /**
     * Uses the same two-step evaluation as getUserName, but reads the session id.
     */
    public String getSessionId(ThreadReference inner) {
        Object o = Utility.evaluate("java.lang.Class.forName(\"com.sap.jvm.monitor.vm.VmInfo\")", inner, main);
        o = Utility.evaluate("com.sap.jvm.monitor.vm.VmInfo.getThreadAppInfo(java.lang.Thread.currentThread()).getSessionId())", inner, main);
        if (o == null) return null;
        return o.toString();
    }

    /**
     * Returns false without dumping only when loading VmFactory in the debuggee evaluates to null.
     * After that it returns true whatever the dump expression yields, so the printed result is the
     * only sign of how the dump went.
     */
    public boolean threadDump(ThreadReference inner) {
        Object o = Utility.evaluate("java.lang.Class.forName(\"com.sap.jvm.monitor.vm.VmFactory\")", inner, main);
        if (o == null) return false;

        String message = "Forcing thread dump from SAP Light Debugger 1.0 at " + new Date().toString();
        System.out.println(message);

        // The elapsed time covers only the evaluation of printStackDump; for example, start 1000
        // and end 1350 prints 350ms.
        long start = System.currentTimeMillis();
        o = Utility.evaluate("com.sap.jvm.monitor.vm.VmFactory.getCurrentVm().printStackDump()", inner, main);
        long end = System.currentTimeMillis();
        System.out.println("Thread dump created at " + new Date().toString() + " for " + (end - start) + "ms. Result (should be void) " + o);

        return true;
    }

    /**
     * Unlike threadDump there is no early exit: the dump expression is evaluated even when loading
     * VmFactory evaluated to null, and the caller gets no result.
     */
    public void heapDump(ThreadReference inner) {
        String message = "Forcing heap dump from SAP Light Debugger 1.0 at " + new Date().toString();
        System.out.println(message);

        Object o = Utility.evaluate("java.lang.Class.forName(\"com.sap.jvm.monitor.vm.VmFactory\")", inner, main);
        long start = System.currentTimeMillis();
        o = Utility.evaluate("com.sap.jvm.monitor.vm.VmFactory.getCurrentVm().dumpHeap()", inner, main);
        long end = System.currentTimeMillis();
        System.out.println("Heap dump created at " + new Date().toString() + " for " + (end - start) + "ms. Result (should be void) " + o);

    }

    /**
     * Lists the cluster's VMs by reflection in the debugger's own JVM, so the monitoring classes
     * must be present locally, not in the debuggee. A missing VmInfo class gives an empty array,
     * and so does any exception along the way, which is printed first.
     */
    static UserObject[] getVms() {
        try {
            if (!SapJvmProxy.isLocalSapJvmMonitorable()) return new UserObject[0];

            Class vmFactoryClass = Class.forName("com.sap.jvm.monitor.vm.VmFactory");
            Object currentVm = vmFactoryClass.getMethod("getCurrentVm", null).invoke(null, null);
            currentVm.getClass().getMethod("getStateInfo", null).invoke(currentVm, null);

            ArrayList vms = new ArrayList();

            Class clusterClass = Class.forName("com.sap.jvm.monitor.cluster.Cluster");
            // getClusterInfo is static, so the receiver is null, and getMethod with null parameter
            // types finds the no-argument method.
            Object[] infos = (Object[]) clusterClass.getMethod("getClusterInfo", null).invoke(null, null);
            for (int i = 0; i < infos.length; i++) {
                Object info = infos[i];
                Class processClass = Class.forName("com.sap.jvm.impl.monitor.cluster.ProcessClusterInfoImpl");
                // This is an exact class comparison: only entries whose runtime class is
                // ProcessClusterInfoImpl itself, not a subclass, are turned into VMs through
                // Cluster.getVm with their process id.
                if (info.getClass() == processClass) {
                    Integer pid = (Integer) info.getClass().getMethod("getProcessId", null).invoke(info, null);
                    Object vm = clusterClass.getMethod("getVm", new Class[]{Integer.TYPE}).invoke(null, new Object[]{pid});
                    if (vm != null) vms.add(vm);
                    else System.out.println("returned null vm for pid " + pid);
                }
            }
            // The array is sized after null VMs were left out, so result[i] always pairs with
            // vms.get(i).
            UserObject[] result = new UserObject[vms.size()];

            Object helper = null;
            for (int i = 0; i < vms.size(); i++) {
                helper = vms.get(i).getClass().getMethod("getStateInfo", null).invoke(vms.get(i), null);
                Object nextPid = helper.getClass().getMethod("getPid", null).invoke(helper, null);

                helper = vms.get(i).getClass().getMethod("getMemoryInfo", null).invoke(vms.get(i), null);
                long heapSize = ((Long) helper.getClass().getMethod("getJavaHeapMemoryAllocation", null).invoke(helper, null)).longValue();

                helper = vms.get(i).getClass().getMethod("getMemoryInfo", null).invoke(vms.get(i), null);
                long permSize = ((Long) helper.getClass().getMethod("getClassesMemoryAllocation", null).invoke(helper, null)).longValue();

                helper = vms.get(i).getClass().getMethod("getStartInfo", null).invoke(vms.get(i), null);
                String workDir = (String) helper.getClass().getMethod("getWorkingDirectory", null).invoke(helper, null);
                String javaArgs = (String) helper.getClass().getMethod("getJavaArguments", null).invoke(helper, null);

                helper = vms.get(i).getClass().getMethod("getDebugInfo", null).invoke(vms.get(i), null);
                int port = ((Integer) helper.getClass().getMethod("getDebugPort", null).invoke(helper, null)).intValue();
                String portString = port + "";
                // A debug port of -1 is labelled auto, and any other number is shown as it is.
                if (port == -1) portString = "auto";
                helper = vms.get(i).getClass().getMethod("getDebugInfo", null).invoke(vms.get(i), null);
                Object debugState = helper.getClass().getMethod("getDebugState", null).invoke(helper, null);
                // The debug state is matched as text, so any state whose toString contains
                // ATTACHED adds connected, as in port (8000 connected).
                if (debugState.toString().indexOf("ATTACHED") != -1) portString += " connected";

                // Only the last path element of the working directory goes into the label, so
                // /opt/app/node1 becomes node1; the full path is kept in secondValue.
                String lastWorkName = new File(workDir).getName();


                StringBuffer next = new StringBuffer();
                next.append(" pid (" + nextPid + ")");
                // Sizes are whole megabytes, rounded down: 536870912 bytes gives 512MB and 1048575
                // bytes gives 0MB.
                next.append(" heap (" + (heapSize / (1024 * 1024)) + "MB)");
                next.append(" perm (" + (permSize / (1024 * 1024)) + "MB)");
                next.append(" folder (" + lastWorkName + ")");
                next.append(" port (" + portString + ")");
                UserObject userObject = new UserObject();
                userObject.name = next.toString();
                userObject.secondValue = javaArgs + "   folder:" + workDir;
                // The VM object itself is kept as value so that connect can read its debug info
                // later.
                userObject.value = vms.get(i);
                result[i] = userObject;
            }

            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return new UserObject[0];
        }
    }

    /**
     * Returns the debug port of the VM held in us.value. When the port is -1 and the VM supports
     * it, on-demand debugging is started first. A result of -1 means no port was obtained, either
     * because the port stayed unassigned or because a reflective call threw.
     */
    static int connect(UserObject us) {
        try {
            Object userObject = us.value;
            Object debugInfo = userObject.getClass().getMethod("getDebugInfo", null).invoke(userObject, null);
            int port = ((Integer) debugInfo.getClass().getMethod("getDebugPort", null).invoke(debugInfo, null)).intValue();
            if (port == -1) {
                boolean supported = ((Boolean) debugInfo.getClass().getMethod("isDebugOnDemandSupported", null).invoke(debugInfo, null)).booleanValue();
                if (supported) {
                    Class suspendClass = Class.forName("com.sap.jvm.monitor.vm.SuspendPolicy");
                    // SuspendPolicy.SUSPEND_NONE is read as a static field and passed as the only
                    // argument of startDebug.
                    userObject.getClass().getMethod("startDebug", new Class[]{suspendClass}).invoke(userObject, new Object[]{suspendClass.getField("SUSPEND_NONE").get(null)});
                    // Poll until the debug port has been assigned
                    for (int i = 0; i < 10; i++) {
                        // Sleeps 500 ms per round for at most 10 rounds, so about 5 seconds pass
                        // before polling stops.
                        Thread.currentThread().sleep(500);
                        debugInfo = userObject.getClass().getMethod("getDebugInfo", null).invoke(userObject, null);
                        port = ((Integer) debugInfo.getClass().getMethod("getDebugPort", null).invoke(debugInfo, null)).intValue();
                        if (port != -1) break;
                    }
                } else System.out.println(" not supported");
                // The port is read once more after the polling loop, or after the unsupported
                // case, so a port assigned just after the last poll is still found; if it is still
                // -1, -1 is returned.
                debugInfo = userObject.getClass().getMethod("getDebugInfo", null).invoke(userObject, null);
                port = ((Integer) debugInfo.getClass().getMethod("getDebugPort", null).invoke(debugInfo, null)).intValue();
            }
            return port;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }
}
