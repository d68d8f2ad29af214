/*
 * Turns a breakpoint hit into a visible stop in the debugger GUI. Under a lock on the shared
 * LightDebugger it records the thread as the current break thread, adds it to the suspended set
 * and refreshes the thread, variable, expression and source views. It then flashes the window and
 * selects and scrolls the thread tree. When another thread is already stopped and the
 * suspended-thread limit would be exceeded, it logs the hit, optionally prints the stack, and lets
 * the thread resume instead. getSingleton hands out a shared instance, though the constructor
 * stays public.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.EventNotifierImpl;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.UserObject;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.event.LocatableEvent;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DefaultHandler extends BreakpointHandler {

	/**
	 * Simple handler - just stops the thread when its called
	 */
	public DefaultHandler(LightDebugger main) {
		this.main = main;
	}

	private static DefaultHandler singleton;

	/**
	 * The main argument is used only on the first call; later calls return the existing instance
	 * whatever is passed.
	 */
	public static DefaultHandler getSingleton(LightDebugger main) {
		if (singleton == null) {
			singleton = new DefaultHandler(main);
		}
		return singleton;
	}

	LightDebugger main;

	public int manageBreakpointEvent(final LocatableEvent e, boolean step) {
		// this method is called if default handler is used manage event.
		// it stops the thread which is in execution and notifies the user.
		// notication consist of @GUI refresh
		synchronized (main) {
			final int lineNumber = e.location().lineNumber();
			final String methodName = e.location().method().name();
			final String className = e.location().declaringType().name();
			final String location = className + '.' + methodName + ':' + lineNumber;
			if (main.atBreakpoint) {
				if (main.currentBreakThread.inner != e.thread()) {
					// E.g. with a maximum of 5 and 5 threads already suspended, 5 + 1 > 5, so this
					// thread resumes. A hit from the current break thread itself skips the check.
					if (main.currentSuspendedThreads.size() + 1 > EventNotifierImpl.THREAD_ON_BREAKPOINT_MAX_COUNT) {
						final Date time = new Date(System.currentTimeMillis());
						System.out.println("Max suspended thread count reached : "
								+ EventNotifierImpl.THREAD_ON_BREAKPOINT_MAX_COUNT + " will not stop this one : "
								+ new ThreadInfo(e.thread()).getDisplayName() + " at " + time.getHours() + ":"
								+ time.getMinutes() + ":" + time.getSeconds());

						if (EventNotifierImpl.THREAD_ON_BREAKPOINT_DUMP_STACK_FOR_AUTO_RESUMED) {
							ThreadInfo next = new ThreadInfo(e.thread());
							UserObject[] stack = Utility.getStackTrace(next);

							System.out.println(next.getDisplayName());
							for (int i = 0; i < stack.length; i++) {
								final UserObject userObject = stack[i];
								System.out.println("  " + userObject.toString());
							}
						}
						System.out.println();

						return RESUME;
					}
				}
			}
			// A hit that is not a step switches the top-left tabs from index 1 back to index 0.
			if (!step && main.rootFrame.leftTopTabs.getSelectedIndex() == 1) {
				main.rootFrame.leftTopTabs.setSelectedIndex(0);
			}
			main.atBreakpoint = true;
			main.currentBreakThread = new ThreadInfo(e.thread());
			main.currentSuspendedThreads.add(main.currentBreakThread);
			main.refreshThreads();
			main.refreshVariables(e.thread());
			main.refreshExpressions();

			main.rootFrame.threadStatusBar.setText(location);
			// A failure to show the source is printed and does not stop the rest of the breakpoint
			// handling.
			try {
				main.refreshSourceTab(className, lineNumber, true);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			main.commandLine.manageBreakpointEvent(e.location(), step);

		}

		// Queued on the event dispatch thread and run after the lock has been released.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				main.rootFrame.flashWindow();
			}
		});

		// select first subtree with leaf node.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) main.rootFrame.threadTree.getModel().getRoot();
		TreePath selectionPath = null;
		int childs = root.getChildCount();
		for (int i = 0; i < childs; i++) {
			DefaultMutableTreeNode next = (DefaultMutableTreeNode) root.getChildAt(i);
			int stackSize = next.getChildCount();
			if (stackSize > 0) {
				selectionPath = new TreePath(next.getPath());
				break;
			}
		}
		if (selectionPath != null) {
			main.rootFrame.threadTree.setSelectionPath(selectionPath);
			// in order to place the node at the top of the tree pane
			Container viewPort = main.rootFrame.threadTree.getParent();
			Rectangle selectionPathBounds = null;
			if (viewPort instanceof JViewport) {
				Container viewPortParent = viewPort.getParent();
				if (viewPortParent instanceof JScrollPane) {
					JScrollPane scrollPane = (JScrollPane) viewPortParent;
					selectionPathBounds = main.rootFrame.threadTree.getPathBounds(selectionPath);
					if (selectionPathBounds != null) {
						// Setting the vertical bar to the node's y offset places the selected
						// thread at the top of the visible pane; the horizontal bar goes back to
						// the left edge.
						int selectedPath_Y = selectionPathBounds.y;
						scrollPane.getVerticalScrollBar().setValue(selectedPath_Y);
						scrollPane.getHorizontalScrollBar().setValue(0);
					}
				} else {
					System.out.println("threadTree viewPort parent is not from type  : JScrollPane. It is  "
							+ viewPortParent);
				}
			} else {
				System.out.println("threadTree parent is not from type  : JViewport. It is  " + viewPort);
			}
		}
		return SUSPEND;
	}

}
