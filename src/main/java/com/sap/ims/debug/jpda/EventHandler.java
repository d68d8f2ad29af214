/*
 * Runs a dedicated thread that takes each event set from the target VM's JDI event queue and
 * passes every event in it to each notifier held by the breakpoint manager. handleEvent returns a
 * vote for each event, and the set is resumed if at least one event voted true. Thread start and
 * death events also update the connection's thread manager. A VM start event marks the connection
 * suspended when there are no threads or some thread is suspended. Disconnect and death events
 * close the connection, and the loop ends when the queue raises VMDisconnectedException.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.event.WatchpointEvent;

import java.util.Iterator;
import java.util.List;

public class EventHandler implements Runnable {
	Thread thisThread;
	BreakpointManager breakpointManager;

	public EventHandler(BreakpointManager manager) {
		this.breakpointManager = manager; 
		// The thread starts inside the constructor and run reads breakpointManager.vm at once, so
		// the manager must already hold its vm, notifiers and connection when it is passed in.
		thisThread = new Thread(this, "Light Debugger event handler");
		thisThread.start();
	}

	public void run() {
		EventQueue queue = breakpointManager.vm.eventQueue();
		while (true) {
			try {
				boolean continuable = false;
				// remove() blocks until the VM delivers the next event set.
				EventSet eventSet = queue.remove();
				EventIterator it = eventSet.eventIterator();
				while (it.hasNext()) {
					Event ev = it.nextEvent();
					// handleEvent is evaluated before the OR so every event in the set reaches the
					// notifiers; with the operands swapped, a true vote would short-circuit and
					// skip the remaining events.
					continuable = handleEvent(ev) || continuable;
				}
				// A set where every event voted false is not resumed, so, for example, a
				// breakpoint that a notifier wants to hold keeps the target stopped.
				if (continuable) {
					eventSet.resume();
				}
			} catch (InterruptedException exc) {
				exc.printStackTrace();
				// Ignore
			} catch (VMDisconnectedException discExc) {
				break;
			}
		}
	}
	
	/**
	 * Dispatches the event to all notifiers.
	 * @return whether the event set should be resumed
	 */
	private boolean handleEvent(Event event) {
		// Each branch calls the matching notifier method on every notifier, catching Throwable per
		// notifier so one failure does not stop the others; branches without a vote return true.
		if (event instanceof ExceptionEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.exceptionEvent((ExceptionEvent) event);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			return true;
		}
		else if (event instanceof BreakpointEvent) {
			// Any notifier that returns false keeps the set suspended; for example, answers true,
			// false, true give false.
			boolean resume = true;
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					boolean nextResume = notifier.breakpointEvent((BreakpointEvent) event);
					if (nextResume == false)
						resume = false;
				}
				catch (Throwable e) {
					e.printStackTrace();
					// A throwing notifier here skips the remaining notifiers and forces a resume,
					// whatever earlier notifiers returned.
					return true;
				}
			}
			
			return resume;
		}
		else if (event instanceof WatchpointEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.fieldWatchEvent((WatchpointEvent) event);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			return true;
		}
		else if (event instanceof StepEvent) {
			// Step events use the same all-must-agree vote, but a throwing notifier is only logged
			// and its vote does not count.
			boolean resume = true;
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					boolean nextResume = notifier.stepEvent((StepEvent) event);
					if (nextResume == false)
						resume = false;
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			return resume;
		}
		else if (event instanceof MethodEntryEvent) {
			boolean resume = true;
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					boolean nextResume = notifier.methodEntryEvent((MethodEntryEvent) event);
					if (nextResume == false)
						resume = false;
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			return resume;
		}
		else if (event instanceof MethodExitEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.methodExitEvent((MethodExitEvent) event);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}

			return true;
		}
		else if (event instanceof ClassPrepareEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.classPrepareEvent((ClassPrepareEvent) event);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			return true;
		}
		else if (event instanceof ClassUnloadEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.classUnloadEvent((ClassUnloadEvent) event);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			return true;
		}
		else if (event instanceof ThreadStartEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.threadStartEvent((ThreadStartEvent) event);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// keep track for active threads
			ThreadReference next = eventThread(event);
			// The thread is registered only after the notifiers have run, so they do not yet see
			// it in the thread manager.
			breakpointManager.connection.tm.addThread(next);
			
			return true;
		}
		else if (event instanceof ThreadDeathEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.threadDeathEvent((ThreadDeathEvent) event);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// keep track for active threads
			ThreadReference next = eventThread(event);
			// The dead thread is removed only after the notifiers have run, so they still find it
			// in the thread manager.
			breakpointManager.connection.tm.removeThread(next);
			
			return true;
		}
		else if (event instanceof VMStartEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.vmStartEvent((VMStartEvent) event);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			// if there are no threads or any thread is suspended, mark the VM as suspended
			List threads = breakpointManager.connection.tm.allThreads();
			// With no known threads, the VM is treated as suspended, the thread view is refreshed,
			// and false keeps the start set from being resumed.
			if (threads.size() == 0) {
				breakpointManager.connection.vmSuspended = true;
				LightDebugger.refreshThreadsStatic();
				return false;
			}

			// Otherwise a single suspended thread is enough to take the same path; only when none
			// is suspended is the set resumed.
			for (int i = 0; i < threads.size(); i++) {
				ThreadInfo info = (ThreadInfo) threads.get(i);
				if (info.inner.isSuspended() == true) {
					breakpointManager.connection.vmSuspended = true;
					LightDebugger.refreshThreadsStatic();
					return false;
				}
			}

			return true;
		}
		else if (event instanceof VMDisconnectEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.vmDisconnectEvent((VMDisconnectEvent) event);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			// Notifiers hear about the disconnect before the connection is torn down.
			breakpointManager.connection.disconnect();
			return true;
		}
		else if (event instanceof VMDeathEvent) {
			for (int i = 0; i < breakpointManager.notifiers.length; i++) {
				EventNotifier notifier = breakpointManager.notifiers[i];
				try {
					notifier.vmDeathEvent((VMDeathEvent) event);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			breakpointManager.connection.disconnect();
			return true;
		}
		
		// Event types without a branch are logged and their set may still be resumed.
		System.out.println("unknown event");

		return true;
	}

	///////////////////////////////////////

	void listCaughtExceptions() {
		// Prints each exception request registered with the VM's event request manager under a
		// header printed once before the first entry, or a single line when there are none.
		boolean noExceptions = true;
		for (Iterator iter = breakpointManager.vm.eventRequestManager().exceptionRequests().iterator(); iter.hasNext();) {
			Object spec = iter.next();

			if (spec != null) {
				if (noExceptions) {
					noExceptions = false;
					System.out.println("Exceptions caught:");
				}
				System.out.println("\t" + spec);
			}
		}

		if (noExceptions) {
			System.out.println("No exceptions caught.");
		}
	}

	/**
	 * Prints the exception type and where it will be caught, with no trailing newline; a null
	 * catch location is reported as uncaught.
	 */
	public void exceptionEvent(ExceptionEvent ee) {
		Thread.yield();
		System.out.print("\nException occurred: ");
		System.out.print(ee.exception().referenceType().name());
		Location catchLocation = ee.catchLocation();

		if (catchLocation == null) {
			System.out.print(" (uncaught) ");
		} else {
			System.out.print(" (to be caught at: ");
			System.out.print(Utility.printLocation(catchLocation));
			System.out.print(") ");
		}
	}

	/**
	 * Returns the thread for event types that carry one; LocatableEvent covers breakpoints, steps,
	 * watchpoints, exceptions and method entry or exit, and any other type gives null.
	 */
	private ThreadReference eventThread(Event event) {
		if (event instanceof ClassPrepareEvent) {
			return ((ClassPrepareEvent) event).thread();
		}
		if (event instanceof LocatableEvent) {
			return ((LocatableEvent) event).thread();
		}
		if (event instanceof ThreadStartEvent) {
			return ((ThreadStartEvent) event).thread();
		}
		if (event instanceof ThreadDeathEvent) {
			return ((ThreadDeathEvent) event).thread();
		}
		if (event instanceof VMStartEvent) {
			return ((VMStartEvent) event).thread();
		}

		return null;
	}
}
