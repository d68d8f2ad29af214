/*
 * Checks hot swap from the compile window and the export and re-import of component info. compile
 * clears the window's last text area, which serves as its output, clicks Compile and Replace and
 * polls that area for the expected text. output and texts read the same list of text components,
 * so the last component must remain the output area. The test edits the open Sample tab and swaps
 * the class while two breakpoints are set, then compiles a broken copy, then exports the component
 * index and imports it again.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.CompileFrame;
import com.sap.ims.debug.gui.LightDebugger;

import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class CompileTest {
	static String output(JFrame frame) {
		List texts = TestSupport.texts(frame.getContentPane());
		return ((JTextComponent) texts.get(texts.size() - 1)).getText();
	}

	static void compile(final LightDebugger main, final String expected) throws Exception {
		final JFrame frame = CompileFrame.getFrame();
		// Index texts(frame) - 1 is the last text component, the one that output reads. It is
		// cleared so that a word left by an earlier compile cannot satisfy the wait.
		TestSupport.setText((JTextComponent) TestSupport.texts(frame.getContentPane()).get(texts(frame) - 1), "");
		TestSupport.click(frame, "Compile and Replace");
		TestSupport.waitFor(expected, new TestSupport.Condition() {
			public boolean holds() {
				return output(frame).indexOf(expected) != -1;
			}
		});
	}

	static int texts(JFrame frame) {
		return TestSupport.texts(frame.getContentPane()).size();
	}

	@Test
	public void compileSwapsTheClassAndExportImportTheComponentInfo() throws Exception {
		int port = TestSupport.startDebuggee(TestSupport.libJar().getPath());
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, port);
		main.refreshSourceTab(TestSupport.SAMPLE, 0, false);
		String original = TestSupport.read(TestSupport.class.getResourceAsStream("/demo/Sample.java"));
		// The edited return adds 1000000, so after the swap the worker's printed result begins
		// with 100.
		main.getSelectedTabContent().source.setText(original.replace("return local + name.length();", "return local + name.length() + 1000000;"));
		main.createLineBreakpoint(TestSupport.SAMPLE, 11);
		main.createLineBreakpoint(TestSupport.SAMPLE, 13);

		// The compile action opens the compile frame, whose cached loader path must already hold
		// the debuggee's classes folder.
		TestSupport.action(main, "compile").join(60000);
		assertTrue(CompileFrame.cachedLoadersPath.toString(), CompileFrame.cachedLoadersPath.toString().indexOf("debuggee-classes") != -1);
		compile(main, "replaced : demo.Sample");
		// The swap must keep both line breakpoints, as two requests in the VM and two entries in
		// LightDebugger.breakpoints; where collects their locations for the failure message.
		List requests = main.connection.vm.eventRequestManager().breakpointRequests();
		String where = "";
		for (int i = 0; i < requests.size(); i++) {
			where += ((com.sun.jdi.request.BreakpointRequest) requests.get(i)).location() + " ";
		}
		assertEquals(where, 2, requests.size());
		assertEquals(2, LightDebugger.breakpoints.size());
		main.deleteAllBreakPoints();
		new LightDebugger.ActionResume(main).actionPerformed(null);
		TestSupport.waitFor("new behaviour", new TestSupport.Condition() {
			public boolean holds() {
				// debuggeeOut is appended to by another thread, so it is read under its own lock.
				synchronized (TestSupport.debuggeeOut) {
					return TestSupport.debuggeeOut.indexOf("result 100") != -1;
				}
			}
		});

		// a syntax error shows javac's message and swaps nothing
		main.getSelectedTabContent().source.setText(original.replace("count++;", "count++"));
		compile(main, "error");

		// export then import the component info of the debuggee's classpath
		final File index = new File("components.txt").getAbsoluteFile();
		// The export click opens a file chooser that blocks, so the click runs on its own thread
		// while chooseFile answers the chooser with components.txt.
		Thread export = new Thread(new Runnable() {
			public void run() {
				CompileFrame cf = new CompileFrame(main.connection, main.rootFrame, main, true, false);
				cf.setVisible(true);
				try {
					TestSupport.click(cf, "Export Components Info");
				} catch (Exception e) {
				}
			}
		});
		export.start();
		TestSupport.chooseFile(index);
		TestSupport.waitFor("index written", new TestSupport.Condition() {
			public boolean holds() {
				return index.length() > 0;
			}
		});
		// The half-second pause after the first bytes appear gives the export time to finish
		// writing before importIndex reads the file.
		Thread.sleep(500);
		TestSupport.importIndex(main, index, "Helper");
		// The imported index must add a lib node to the source tree, coming from the helper jar on
		// the debuggee's classpath.
		assertTrue(TestSupport.treeText(main.rootFrame.sourceTree).indexOf("lib") != -1);
	}
}
