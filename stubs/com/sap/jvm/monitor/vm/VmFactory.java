/*
 * Stand-in for the vendor JVM's monitor API (com.sap.jvm.monitor.*), which OpenJDK lacks: the VM
 * this code runs in.
 */
package com.sap.jvm.monitor.vm;

public class VmFactory {
	static Vm current;

	public static synchronized Vm getCurrentVm() {
		if (current == null) {
			current = new Vm(ProcessHandle.current().pid());
		}
		return current;
	}
}
