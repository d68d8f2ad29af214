package com.sap.ims.debug;

import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.decompile.DecompileInterface;
import com.sap.ims.debug.gui.decompile.DecompileParse;
import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.gui.service.ConnectToService;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Decompile with ./jad.exe (the stand-in of stubs/) in the working folder.
 */
public class DecompileTest {
	/**
	 * n is one-based and the root element's children are the document's lines, so n = 11 reads
	 * element 10, including its line break. A line past the end yields "".
	 */
	static String line(TabContent tab, int n) throws Exception {
		javax.swing.text.Element e = tab.source.getDocument().getDefaultRootElement().getElement(n - 1);
		return e == null ? "" : tab.source.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
	}

	/**
	 * The warning dialog blocks the action's thread until OK is pressed, so it is answered before
	 * the join.
	 */
	static void decompileButton(LightDebugger main) throws Exception {
		Thread t = TestSupport.action(main, "Decompile");
		TestSupport.click(TestSupport.waitDialog("Warning !!!"), "OK");
		t.join(60000);
	}

	@Test
	public void decompileButtonAutoDecompileAndTheByteCodeText() throws Exception {
		TestSupport.startDebugger();
		File jad = new File("jad.exe");
		Files.createSymbolicLink(jad.toPath(), new File(System.getProperty("basedir", "../.."), "stubs/jad.exe").getAbsoluteFile().toPath());
		try {
			decompileInTheGui(jad);
		} finally {
			jad.delete();
		}
	}

	@Test
	public void theServiceKeepsTheFirstTheLastAndALoneLineOfJadsOutput() throws Exception {
		File jad = new File("Lines.jad").getAbsoluteFile();
		Files.write(jad.toPath(), ("/*    1*/ package p;\n\n/*    3*/ public class A {\n\n    int x;\n\n/*    7*/     void m() {\n"
				+ "/*    8*/     }\n/*    9*/ }").getBytes());
		String[] lines = DecompileParse.normalize(jad).split("\n");
		assertTrue(lines[0], lines[0].endsWith("package p;"));
		assertTrue(lines[4], lines[4].trim().equals("int x;"));
		assertTrue(lines.length + "", lines.length == 9 && lines[8].endsWith("}"));
	}

	void decompileInTheGui(File jad) throws Exception {
		final LightDebugger main = LightDebugger.singleton;
		TestSupport.connect(main, TestSupport.startDebuggee(TestSupport.libJar().getPath()));
		main.refreshSourceTab(TestSupport.SAMPLE, 0, false);
		final TabContent tab = main.getSelectedTabContent();
		decompileButton(main);
		TestSupport.waitFor("decompiled source", new TestSupport.Condition() {
			public boolean holds() throws Exception {
				return line(tab, 11).indexOf("int local = n * 2;") != -1 && line(tab, 13).indexOf("return local") != -1;
			}
		});

		// a new tab is decompiled when it opens
		DecompileInterface.AUTO_DECOMPILE = true;
		main.refreshSourceTab("demo.lib.Helper", 0, false);
		final TabContent helper = main.getSelectedTabContent();
		TestSupport.waitFor("auto decompile", new TestSupport.Condition() {
			public boolean holds() throws Exception {
				return line(helper, 5).indexOf("return n * 2;") != -1;
			}
		});
		DecompileInterface.AUTO_DECOMPILE = false;

		// with no decompiler the bytecode is shown as text, which the service turns into source
		jad.delete();
		PerforceInterface.proxyClassName = "no.such.Connector";
		main.rootFrame.tabbedSourcePane.setSelectedIndex(0);
		Thread t = TestSupport.action(main, "Decompile");
		TestSupport.click(TestSupport.waitDialog("Warning !!!"), "OK");
		JDialog text = TestSupport.waitDialog("ByteCode - use the wiki page for instructions...");
		String bytecode = ((JTextComponent) TestSupport.texts(text).get(0)).getText();
		text.dispose();
		t.join(10000);
		String source = ConnectToService.decompile(bytecode);
		assertTrue(source, source.indexOf("int local = n * 2;") != -1);
	}
}
