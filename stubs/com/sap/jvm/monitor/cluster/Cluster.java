/*
 * Stand-in for the vendor JVM's monitor API (com.sap.jvm.monitor.*), which OpenJDK lacks: the
 * JVMs of this machine, as the JDK's attach API lists them.
 */
package com.sap.jvm.monitor.cluster;

import com.sap.jvm.impl.monitor.cluster.ProcessClusterInfoImpl;
import com.sap.jvm.monitor.vm.Vm;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.util.List;

public class Cluster {

	/**
	 * One entry a local JVM other than this one.
	 */
	public static Object[] getClusterInfo() {
		List vms = VirtualMachine.list();
		long self = ProcessHandle.current().pid();
		java.util.ArrayList result = new java.util.ArrayList();
		for (int i = 0; i < vms.size(); i++) {
			VirtualMachineDescriptor d = (VirtualMachineDescriptor) vms.get(i);
			try {
				int pid = Integer.parseInt(d.id());
				if (pid != self) result.add(new ProcessClusterInfoImpl(pid));
			} catch (NumberFormatException e) {
			}
		}
		return result.toArray();
	}

	/**
	 * The JVM of the process, or null when it can't be attached to.
	 */
	public static Vm getVm(int pid) {
		Vm vm = new Vm(pid);
		return vm.getStateInfo().getPid() == null ? null : vm;
	}
}
