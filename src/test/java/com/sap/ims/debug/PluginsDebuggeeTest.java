/*
 * Runs the plugins that need a connected sample and checks the files and dialogs they produce. The
 * class setup starts one sample with the library jar; most tests then start their own debugger and
 * sample. Helpers send plugin commands, find the newest file with a given prefix in the log
 * folder, start Tracing Exceptions and wait until it runs, stop a plugin and close its result
 * dialog, and count occurrences of a text. Each test starts a plugin, answers its configuration
 * dialog if it has one, and reads the newest matching file.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.plugins.PluginInterface;

import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;

import org.junit.Test;

/**
 * The plugins that work on the connected sample.
 */
public class PluginsDebuggeeTest {
	@org.junit.BeforeClass
	public static void sampleWithItsLibrary() throws Exception {
		TestSupport.startDebuggee(TestSupport.libJar().getPath());
	}

	static void command(LightDebugger main, String item, String plugin) {
		// MainFrame.getActionCommand joins the menu item and the plugin name into one command,
		// which TestSupport.action then sends.
		TestSupport.action(main, MainFrame.getActionCommand(item, plugin));
	}

	static File newest(String prefix) {
		// listFiles gives null when the log folder is missing, and the sort then throws
		// NullPointerException.
		File[] files = new File("log").listFiles();
		// Sorting and keeping the last match picks the name that sorts last, so from threads_a and
		// threads_b the result is threads_b; with no match the result is null.
		Arrays.sort(files);
		File result = null;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().startsWith(prefix)) result = files[i];
		}
		return result;
	}

	static void startTracingExceptions(LightDebugger main) throws Exception {
		// The plugin object is fetched before the start command so the wait can poll its
		// isStarted.
		final PluginInterface plugin = (PluginInterface) main.rootFrame.plugins.get("Tracing Exceptions");
		command(main, MainFrame.PLUGIN_START, "Tracing Exceptions");
		TestSupport.waitFor("started", new TestSupport.Condition() {
			public boolean holds() {
				return plugin.isStarted();
			}
		});
	}

	/**
	 * Lets the started plugin trace for a while, then stops it and closes the dialog it shows.
	 */
	static void traceAndStop(LightDebugger main, String plugin, String shownTitle) throws Exception {
		// The fixed 1.5 second pause gives the plugin time to record events from the running
		// sample.
		Thread.sleep(1500);
		// The stop command runs on the thread that action returns; the result dialog is closed
		// from here, and only then is that thread joined, for up to ten seconds.
		Thread stop = TestSupport.action(main, MainFrame.getActionCommand(MainFrame.PLUGIN_STOP, plugin));
		TestSupport.waitDialog(shownTitle).dispose();
		stop.join(10000);
	}

	static int count(String text, String what) {
		int n = 0;
		// Each search starts one past the previous hit, so overlapping matches count: "aaa" with
		// "aa" gives 2.
		for (int i = text.indexOf(what); i != -1; i = text.indexOf(what, i + 1)) n++;
		return n;
	}

	@Test
	public void tracingExceptionsWritesEachRunOnItsOwn() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(null));
		// Two runs; each must yield a by-time and a by-thread file with the same number of
		// caught-at entries.
		for (int run = 0; run < 2; run++) {
			startTracingExceptions(main);
			traceAndStop(main, "Tracing Exceptions", "Exceptions");
			String byTime = TestSupport.readFile(newest("exceptions_by_time_"));
			String byThread = TestSupport.readFile(newest("exceptions_by_thread_"));
			// byTime is also the assertion message, so a failure prints the whole file.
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
		// The thread dump must name the sample's thread worker.
		assertTrue(TestSupport.readFile(newest("threads_")).indexOf("worker") != -1);
	}

	@Test
	public void dumpVariablesAtABreakpoint() throws Exception {
		final LightDebugger main = TestSupport.connectAndBreak(13);
		command(main, MainFrame.PLUGIN_START, "Dump Variables");
		TestSupport.answer(TestSupport.waitDialog("Variable dump configuration :"), "OK");
		TestSupport.waitDialog("Variables").dispose();
		String dump = TestSupport.readFile(newest("variables_"));
		// The dump must contain both the text local and the text sample.
		assertTrue(dump, dump.indexOf("local") != -1 && dump.indexOf("sample") != -1);
		// Removing the breakpoints and resuming lets the sample run on after the test.
		main.deleteAllBreakPoints();
		new LightDebugger.ActionResume(main).actionPerformed(null);
	}

	@Test
	public void tracingMethodsAndTheExclusionsOfTracingExceptions() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(null));
		Thread t = TestSupport.action(main, MainFrame.getActionCommand(MainFrame.PLUGIN_START, "Tracing Methods"));
		JDialog config = TestSupport.waitDialog("SAP Light Debugger 1.0 Tracing Methods");
		final javax.swing.JTable table = (javax.swing.JTable) TestSupport.find(config, javax.swing.JTable.class, new java.util.ArrayList()).get(0);
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Row 0 of the configuration table gets the sample's class and the method name
				// work, which the trace must then show along with worker.
				table.setValueAt(TestSupport.SAMPLE, 0, 0);
				table.setValueAt("work", 0, 1);
			}
		});
		TestSupport.answer(config, "OK");
		// The start command's thread is joined only after OK, once its configuration dialog has
		// been answered.
		t.join(10000);
		traceAndStop(main, "Tracing Methods", "Method traces");
		String trace = TestSupport.readFile(newest("method_trace_"));
		assertTrue(trace, trace.indexOf("work") != -1 && trace.indexOf("worker") != -1);

		// Configure: an excluded exception is not traced
		t = TestSupport.action(main, MainFrame.getActionCommand(MainFrame.PLUGIN_CONFIGURE, "Tracing Exceptions"));
		JDialog exclusions = TestSupport.waitDialog("Configure \"Tracing Exceptions\" plugin");
		final javax.swing.JTable rows = (javax.swing.JTable) TestSupport.find(exclusions, javax.swing.JTable.class, new java.util.ArrayList()).get(0);
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Walks down to the first row whose first cell is null or empty, so the new row
				// goes after any existing entries.
				int free = 0;
				while (rows.getValueAt(free, 0) != null && rows.getValueAt(free, 0).toString().length() > 0) free++;
				// The row pairs the text exclude.sample with the exception class that the
				// following run must no longer report.
				rows.setValueAt("exclude.sample", free, 0);
				rows.setValueAt("java.lang.IllegalStateException", free, 1);
			}
		});
		TestSupport.answer(exclusions, "OK");
		t.join(10000);
		startTracingExceptions(main);
		traceAndStop(main, "Tracing Exceptions", "Exceptions");
		// The first test saw IllegalStateException in this kind of file, so its absence here shows
		// the exclusion took effect.
		assertTrue(TestSupport.readFile(newest("exceptions_by_time_")).indexOf("java.lang.IllegalStateException") == -1);
	}

	@Test
	public void systemInformationListsTheClasspathAndExportsIt() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		// With the library jar on the sample's class path, the manifest line naming the server
		// must show in the table.
		TestSupport.connect(main, TestSupport.startDebuggee(TestSupport.libJar().getPath()));
		command(main, MainFrame.PLUGIN_START, "System Information");
		final javax.swing.JFrame f = PluginsTest.frame("System Information");
		TestSupport.waitFor("the classpath jars", new TestSupport.Condition() {
			public boolean holds() {
				// The table may not exist yet, so the wait checks for it first and then scans
				// every cell of its rows.
				java.util.List tables = TestSupport.find(f.getContentPane(), javax.swing.JTable.class, new java.util.ArrayList());
				if (tables.isEmpty()) return false;
				javax.swing.JTable table = (javax.swing.JTable) tables.get(0);
				for (int r = 0; r < table.getRowCount(); r++) {
					for (int c = 0; c < table.getColumnCount(); c++) {
						if (String.valueOf(table.getValueAt(r, c)).indexOf("Perforce-Server: p4test:1666") != -1) return true;
					}
				}
				return false;
			}
		});
		File csv = new File("system.csv").getAbsoluteFile();
		// Deleting the file first means the wait below only sees a file written by this export.
		csv.delete();
		// The frame itself is the ActionListener for Export_To_File; the chooser it opens is
		// answered with system.csv.
		Thread t = TestSupport.action((java.awt.event.ActionListener) f, "Export_To_File");
		TestSupport.chooseFile(csv);
		t.join(10000);
		TestSupport.waitFor("csv", new TestSupport.Condition() {
			public boolean holds() throws Exception {
				return csv.exists() && TestSupport.readFile(csv).indexOf("lib.jar") != -1;
			}
		});
	}
}
