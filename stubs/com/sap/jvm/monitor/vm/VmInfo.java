/*
 * Stand-in for the vendor JVM's monitor API (com.sap.jvm.monitor.*), which OpenJDK lacks. On the
 * debuggee's class path it keeps, for each thread, the user, application and session that the
 * debuggee sets through setThreadAppInfo; the debugger reads them with getThreadAppInfo.
 */
package com.sap.jvm.monitor.vm;

import java.util.Map;
import java.util.WeakHashMap;

public class VmInfo {
	static final Map infos = new WeakHashMap();

	/**
	 * What the application server would record for a thread that serves a request.
	 */
	public static void setThreadAppInfo(Thread thread, String user, String applicationName, String sessionId) {
		synchronized (infos) {
			infos.put(thread, new ThreadAppInfo(user, applicationName, sessionId));
		}
	}

	/**
	 * The thread's user, application and session; all null for a thread that has none.
	 */
	public static ThreadAppInfo getThreadAppInfo(Thread thread) {
		synchronized (infos) {
			ThreadAppInfo info = (ThreadAppInfo) infos.get(thread);
			return info == null ? new ThreadAppInfo(null, null, null) : info;
		}
	}

	public static class ThreadAppInfo {
		String user;
		String applicationName;
		String sessionId;

		ThreadAppInfo(String user, String applicationName, String sessionId) {
			this.user = user;
			this.applicationName = applicationName;
			this.sessionId = sessionId;
		}

		public String getUser() {
			return user;
		}

		public String getApplicationName() {
			return applicationName;
		}

		public String getSessionId() {
			return sessionId;
		}
	}
}
