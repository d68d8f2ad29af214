package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.VariableTree;
import com.sap.ims.debug.gui.handlers.ApplicationHandler;
import com.sap.ims.debug.gui.handlers.BreakpointHandler;
import com.sap.ims.debug.gui.handlers.DefaultHandler;
import com.sap.ims.debug.gui.handlers.HeapHandler;
import com.sap.ims.debug.gui.handlers.SessionHandler;
import com.sap.ims.debug.gui.handlers.ThreadDumpHandler;
import com.sap.ims.debug.gui.handlers.UserHandler;
import com.sap.ims.debug.jpda.VariableInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The vendor JVM's monitor API through the stand-in of stubs/, on the sample's class path and on
 * the debugger's.
 */
public class SapJvmTest {
	static final String STUBS = new File(System.getProperty("basedir"), "target/stubs-classes").getPath();

	static void breakWith(final LightDebugger main, BreakpointHandler filter, boolean stops) throws Exception {
		BreakpointHandler last = filter;
		while (last.getNext() != null) last = last.getNext();
		last.setNext(new DefaultHandler(main));
		main.createLineBreakpoint(TestSupport.SAMPLE, 11, filter);
		main.refreshBreakPoints();
		if (stops) {
			TestSupport.waitFor("stop of the matching thread", new TestSupport.Condition() {
				public boolean holds() {
					return main.atBreakpoint;
				}
			});
			main.deleteAllBreakPoints();
			new LightDebugger.ActionResume(main).actionPerformed(null);
		} else {
			Thread.sleep(1500);
			assertFalse(main.atBreakpoint);
			main.deleteAllBreakPoints();
		}
	}

	@Test
	public void filtersDumpsAndTheUserOfTheBreakpointThread() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(STUBS));

		UserHandler bob = new UserHandler(main);
		bob.setUserName("bob");
		breakWith(main, bob, false);
		UserHandler alice = new UserHandler(main);
		alice.setUserName("alice");
		breakWith(main, alice, true);
		ApplicationHandler shop = new ApplicationHandler(main);
		shop.setApplicationName("shop");
		breakWith(main, shop, true);
		SessionHandler session = new SessionHandler(main);
		session.setSessionId("session-1");
		breakWith(main, session, true);

		// thread dump and heap dump at a breakpoint
		ThreadDumpHandler threads = new ThreadDumpHandler(main);
		threads.maxThreadDumpEvents = 1;
		threads.dumpCount = 1;
		HeapHandler.setEnabledHeapDumps(true);
		HeapHandler heap = new HeapHandler(main);
		heap.setMaxCount(1);
		threads.setNext(heap);
		breakWith(main, threads, true);
		TestSupport.waitFor("thread dump in the sample's output", new TestSupport.Condition() {
			public boolean holds() {
				synchronized (TestSupport.debuggeeOut) {
					return TestSupport.debuggeeOut.indexOf("Full thread dump") != -1 && TestSupport.debuggeeOut.indexOf("\"worker\"") != -1
							&& TestSupport.debuggeeOut.indexOf("Heap dump written to") != -1;
				}
			}
		});
		String[] files = new File(".").list();
		Arrays.sort(files);
		assertTrue(Arrays.asList(files).toString(), Arrays.asList(files).toString().indexOf(".hprof") != -1);

		// the variables tree's user lookup
		main.createLineBreakpoint(TestSupport.SAMPLE, 11);
		TestSupport.waitFor("breakpoint", new TestSupport.Condition() {
			public boolean holds() {
				return main.atBreakpoint;
			}
		});
		VariableInfo user = new VariableInfo(null, null, null, VariableInfo.userReference, false);
		VariableTree.readUserName(main, user);
		assertEquals("\"user\"=\"alice\"", user.val);
		main.deleteAllBreakPoints();
		new LightDebugger.ActionResume(main).actionPerformed(null);
	}

	@Test
	public void connectDialogListsTheLocalJvmsAndAttachesOnDemand() throws Exception {
		int port = new java.net.ServerSocket(0).getLocalPort();
		Process onDemand = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,onjcmd=y,address=127.0.0.1:" + port, "-cp",
				new File("debuggee-classes").getAbsolutePath() + File.pathSeparator + STUBS, TestSupport.SAMPLE }).start();
		try {
			final LightDebugger main = TestSupport.startDebugger();
			main.disconnect(false);
			Thread.sleep(1000);
			Thread t = TestSupport.action(main, "connect");
			JDialog d = TestSupport.waitDialog("Connect to :");
			final JTabbedPane tabs = (JTabbedPane) TestSupport.find(d, JTabbedPane.class, new java.util.ArrayList()).get(0);
			final JComboBox vms = (JComboBox) TestSupport.find(d, JComboBox.class, new java.util.ArrayList()).get(0);
			int found = -1;
			for (int i = 0; i < vms.getItemCount(); i++) {
				if (vms.getItemAt(i).toString().indexOf("pid (" + onDemand.pid() + ")") != -1) found = i;
			}
			assertTrue(found != -1);
			assertTrue(vms.getItemAt(found).toString().indexOf("port (auto)") != -1);
			final int item = found;
			javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					tabs.setSelectedIndex(1);
					vms.setSelectedIndex(item);
				}
			});
			TestSupport.click(d, "Yes");
			t.join(30000);
			assertTrue(main.connected);
			assertEquals("" + port, main.connection.port);
			main.disconnect(false);
		} finally {
			onDemand.destroy();
		}
	}
}
