/*
 * Starts the debugger in its working modes and checks how each ends and what it restores. exitFrom
 * launches a headless debugger in a separate JVM whose working directory is modes-<mode>, writes
 * two answers to its standard input and returns everything it printed. The first test compares
 * that output for dev and standard mode. The source-mode test instead runs main in this JVM on a
 * background thread, after writing a config file and an index into the current directory, and
 * reads the restored host, port and breakpoint off the static singleton.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.jpda.BreakpointInfo;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The working modes, and the settings restored at a start.
 */
public class ModesTest {
	/**
	 * A headless start in its own process that types exit and says no to the removal question.
	 */
	static String exitFrom(String mode) throws Exception {
		// Each mode gets its own absolute folder, so files the debugger writes into its working
		// directory, such as config, stay apart per mode and away from the test's own directory.
		File dir = new File("modes-" + mode).getAbsoluteFile();
		dir.mkdirs();
		// The jdk.jdi export opens the JDI implementation package to class-path code; the class
		// path is target/classes under the basedir system property, so that property must be set.
		ProcessBuilder pb = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"--add-exports", "jdk.jdi/com.sun.tools.jdi=ALL-UNNAMED", "-cp", new File(System.getProperty("basedir"), "target/classes").getPath(),
				"com.sap.ims.debug.gui.LightDebugger", "mode=" + mode });
		pb.directory(dir);
		// Merging stderr into stdout lets the single read at the end capture every message the
		// child printed.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		OutputStream in = p.getOutputStream();
		// Both answers are written at once and wait in the child's input pipe, to be read in the
		// order its prompts ask for them.
		in.write("13\nn\n".getBytes());
		in.flush();
		// A child still running after 30 seconds fails here instead of holding up the build; exit
		// code 0 is required too.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		return TestSupport.read(p.getInputStream());
	}

	@Test
	public void devModeExitsWithoutTheCleanUpQuestion() throws Exception {
		assertTrue(exitFrom("dev").indexOf("Do you want to remove the tool now") == -1);
		// Standard mode must print the removal question and leave a config folder in its working
		// directory, which the next line checks.
		assertTrue(exitFrom("standard").indexOf("Do you want to remove the tool now") != -1);
		assertTrue(new File("modes-standard/config").isDirectory());
	}

	@Test
	public void sourceModeImportsAtStartAndTheSettingsAreRestored() throws Exception {
		new File("config").mkdirs();
		Files.write(new File("config/config.properties").toPath(),
				("connect.host=127.0.0.1\nconnect.port=4321\nbreakpoint.0=demo.Sample\\:11\n").getBytes());
		File index = new File("modes-index.txt").getAbsoluteFile();
		// Tab-separated rows: a jar row with its path, a server and a number, then a class row
		// tying demo.lib.Helper to that jar.
		Files.write(index.toPath(), "jar\t/x/lib.jar\tp4test:1666\t2\nclass\tdemo.lib.Helper\t/x/lib.jar\n".getBytes());
		new Thread(new Runnable() {
			public void run() {
				try {
					// main runs on its own thread so the test thread stays free to answer the file
					// chooser that source mode opens at start.
					LightDebugger.main(new String[] { "mode=source" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		TestSupport.chooseFile(index);
		TestSupport.waitFor("imported source tree", new TestSupport.Condition() {
			public boolean holds() {
				// singleton is null until the debugger has been built, hence the null check before
				// its tree is read.
				return LightDebugger.singleton != null && TestSupport.treeText(LightDebugger.singleton.rootFrame.sourceTree).indexOf("Helper") != -1;
			}
		});
		LightDebugger main = LightDebugger.singleton;
		assertEquals("127.0.0.1", main.lastHostname);
		assertEquals("4321", main.lastHostport);
		// breakpoints is static, so exactly one entry means the saved breakpoint was restored
		// once.
		assertEquals(1, LightDebugger.breakpoints.size());
		assertEquals(11, ((BreakpointInfo) LightDebugger.breakpoints.get(0)).lineNumber);
	}
}
