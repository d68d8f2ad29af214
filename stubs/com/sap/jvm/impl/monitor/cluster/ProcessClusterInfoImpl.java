/*
 * Stand-in for the vendor JVM's monitor API (com.sap.jvm.monitor.*), which OpenJDK lacks: the
 * cluster entry of a local JVM process.
 */
package com.sap.jvm.impl.monitor.cluster;

public class ProcessClusterInfoImpl {
	final int processId;

	public ProcessClusterInfoImpl(int processId) {
		this.processId = processId;
	}

	public Integer getProcessId() {
		return Integer.valueOf(processId);
	}
}
