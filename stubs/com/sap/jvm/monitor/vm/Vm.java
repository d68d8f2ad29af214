/*
 * Stand-in for the vendor JVM's monitor API (com.sap.jvm.monitor.*), which OpenJDK lacks: a JVM of
 * this machine. In the debuggee (the current VM) it prints the thread stacks and writes heap
 * dumps through the JDK's management API; in the debugger it reads another JVM's pid, working
 * folder, arguments and JDWP port through the JDK's attach API, its heap with "jcmd <pid>
 * GC.heap_info", and starts debugging on demand with "jcmd <pid> VM.start_java_debugging" for a
 * JVM started with -agentlib:jdwp=...,onjcmd=y.
 */
package com.sap.jvm.monitor.vm;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Vm {
	final long pid;

	Properties systemProperties;
	Properties agentProperties;
	long heap = -1;
	long classes = -1;

	public Vm(long pid) {
		this.pid = pid;
	}

	boolean isCurrent() {
		return pid == ProcessHandle.current().pid();
	}

	/**
	 * All thread stacks, printed to this VM's output.
	 */
	public void printStackDump() {
		Map traces = Thread.getAllStackTraces();
		System.out.println("Full thread dump " + System.getProperty("java.vm.name") + " (pid " + pid + "):");
		for (Iterator it = traces.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Thread t = (Thread) e.getKey();
			System.out.println();
			System.out.println("\"" + t.getName() + "\"" + (t.isDaemon() ? " daemon" : "") + " prio=" + t.getPriority() + " " + t.getState());
			StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
			for (int i = 0; i < stack.length; i++) {
				System.out.println("\tat " + stack[i]);
			}
		}
		System.out.flush();
	}

	/**
	 * Writes a heap dump of this VM into its working folder.
	 */
	public void dumpHeap() throws Exception {
		File file = new File("heapdump_" + pid + "_" + System.currentTimeMillis() + ".hprof").getAbsoluteFile();
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
		System.out.println("Heap dump written to " + file.getPath());
	}

	/**
	 * Reads the properties of the VM, and its memory unless only the debug state is asked for;
	 * false when it can't be attached to.
	 */
	synchronized boolean read(boolean memory) {
		if (isCurrent()) {
			systemProperties = System.getProperties();
			agentProperties = new Properties();
			MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
			heap = bean.getHeapMemoryUsage().getCommitted();
			classes = bean.getNonHeapMemoryUsage().getCommitted();
			return true;
		}
		try {
			VirtualMachine vm = VirtualMachine.attach("" + pid);
			try {
				systemProperties = vm.getSystemProperties();
				agentProperties = vm.getAgentProperties();
				if (memory) {
					// from jcmd, which starts no management agent in the other VM
					String info = jcmd("GC.heap_info");
					heap = kilobytes(info, "total (\\d+)K");
					classes = kilobytes(info, "Metaspace .*committed (\\d+)K");
				}
			} finally {
				vm.detach();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	String javaArguments() {
		if (isCurrent()) {
			return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
		}
		return agentProperties.getProperty("sun.jvm.args", "");
	}

	public StateInfo getStateInfo() {
		if (systemProperties == null && !read(true)) return new StateInfo(null);
		return new StateInfo(Integer.valueOf((int) pid));
	}

	public MemoryInfo getMemoryInfo() {
		if (heap == -1) read(true);
		return new MemoryInfo(heap, classes);
	}

	public StartInfo getStartInfo() {
		if (systemProperties == null) read(true);
		String command = systemProperties == null ? "" : systemProperties.getProperty("sun.java.command", "");
		return new StartInfo(systemProperties == null ? "" : systemProperties.getProperty("user.dir", ""), (javaArguments() + " " + command).trim());
	}

	/**
	 * Read anew each time, as the port comes once debugging has started.
	 */
	public DebugInfo getDebugInfo() {
		int port = -1;
		String arguments = "";
		if (read(false)) {
			arguments = javaArguments();
			String address = agentProperties.getProperty("sun.jdwp.listenerAddress");
			if (address == null && isCurrent()) address = jdwpAddress(arguments);
			if (address != null) {
				try {
					port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1).trim());
				} catch (NumberFormatException e) {
				}
			}
		}
		return new DebugInfo(port, arguments.indexOf("jdwp") != -1 && arguments.indexOf("onjcmd=y") != -1);
	}

	static String jdwpAddress(String arguments) {
		int jdwp = arguments.indexOf("-agentlib:jdwp=");
		if (jdwp == -1 || arguments.indexOf("onjcmd=y", jdwp) != -1) return null;
		int address = arguments.indexOf("address=", jdwp);
		if (address == -1) return null;
		int end = arguments.indexOf(',', address);
		int space = arguments.indexOf(' ', address);
		if (end == -1 || (space != -1 && space < end)) end = space;
		return arguments.substring(address + "address=".length(), end == -1 ? arguments.length() : end);
	}

	/**
	 * Starts the JDWP agent of a JVM that waits for it (onjcmd=y).
	 */
	public void startDebug(SuspendPolicy policy) throws Exception {
		jcmd("VM.start_java_debugging");
	}

	/**
	 * The output of the diagnostic command in this JVM.
	 */
	String jcmd(String command) throws Exception {
		Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/jcmd", "" + pid, command })
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new Exception("jcmd failed : " + out);
		return out;
	}

	/**
	 * The bytes of all the sizes in kilobytes that the pattern's group finds in the text, -1 for
	 * none.
	 */
	static long kilobytes(String text, String pattern) {
		long result = -1;
		Matcher m = Pattern.compile(pattern).matcher(text);
		while (m.find()) {
			result = Math.max(result, 0) + Long.parseLong(m.group(1)) * 1024;
		}
		return result;
	}

	public static class StateInfo {
		final Integer pid;

		StateInfo(Integer pid) {
			this.pid = pid;
		}

		public Integer getPid() {
			return pid;
		}
	}

	public static class MemoryInfo {
		final long heap;
		final long classes;

		MemoryInfo(long heap, long classes) {
			this.heap = heap;
			this.classes = classes;
		}

		public Long getJavaHeapMemoryAllocation() {
			return Long.valueOf(heap);
		}

		public Long getClassesMemoryAllocation() {
			return Long.valueOf(classes);
		}
	}

	public static class StartInfo {
		final String workingDirectory;
		final String javaArguments;

		StartInfo(String workingDirectory, String javaArguments) {
			this.workingDirectory = workingDirectory;
			this.javaArguments = javaArguments;
		}

		public String getWorkingDirectory() {
			return workingDirectory;
		}

		public String getJavaArguments() {
			return javaArguments;
		}
	}

	public static class DebugInfo {
		final int port;
		final boolean onDemand;

		DebugInfo(int port, boolean onDemand) {
			this.port = port;
			this.onDemand = onDemand;
		}

		public Integer getDebugPort() {
			return Integer.valueOf(port);
		}

		/**
		 * Whether the JDWP agent listens; the stand-in can't tell whether a debugger is attached.
		 */
		public String getDebugState() {
			return port == -1 ? "NOT_STARTED" : "LISTENING";
		}

		public Boolean isDebugOnDemandSupported() {
			return Boolean.valueOf(onDemand);
		}
	}
}
