/*
 * Stand-in for the vendor JVM's monitor API (com.sap.jvm.monitor.*), which OpenJDK lacks: whether
 * the VM suspends when debugging starts on demand. Only SUSPEND_NONE is asked for.
 */
package com.sap.jvm.monitor.vm;

public class SuspendPolicy {
	public static final SuspendPolicy SUSPEND_NONE = new SuspendPolicy();
}
