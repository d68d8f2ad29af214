package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.VariableTree;
import com.sap.ims.debug.gui.handlers.HeapHandler;

import java.io.File;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * The vendor JVM's monitor API through the stand-in of stubs/, on the sample's class path and on
 * the debugger's.
 */
public class SapJvmTest {
	/**
	 * Resolved from the basedir system property when the class loads, so that property must be set
	 * by then.
	 */
	static final String STUBS = new File(System.getProperty("basedir"), "target/stubs-classes").getPath();

	/**
	 * A breakpoint at the sample's work() with the handlers made in the Create breakpoint dialog
	 * and suspend thread after them; whether it stops.
	 */
	static void breakWith(LightDebugger main, String[] handlers, String[][] answers, boolean stops) throws Exception {
		// One extra slot holds suspend thread after the given handlers: { "user" } becomes {
		// "user", "suspend thread" }.
		String[] ticked = new String[handlers.length + 1];
		System.arraycopy(handlers, 0, ticked, 0, handlers.length);
		ticked[handlers.length] = "suspend thread";
		// BreakpointDialogTest works on its static main, so it is pointed at this debugger first.
		BreakpointDialogTest.main = main;
		BreakpointDialogTest.lineBreakpoint(11, ticked, answers);
		BreakpointDialogTest.stops(stops);
	}

	@Test
	public void filtersDumpsAndTheUserOfTheBreakpointThread() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(STUBS));

		// With user bob the breakpoint must not stop and with alice it must; application shop and
		// session id session-1 must stop as well.
		breakWith(main, new String[] { "user" }, new String[][] { { "bob" } }, false);
		breakWith(main, new String[] { "user" }, new String[][] { { "alice" } }, true);
		breakWith(main, new String[] { "application" }, new String[][] { { "shop" } }, true);
		breakWith(main, new String[] { "session id" }, new String[][] { { "session-1" } }, true);
		// the handlers' dialogs are disposed once answered
		TestSupport.assertDisposed("user :");
		TestSupport.assertDisposed("application :");
		TestSupport.assertDisposed("session id :");

		// a variable dump, which doesn't stop, shows the user of the thread it dumps
		final File before = PluginsDebuggeeTest.newest("variables_");
		// The empty inner array answers the variable dump's dialog without entering values.
		BreakpointDialogTest.lineBreakpoint(13, new String[] { "variable dump" }, new String[][] { {} });
		TestSupport.waitFor("variables with the user", new TestSupport.Condition() {
			public boolean holds() throws Exception {
				File dump = PluginsDebuggeeTest.newest("variables_");
				return dump != null && !dump.equals(before) && TestSupport.readFile(dump).indexOf("\"user\"=\"alice\"") != -1;
			}
		});
		BreakpointDialogTest.stops(false);

		// thread dump and heap dump at a breakpoint that doesn't stop
		HeapHandler.setEnabledHeapDumps(true);
		// Each handler gets its own answer list, in the order of the handlers: four values for the
		// thread dump and one for the heap dump.
		BreakpointDialogTest.lineBreakpoint(11, new String[] { "thread dump", "heap dump" }, new String[][] { { "1", "30000", "0", "1" }, { "1" } });
		TestSupport.waitFor("thread dump in the sample's output", new TestSupport.Condition() {
			public boolean holds() {
				// The sample's output keeps growing while this wait polls, so it is read under its
				// lock.
				synchronized (TestSupport.debuggeeOut) {
					return TestSupport.debuggeeOut.indexOf("Full thread dump") != -1 && TestSupport.debuggeeOut.indexOf("\"worker\"") != -1
							&& TestSupport.debuggeeOut.indexOf("Heap dump written to") != -1;
				}
			}
		});
		BreakpointDialogTest.stops(false);
		TestSupport.assertDisposed("Heap dump configuration :");
		String[] files = new File(".").list();
		Arrays.sort(files);
		// The heap dump lands in the current directory; the sorted listing is the failure message.
		assertTrue(Arrays.asList(files).toString(), Arrays.asList(files).toString().indexOf(".hprof") != -1);

		// the variables tree's user lookup
		main.createLineBreakpoint(TestSupport.SAMPLE, 11);
		TestSupport.waitFor("breakpoint", new TestSupport.Condition() {
			public boolean holds() {
				return main.atBreakpoint && TestSupport.treeText(main.rootFrame.variableTree).indexOf("\"user\"") != -1;
			}
		});
		// Selecting the user node runs the lookup that must add the value alice.
		VariablesTest.select((VariableTree) main.rootFrame.variableTree, "\"user\"");
		assertTrue(TestSupport.treeText(main.rootFrame.variableTree).indexOf("\"user\"=\"alice\"") != -1);
		main.deleteAllBreakPoints();
		new LightDebugger.ActionResume(main).actionPerformed(null);
	}

	@Test
	public void connectDialogListsTheLocalJvmsAndAttachesOnDemand() throws Exception {
		int port = new java.net.ServerSocket(0).getLocalPort();
		// onjcmd=y holds the debug agent back until it is requested; the Connect dialog must list
		// this JVM with port (auto).
		Process onDemand = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,onjcmd=y,address=127.0.0.1:" + port, "-cp",
				new File("debuggee-classes").getAbsolutePath() + File.pathSeparator + STUBS, TestSupport.SAMPLE }).start();
		try {
			final LightDebugger main = TestSupport.startDebugger();
			// The fresh debugger is disconnected so the connect action starts from no connection.
			main.disconnect(false);
			Thread.sleep(1000);
			Thread t = TestSupport.action(main, "connect");
			JDialog d = TestSupport.waitDialog("Connect to :");
			final JTabbedPane tabs = (JTabbedPane) TestSupport.find(d, JTabbedPane.class, new java.util.ArrayList()).get(0);
			final JComboBox vms = (JComboBox) TestSupport.find(d, JComboBox.class, new java.util.ArrayList()).get(0);
			int found = -1;
			for (int i = 0; i < vms.getItemCount(); i++) {
				// The sample's entry is matched by its process id; the last match is kept.
				if (vms.getItemAt(i).toString().indexOf("pid (" + onDemand.pid() + ")") != -1) found = i;
			}
			assertTrue(found != -1);
			assertTrue(vms.getItemAt(found).toString().indexOf("port (auto)") != -1);
			final int item = found;
			javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Tab 1 and the chosen VM are set on the event thread before Yes is clicked.
					tabs.setSelectedIndex(1);
					vms.setSelectedIndex(item);
				}
			});
			TestSupport.click(d, "Yes");
			t.join(30000);
			assertTrue(main.connected);
			// The connection must use the port given to the agent.
			assertEquals("" + port, main.connection.port);
			main.disconnect(false);
		} finally {
			// The on-demand JVM is destroyed even when an assertion fails.
			onDemand.destroy();
		}
	}
}
