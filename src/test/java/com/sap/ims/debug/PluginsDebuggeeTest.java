package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.plugins.PluginInterface;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;

import org.junit.Test;

/**
 * The plugins that work on the connected sample.
 */
public class PluginsDebuggeeTest {
	static void command(LightDebugger main, String item, String plugin) {
		main.rootFrame.actionPerformed(new ActionEvent(main, 0, MainFrame.getActionCommand(item, plugin)));
	}

	static File newest(String prefix) {
		File[] files = new File("log").listFiles();
		Arrays.sort(files);
		File result = null;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().startsWith(prefix)) result = files[i];
		}
		return result;
	}

	static int count(String text, String what) {
		int n = 0;
		for (int i = text.indexOf(what); i != -1; i = text.indexOf(what, i + 1)) n++;
		return n;
	}

	@Test
	public void tracingExceptionsWritesEachRunOnItsOwn() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(null));
		final PluginInterface plugin = (PluginInterface) main.rootFrame.plugins.get("Tracing Exceptions");
		for (int run = 0; run < 2; run++) {
			command(main, MainFrame.PLUGIN_START, "Tracing Exceptions");
			TestSupport.waitFor("started", new TestSupport.Condition() {
				public boolean holds() {
					return plugin.isStarted();
				}
			});
			Thread.sleep(1500);
			Thread stop = TestSupport.action(main, MainFrame.getActionCommand(MainFrame.PLUGIN_STOP, "Tracing Exceptions"));
			JDialog shown = TestSupport.waitDialog("Exceptions");
			shown.dispose();
			stop.join(10000);
			String byTime = TestSupport.readFile(newest("exceptions_by_time_"));
			String byThread = TestSupport.readFile(newest("exceptions_by_thread_"));
			assertTrue(byTime, byTime.indexOf("java.lang.IllegalStateException") != -1);
			assertEquals(count(byTime, "--- caught at"), count(byThread, "--- caught at"));
		}
	}

	@Test
	public void dumpThreadsWritesTheThreadsOfTheSample() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(null));
		command(main, MainFrame.PLUGIN_START, "Dump Threads");
		JDialog config = TestSupport.waitDialog("Thread dump configuration :");
		TestSupport.click(config, "OK");
		JDialog shown = TestSupport.waitDialog("Threads");
		shown.dispose();
		assertTrue(TestSupport.readFile(newest("threads_")).indexOf("worker") != -1);
	}
}
