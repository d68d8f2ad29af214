/*
 * Logs each breakpoint hit with the thread's display name, the wall-clock time as
 * hours:minutes:seconds and the thread's stack frames, then lets the thread resume. It keeps no
 * state and needs no debugger reference.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.UserObject;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.event.LocatableEvent;

import java.util.Date;

public class TimestampHandler extends BreakpointHandler {

	public int manageBreakpointEvent(LocatableEvent e, boolean step) {
		final Date time = new Date(System.currentTimeMillis());
		System.out.println("breakpoint is hit from : " + new ThreadInfo(e.thread()).getDisplayName() + " at " + time.getHours() + ":"
				+ time.getMinutes() + ":" + time.getSeconds());
		ThreadInfo next = new ThreadInfo(e.thread());
		UserObject[] stack = Utility.getStackTrace(next);
		System.out.println(next.getDisplayName());
		for (int i = 0; i < stack.length; i++) {
			final UserObject userObject = stack[i];
			System.out.println("  " + userObject.toString());
		}
		return RESUME;
	}
}
