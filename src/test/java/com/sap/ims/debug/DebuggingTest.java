package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.jpda.BreakpointInfo;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.request.BreakpointRequest;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DebuggingTest {
	@Test
	public void breakpointsSteppingAndResume() throws Exception {
		final LightDebugger main = TestSupport.connectAndBreak(11);
		String threads = TestSupport.treeText(main.rootFrame.threadTree);
		assertTrue(threads, threads.indexOf("Sample.work") != -1);
		// the class tab opened at the hit line
		assertEquals("demo.Sample", main.rootFrame.tabbedSourcePane.getToolTipTextAt(main.rootFrame.tabbedSourcePane.getSelectedIndex()));

		// step over moves to the next line of the method
		new LightDebugger.ActionStepOver(main).actionPerformed(null);
		stoppedAt(main, "work", 12);

		// a second breakpoint in the same method; removing the first keeps the second
		main.createLineBreakpoint(TestSupport.SAMPLE, 13);
		main.refreshBreakPoints();
		main.rootFrame.breakpointsList.setSelectedIndex(0);
		TestSupport.action(main, "removebreak").join(30000);
		assertEquals(1, LightDebugger.breakpoints.size());
		assertEquals(13, ((BreakpointInfo) LightDebugger.breakpoints.get(0)).lineNumber);
		List requests = main.connection.vm.eventRequestManager().breakpointRequests();
		assertEquals(1, requests.size());
		assertEquals(13, ((BreakpointRequest) requests.get(0)).location().lineNumber());

		// deactivate and activate switch the request off and on
		final BreakpointRequest request = (BreakpointRequest) requests.get(0);
		main.rootFrame.breakpointsList.setSelectedIndex(0);
		TestSupport.action(main, "Deactivate").join(30000);
		assertFalse(request.isEnabled());
		TestSupport.action(main, "Activate").join(30000);
		assertTrue(request.isEnabled());

		new LightDebugger.ActionResume(main).actionPerformed(null);
		stoppedAt(main, "work", 13);

		// step out returns to the worker's loop, step into goes into the next call
		main.rootFrame.buttonStepOut.doClick();
		stoppedAt(main, "run", 29);
		main.rootFrame.buttonStepInto.doClick();
		stoppedAt(main, "run", 30);
		// F5 anywhere in the window steps into as well
		main.rootFrame.threadTree.requestFocus();
		// F5 is sent only once the tree holds focus; the test expects it to step from a component
		// other than the step buttons.
		TestSupport.waitFor("focus", new TestSupport.Condition() {
			public boolean holds() {
				return main.rootFrame.threadTree.isFocusOwner();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Component c = main.rootFrame.threadTree;
				// Both the press and the release are sent, as from a real keyboard.
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
			}
		});
		stoppedAt(main, "fail", 18);

		// Deactivate All from the Breakpoints toolbar
		TestSupport.click(MainFrame.frame, "Deactivate All");
		TestSupport.waitFor("all deactivated", new TestSupport.Condition() {
			public boolean holds() {
				return !request.isEnabled();
			}
		});

		// a whole-class breakpoint on a class not loaded yet waits for the class
		main.createLineBreakpoint("demo.NotLoadedYet", 1);
		TestSupport.action(main, "deleteallbreaks").join(30000);
		assertEquals(0, main.connection.vm.eventRequestManager().breakpointRequests().size());
		assertEquals(0, LightDebugger.breakpoints.size());
		// Resuming keeps the debuggee from being left suspended.
		new LightDebugger.ActionResume(main).actionPerformed(null);
	}

	/**
	 * Waits until the debugger is at a breakpoint with the step buttons on and the top frame is at
	 * the given method and line.
	 */
	static void stoppedAt(final LightDebugger main, final String method, final int line) throws Exception {
		TestSupport.waitFor("step to " + method + ":" + line, new TestSupport.Condition() {
			public boolean holds() throws Exception {
				// the step buttons are on once the views show the stop
				ThreadInfo at = LightDebugger.currentBreakThread;
				if (!main.atBreakpoint || at == null || !main.rootFrame.buttonStepInto.isEnabled()) return false;
				try {
					Location location = at.inner.frame(0).location();
					return location.method().name().equals(method) && location.lineNumber() == line;
				} catch (IncompatibleThreadStateException e) {
					// the views still show the last stop while the thread runs on
					return false;
				}
			}
		});
	}

	@Test
	public void tryLinesAreNotExecutable() {
		assertFalse(Utility.haveExecutableSourceAtLine(2, "class A {\n    try   {\n"));
		assertTrue(Utility.haveExecutableSourceAtLine(2, "class A {\n    count++;\n"));
	}
}
