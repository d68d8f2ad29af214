/*
 * Base of a chain of breakpoint handlers. Each subclass decides per event, through
 * manageBreakpointEvent, whether the thread resumes, suspends or is force-resumed, and can link to
 * a following handler via next.
 */
package com.sap.ims.debug.gui.handlers;

import com.sun.jdi.event.LocatableEvent;

import java.util.Properties;

public abstract class BreakpointHandler {

	public static Properties emptyProperties = new Properties();

	// return values
	public static int RESUME = 0;
	public static int SUSPEND = 1;
	public static int FORCE_RESUME = 2;

	BreakpointHandler next;

	public void setNext(BreakpointHandler e) {
		next = e;
	}

	public BreakpointHandler getNext() {
		return next;
	}

	/**
	 * Returns the simple class name, e.g. a.b.DefaultHandler gives DefaultHandler.
	 */
	public String getDesc() {
		String className = getClass().getName();
		int index = className.lastIndexOf('.');
		if (index == -1) {
			index = 0;
		} else {
			index++;
		}
		return className.substring(index, className.length());
	}

	public abstract int manageBreakpointEvent(LocatableEvent e, boolean step);

	/**
	 * Names only this handler and the immediate next one, not the whole chain.
	 */
	public String toString() {
		if (next == null)
			return getDesc();
		else {
			return getDesc() + ", " + next.getDesc();
		}
	}

}
