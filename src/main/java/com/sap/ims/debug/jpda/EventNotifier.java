package com.sap.ims.debug.jpda;

import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.event.WatchpointEvent;

/**
 * Listener for the events that the EventHandler takes from the target VM's queue. The
 * methods returning boolean say whether the event set may be resumed.
 */
public interface EventNotifier {
	void vmStartEvent(VMStartEvent e);

	void vmDeathEvent(VMDeathEvent e);

	void vmDisconnectEvent(VMDisconnectEvent e);

	void threadStartEvent(ThreadStartEvent e);

	void threadDeathEvent(ThreadDeathEvent e);

	void classPrepareEvent(ClassPrepareEvent e);

	void classUnloadEvent(ClassUnloadEvent e);

	/**
	 * true lets the event set resume; false leaves the thread suspended at the breakpoint.
	 */
	boolean breakpointEvent(BreakpointEvent e);

	void fieldWatchEvent(WatchpointEvent e);

	/**
	 * Same rule as breakpointEvent: false keeps the stepping thread suspended.
	 */
	boolean stepEvent(StepEvent e);

	void exceptionEvent(ExceptionEvent e);

	/**
	 * Same rule: false keeps the thread suspended at the method entry.
	 */
	boolean methodEntryEvent(MethodEntryEvent e);

	void methodExitEvent(MethodExitEvent e);
}
