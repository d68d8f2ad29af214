/*
 * Receives debugger events and turns them into thread-tree updates, lazy breakpoint creation and
 * breakpoint decisions. Thread start and death events add or remove nodes under the root of the
 * main frame's thread tree. The tree edits run later on the Swing event thread, and both the
 * search and the edits lock threadMonitor. Class prepare events create pending line breakpoints
 * from the shared LightDebugger.breakpoints list. Breakpoint and step events look up the same list
 * to pick a handler chain, whose results decide the returned flag. VM death, VM disconnect and a
 * thread name containing SIGTERM all call main.disconnect(false).
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.gui.handlers.BreakpointHandler;
import com.sap.ims.debug.gui.handlers.DefaultHandler;
import com.sap.ims.debug.jpda.BreakpointInfo;
import com.sap.ims.debug.jpda.ClassLoaderInfo;
import com.sap.ims.debug.jpda.EventNotifier;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.jpda.ThreadManager;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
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

import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class EventNotifierImpl implements EventNotifier {
	final LightDebugger main;
	
	public static int THREAD_ON_BREAKPOINT_MAX_COUNT = 1;
	public static boolean THREAD_ON_BREAKPOINT_DUMP_STACK_FOR_AUTO_RESUMED = true;

	

	public EventNotifierImpl(LightDebugger main) {
		this.main = main;
	}

	public void vmStartEvent(VMStartEvent e) {
		System.out.println("vmStartEvent " + e );
	}
	public void vmDeathEvent(VMDeathEvent e)
	{
		main.disconnect(false);
	}

	public void vmDisconnectEvent(VMDisconnectEvent e)
	{
		main.disconnect(false);
	}
	/**
	 * Guards reads and edits of the root's child list: the search in threadStartEvent runs on the
	 * calling thread, while additions and removals run on the Swing event thread, and both take
	 * this lock.
	 */
	private Object threadMonitor = new Object();

	/**
	 * Adds a node for a new thread only if no root child already wraps the same ThreadReference,
	 * compared by identity.
	 */
	public void threadStartEvent(ThreadStartEvent e) {
		try {
			final ThreadReference threadRef = e.thread();
			String threadName = threadRef.name();
			final String displayName = ThreadInfo.getDisplayName(threadRef);
			// A thread whose name contains SIGTERM triggers a disconnect, but processing continues
			// past it, so that thread can still be added to the tree.
			if (threadName.indexOf("SIGTERM") != -1) {
				main.disconnect(false);
			}
			// In the suspended-only view, newly started threads are not listed here.
			if (ThreadManager.showOnlySuspended) {
				return;
			}
			final DefaultMutableTreeNode root = (DefaultMutableTreeNode) main.rootFrame.threadTree
					.getModel().getRoot();
			boolean found = false;
			synchronized (threadMonitor) {
				int childs = root.getChildCount();
				for (int i = 0; i < childs; i++) {
					DefaultMutableTreeNode next = (DefaultMutableTreeNode) root.getChildAt(i);
					UserObject uo = (UserObject) next.getUserObject();
					// Tree nodes hold ThreadInfo wrappers, so their wrapped reference is compared.
					if (((ThreadInfo) uo.value).inner == threadRef) {
						found = true;
						break;
					}
				}
			}

			if (!found) {
				// The found flag was computed before this point, and the node is built and added
				// later on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						synchronized (threadMonitor) {
							// Reload rebuilds the view from the root, so the current selection
							// path is saved first and expanded and re-selected afterwards.
							TreePath path = main.rootFrame.threadTree.getSelectionPath();
							ThreadInfo next = new ThreadInfo(threadRef);
							UserObject uo = new UserObject();
							uo.name = displayName;
							uo.value = next;
							DefaultMutableTreeNode node = new DefaultMutableTreeNode(uo);
							root.add(node);
							((DefaultTreeModel) main.rootFrame.threadTree.getModel()).reload();

							// getRowCount is read again on each pass, so rows revealed by
							// expanding an earlier row are expanded too, which opens every level.
							for (int i = 0; i < main.rootFrame.threadTree.getRowCount(); i++) {
								main.rootFrame.threadTree.expandRow(i);
							}
							if (path != null) {
								main.rootFrame.threadTree.expandPath(path);
								main.rootFrame.threadTree.setSelectionPath(path);
							}
						}
					}
				});
			}
		} catch (ObjectCollectedException ex) {
			// the thread is already gone
		}
	}
	/**
	 * Removes the first root child whose ThreadInfo wraps the dying ThreadReference, then reloads
	 * and restores expansion and selection as threadStartEvent does; if no node matches, only the
	 * reload happens.
	 */
	public void threadDeathEvent(ThreadDeathEvent e)
	{
		final ThreadReference threadRef = e.thread();
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					synchronized (threadMonitor) { 
						TreePath path = main.rootFrame.threadTree.getSelectionPath();
						DefaultMutableTreeNode root = (DefaultMutableTreeNode) main.rootFrame.threadTree.getModel().getRoot();
						int childs = root.getChildCount();
						for (int i = 0; i < childs; i++) {
							DefaultMutableTreeNode next = (DefaultMutableTreeNode) root.getChildAt(i);
							UserObject uo = (UserObject) next.getUserObject();
							ThreadInfo tinfo = (ThreadInfo) uo.value;
							if (tinfo.inner == threadRef) {
								root.remove(i);
								break;
							}
						}
						((DefaultTreeModel) main.rootFrame.threadTree.getModel()).reload();

						for (int i = 0; i < main.rootFrame.threadTree.getRowCount(); i++) {
							main.rootFrame.threadTree.expandRow(i);
						}
						if (path != null) {
							main.rootFrame.threadTree.expandPath(path);
							main.rootFrame.threadTree.setSelectionPath(path);
						}
					}
				}
		});
	}


	/**
	 * Creates pending line breakpoints once their class is prepared: each entry whose className
	 * equals the prepared type's name goes to the breakpoint manager, so two entries for one class
	 * both get created.
	 */
	public void classPrepareEvent(final ClassPrepareEvent event) {
		final ClassPrepareEvent classPrepareEvent = event;
		ArrayList lazyBreakpoints = LightDebugger.breakpoints;
		if (lazyBreakpoints.size() > 0) {
			for (int i = 0; i < lazyBreakpoints.size(); i++) {
				BreakpointInfo next = (BreakpointInfo) lazyBreakpoints.get(i);
				if (next.className.equals(classPrepareEvent.referenceType().name())) {
					System.out.println("Setting lazy breakpoint for class : "
							+ next.className + " line : " + next.lineNumber + " loader : "
							+ (new ClassLoaderInfo(classPrepareEvent.referenceType()
									.classLoader())).getId());
					try {
						main.connection.bm
								.createLineBreakpoint(next.className, next.lineNumber, false, next);
						// Status becomes 1 on success and 2 when creation throws; any Throwable is
						// caught, so one failing entry does not stop the remaining ones.
						next.status = 1;
					} catch (Throwable ex) {
						next.status = 2;
					}
				}
			}
		}
	}
	public void classUnloadEvent(ClassUnloadEvent e) {
		System.out.println("classUnloadEvent " + e.className());
	}
	public void fieldWatchEvent(WatchpointEvent e) {
		System.out.println("fieldWatchEvent " + e);
	}

	public void exceptionEvent(ExceptionEvent e) {
	};

	/**
	 * Always returns true without inspecting the event.
	 */
	public boolean methodEntryEvent(MethodEntryEvent e) {
		return true;
	}

	public void methodExitEvent(MethodExitEvent e) {
		System.out.println("methodExitEvent " + e);
	};

	public void vmInterrupted() {
		System.out.println("vmInterrupted ");
	};

	public void receivedEvent(Event event) {
		System.out.println("receivedEvent " + event);
	}

	public boolean breakpointEvent(BreakpointEvent e) {
		return manageBreakpointEvent(e, false);
	}

	public boolean stepEvent(final StepEvent e) {
		return manageBreakpointEvent(e, true);
	}

	/**
	 * Finds the breakpoint for this location by class name and line, picks its handler chain and
	 * runs it. It returns true right away when a handler gives FORCE_RESUME, and otherwise only if
	 * no handler gave SUSPEND. For example, SUSPEND then FORCE_RESUME yields true, while SUSPEND
	 * then any other result yields false.
	 */
	private boolean manageBreakpointEvent(LocatableEvent e, boolean step) {
		int lineNumber = e.location().lineNumber();
		// without line info the method name hash identifies the breakpoint
		if (lineNumber == -1)
			lineNumber = e.location().method().name().hashCode();
		String className = e.location().declaringType().name();
		BreakpointInfo info = null;
		ArrayList breakpoints = LightDebugger.breakpoints;
		if (breakpoints.size() > 0) {
			for (int i = 0; i < breakpoints.size(); i++) {
				BreakpointInfo next = (BreakpointInfo) breakpoints.get(i);
				// The first entry matching both class and line wins, and later duplicates are
				// ignored.
				if (next.className.equals(className) && next.lineNumber == lineNumber) {
					info = next;
					break;
				}
			}
		}

		Date time = new Date(System.currentTimeMillis());
		String msg = "breakpoint hit : ";
		if (step)
			msg = "step " + msg;

		Location location = e.location();
		System.out.println("\n" + msg
				+ location.declaringType().name() + " method : " + e.location().method().name()
				+ " line : " + location.lineNumber()
				+ " at " + time.getHours() + ":" + time.getMinutes() + ":"
				+ time.getSeconds());
		BreakpointHandler pointer = null;
		// An event with no registered entry goes to the shared DefaultHandler singleton; the error
		// line is printed only for breakpoint events, not for steps.
		if (info == null) {
			if (!step) {
				System.out.println("ERROR : could not find breakpoint info for this one : "
						+ className + " at " + lineNumber);
			}
			pointer = DefaultHandler.getSingleton(main);
		} else {
			pointer = info.getBreakpointHandler();
		}

		// A registered entry without a handler gets a fresh DefaultHandler instance rather than
		// the singleton.
		if (pointer == null) {
			System.out.println("ERROR : could not find breakpoint handler for this one : "
					+ className + " at " + lineNumber);
			pointer = new DefaultHandler(main);
		}

		boolean suspend = false;
		// Handlers are linked through getNext and run in order until the chain ends or one forces
		// a resume.
		while (pointer != null) {
			System.out.println("processing breakpoint from " + pointer.getClass());
			int result = pointer.manageBreakpointEvent(e, step);
			System.out.println();
			if (result == BreakpointHandler.FORCE_RESUME) {
				return true;
			} else {
				// A SUSPEND from any handler is kept for the rest of the chain, and other results
				// leave the flag unchanged.
				suspend |= (result == BreakpointHandler.SUSPEND);
			}
			pointer = pointer.getNext();
		}
		return !suspend;
	}

}
