/*
 * Suspends the whole target VM on a breakpoint hit, records that in the connection, and refreshes
 * the thread, variable and expression views.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.LightDebugger;
import com.sun.jdi.event.LocatableEvent;

public class SuspendVMHandler extends BreakpointHandler {

	LightDebugger main;

	public SuspendVMHandler(LightDebugger main) {
		this.main = main;
	}

	public int manageBreakpointEvent(final LocatableEvent e, boolean step) {
		main.connection.vm.suspend();
		main.connection.vmSuspended = true;
		main.refreshThreads();
		main.refreshVariables(e.thread());
		main.refreshExpressions();
		return RESUME;
	}

}
