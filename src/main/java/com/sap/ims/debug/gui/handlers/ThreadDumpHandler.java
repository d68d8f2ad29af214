/*
 * On each breakpoint hit, up to maxThreadDumpEvents times, starts a background ThreadDumpConfig
 * dump series using the public count, interval and delay fields, and also asks SapJvmProxy for a
 * thread dump. The thread always resumes.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.SapJvmProxy;
import com.sap.ims.debug.plugins.threaddump.ThreadDumpConfig;
import com.sun.jdi.event.LocatableEvent;

public class ThreadDumpHandler extends BreakpointHandler {

	LightDebugger main;

	public ThreadDumpHandler(LightDebugger main) {
		this.main = main;
	}

	public int dumpCount = 0;
	public long dumpInterval = 0;
	public long dumpDelay = 0;
	public long maxThreadDumpEvents = 0;
	int id = 0;

	public int manageBreakpointEvent(LocatableEvent e, boolean step) {
		if (id < maxThreadDumpEvents) {
			id++;
			// Runs in a new thread so the breakpoint handling does not wait for the series; any
			// exception is only printed.
			new Thread(new Runnable() {
				public void run() {
					try {
						ThreadDumpConfig threadDumpConfig = new ThreadDumpConfig(main);
						threadDumpConfig.getDump(dumpCount, dumpInterval, dumpDelay);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}).start();

			SapJvmProxy.getSapJvmProxy(main, null).threadDump(e.thread());

		} else {
			System.out.println("Thread dumps max events count reached : " + maxThreadDumpEvents);
		}
		return RESUME;
	}
}
