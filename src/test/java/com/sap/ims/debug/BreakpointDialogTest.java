/*
 * Drives the debugger's window end to end: it starts the debugger and a sample debuggee, creates
 * breakpoints through the Create breakpoint dialog with the TestSupport helpers, answers each
 * handler's configuration dialog, and then checks whether the debuggee stops, what reaches the log
 * file and whether the whole VM is suspended. The helpers share the static main, which each test
 * sets first. stops ends every case by deleting all breakpoints and resuming, so the next
 * breakpoint starts from none.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.jpda.BreakpointInfo;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Breakpoints made in the Create breakpoint dialog, with their handlers.
 */
public class BreakpointDialogTest {
	static LightDebugger main;

	/**
	 * Clicks, on the event thread, every button with this text whose selection differs from on, so
	 * calling it for a box already in that state does nothing.
	 */
	static void tick(JDialog d, String text, final boolean on) throws Exception {
		List buttons = TestSupport.find(d, AbstractButton.class, new java.util.ArrayList());
		for (int i = 0; i < buttons.size(); i++) {
			final AbstractButton b = (AbstractButton) buttons.get(i);
			if (text.equals(b.getText()) && b.isSelected() != on) {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
			}
		}
	}

	/**
	 * A line breakpoint with the handlers ticked, each configuration dialog answered with the
	 * texts.
	 */
	static void lineBreakpoint(int line, String[] handlers, String[][] answers) throws Exception {
		// The action runs on its own thread because it blocks while the dialog is open; the join
		// below waits for it for up to ten seconds.
		Thread t = TestSupport.action(main, "addbreak");
		JDialog d = TestSupport.waitDialog("Create breakpoint");
		tick(d, "line breakpoint", true);
		List texts = TestSupport.find(d, javax.swing.JTextField.class, new java.util.ArrayList());
		for (int i = 0; i < texts.size(); i++) {
			javax.swing.JTextField field = (javax.swing.JTextField) texts.get(i);
			// The fields are told apart by width: the editable, showing 50-column field gets the
			// class name and the 5-column field gets the line.
			if (field.getColumns() == 50 && field.isEditable() && field.isShowing()) TestSupport.setText(field, TestSupport.SAMPLE);
			if (field.getColumns() == 5) TestSupport.setText(field, "" + line);
		}
		// Suspend thread is cleared first so only the listed handlers count; a case that wants it
		// lists it again.
		tick(d, "suspend thread", false);
		for (int i = 0; i < handlers.length; i++) {
			tick(d, handlers[i], true);
		}
		TestSupport.answer(d, "Yes");
		// Each row of answers stands for one configuration dialog, in order, whose text fields are
		// filled by position.
		for (int i = 0; i < answers.length; i++) {
			JDialog config = TestSupport.waitDialog(null);
			List fields = TestSupport.texts(config);
			for (int j = 0; j < answers[i].length; j++) {
				TestSupport.setText((JTextComponent) fields.get(j), answers[i][j]);
			}
			TestSupport.answer(config, "OK");
		}
		t.join(10000);
	}

	static void stops(boolean expected) throws Exception {
		if (expected) {
			TestSupport.waitFor("breakpoint hit", new TestSupport.Condition() {
				public boolean holds() {
					return main.atBreakpoint;
				}
			});
		} else {
			// Without a stop to wait for, it waits a fixed 1.5 seconds and then checks that no
			// breakpoint was hit.
			Thread.sleep(1500);
			assertFalse(main.atBreakpoint);
		}
		TestSupport.action(main, "deleteallbreaks").join(10000);
		// Resume is called even when the debuggee did not stop.
		new LightDebugger.ActionResume(main).actionPerformed(null);
	}

	@Test
	public void conditionsExpressionDumpsAndMethodBreakpoints() throws Exception {
		main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(null));

		// a condition stops only when it is true
		lineBreakpoint(13, new String[] { "condition", "suspend thread" }, new String[][] { { "local < 0" } });
		assertEquals(1, LightDebugger.breakpoints.size());
		TestSupport.assertDisposed("Expression :");
		// it keeps its condition over a reconnect
		main.disconnect(false);
		TestSupport.connect(main, TestSupport.port);
		stops(false);
		// stops deleted every breakpoint, so this is a new one with the opposite condition.
		lineBreakpoint(13, new String[] { "condition", "suspend thread" }, new String[][] { { "local >= 0" } });
		stops(true);

		// an expression dump prints the value and goes on
		lineBreakpoint(13, new String[] { "expression dump" }, new String[][] { { "name.length() + 1000", "3" } });
		TestSupport.waitFor("expression dump", new TestSupport.Condition() {
			public boolean holds() throws Exception {
				// The logged 1006 means name.length() is 6 in that frame (1006 - 1000).
				return TestSupport.readFile(LightDebugger.logFile).indexOf("expression : \"name.length() + 1000\" = 1006") != -1;
			}
		});
		stops(false);

		// a method breakpoint from the loaded classes
		Thread t = TestSupport.action(main, "addbreak");
		JDialog d = TestSupport.waitDialog("Create breakpoint");
		tick(d, "loaded classes", true);
		List combos = TestSupport.find(d, JComboBox.class, new java.util.ArrayList());
		// The combo boxes are taken by order: class, method, line.
		final JComboBox classes = (JComboBox) combos.get(0);
		final JComboBox methods = (JComboBox) combos.get(1);
		final JComboBox lines = (JComboBox) combos.get(2);
		TestSupport.select(classes, TestSupport.SAMPLE);
		TestSupport.select(methods, "fail");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Clearing the line selection makes this a method breakpoint on "fail", which the
				// check below confirms.
				lines.setSelectedIndex(-1);
			}
		});
		TestSupport.answer(d, "Yes");
		t.join(10000);
		TestSupport.waitFor("method breakpoint", new TestSupport.Condition() {
			public boolean holds() {
				return LightDebugger.breakpoints.size() == 1 && "fail".equals(((BreakpointInfo) LightDebugger.breakpoints.get(0)).methodName);
			}
		});
		stops(true);
		// Empty because stops deleted all breakpoints.
		assertTrue(LightDebugger.breakpoints.isEmpty());
	}

	@Test
	public void handlersThatNeedNoExpressions() throws Exception {
		main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(null));

		// timestamp dump and variable dump log and go on
		lineBreakpoint(13, new String[] { "timestamp dump", "variable dump" }, new String[][] { {} });
		TestSupport.waitFor("timestamp and variables", new TestSupport.Condition() {
			public boolean holds() throws Exception {
				String log = TestSupport.readFile(LightDebugger.logFile);
				// A newest file with the prefix "variables_" shows that the variable dump was
				// written.
				return log.indexOf("breakpoint is hit from : ") != -1 && PluginsDebuggeeTest.newest("variables_") != null;
			}
		});
		stops(false);

		// suspend vm stops every thread
		lineBreakpoint(13, new String[] { "suspend vm" }, new String[0][]);
		TestSupport.waitFor("vm suspended", new TestSupport.Condition() {
			public boolean holds() {
				return main.connection.vmSuspended;
			}
		});
		TestSupport.action(main, "deleteallbreaks").join(10000);
		// The whole VM is suspended here, so it is resumed directly instead of through stops.
		main.connection.vm.resume();
	}
}
