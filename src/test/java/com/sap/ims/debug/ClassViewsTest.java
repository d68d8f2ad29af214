package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MetaDataInfo;
import com.sap.ims.debug.gui.VariableTree;
import com.sap.ims.debug.jpda.ThreadManager;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Info, Check, Open Source, the classpath and class windows, and the views of the threads and
 * variables trees.
 */
public class ClassViewsTest {
	@Test
	public void classViewsAtABreakpoint() throws Exception {
		final LightDebugger main = TestSupport.connectAndBreak(13);

		// threads: show suspended only lists the stopped worker
		TestSupport.action(main, "ShowThread").join(10000);
		// ShowThread sets this shared static flag. It is run a second time just below, so the
		// steps after this one do not see only suspended threads.
		assertTrue(ThreadManager.showOnlySuspended);
		String threads = TestSupport.treeText(main.rootFrame.threadTree);
		// Only the worker hit the breakpoint. With the filter on, the tree must name the worker
		// and leave out the debuggee's main thread, which is still running.
		assertTrue(threads, threads.indexOf("worker") != -1 && threads.indexOf("main") == -1);
		TestSupport.action(main, "ShowThread").join(10000);

		// variables: show static lists the class's static fields under "static", and the Filters
		// dialog
		TestSupport.action(main, "ShowStatic").join(10000);
		// The "static" node is picked by its quoted label so the tree loads its children; loops is
		// one of the sample's static fields.
		VariablesTest.select((VariableTree) main.rootFrame.variableTree, "\"static\"");
		String statics = TestSupport.treeText(main.rootFrame.variableTree);
		assertTrue(statics, statics.indexOf("loops") != -1);
		// Filters opens a modal dialog, so the action runs on its own thread while this thread
		// answers OK, joins it and checks that the dialog was disposed.
		Thread t = TestSupport.action(main, "Filters");
		TestSupport.answer(TestSupport.waitDialog("Configure variables' view"), "OK");
		t.join(10000);
		TestSupport.assertDisposed("Configure variables' view");

		// Info on the tab of a loaded class
		t = TestSupport.action(main, "metadataInfo");
		// The first text of the dialog's first tabbed pane must name debuggee-classes, the folder
		// that the classpath window below is also expected to list.
		JDialog info = TestSupport.waitDialog("Information for : demo.Sample");
		JTabbedPane tabs = (JTabbedPane) TestSupport.find(info, JTabbedPane.class, new java.util.ArrayList()).get(0);
		String infoText = ((JTextComponent) TestSupport.texts(tabs).get(0)).getText();
		assertTrue(infoText, infoText.indexOf("debuggee-classes") != -1);
		info.dispose();
		t.join(10000);

		// Check: the sample's own source is compatible, a body without its code is not
		String source = TestSupport.read(TestSupport.class.getResourceAsStream("/demo/Sample.java"));
		main.getSelectedTabContent().source.setText(source);
		t = TestSupport.action(main, "sourceCheck");
		TestSupport.answer(TestSupport.waitDialog("Checking form - compatible !"), "OK");
		t.join(10000);
		main.getSelectedTabContent().source.setText("class Sample {\n}\n");
		t = TestSupport.action(main, "sourceCheck");
		JDialog check = TestSupport.waitDialog(null);
		assertTrue(check.getTitle(), check.getTitle().endsWith("incompatible !"));
		// ten line numbers at most are listed before the rest is left out
		Object[] parts = (Object[]) ((JOptionPane) TestSupport.find(check, JOptionPane.class, new java.util.ArrayList()).get(0)).getMessage();
		String missing = parts[2].toString();
		assertTrue(missing, missing.indexOf("...") != -1 && missing.substring(0, missing.indexOf("...")).split(";").length == 11);
		check.dispose();
		t.join(10000);

		// the classpath window lists the sample's classes folder
		TestSupport.action(main, "openjars").join(10000);
		JFrame jars = PluginsTest.frame("Classpath Overview");
		final JList list = (JList) TestSupport.find(jars.getContentPane(), JList.class, new java.util.ArrayList()).get(0);
		// The list may still be filling when the window appears, so the condition is polled until
		// some entry names debuggee-classes.
		TestSupport.waitFor("classpath entries", new TestSupport.Condition() {
			public boolean holds() {
				for (int i = 0; i < list.getModel().getSize(); i++) {
					if (list.getModel().getElementAt(i).toString().indexOf("debuggee-classes") != -1) return true;
				}
				return false;
			}
		});
		jars.dispose();

		// Open Class: a loaded class opens in a tab and its information shows in the window
		TestSupport.action(main, "removesourcetab").join(10000);
		TestSupport.action(main, "openclass").join(10000);
		final JFrame classFrame = PluginsTest.frame("Open Class");
		JComboBox loaded = (JComboBox) TestSupport.find(classFrame.getContentPane(), JComboBox.class, new java.util.ArrayList()).get(0);
		TestSupport.select(loaded, "demo.Sample");
		TestSupport.click(classFrame.getContentPane(), "Open Class");
		TestSupport.waitFor("class tab and information", new TestSupport.Condition() {
			public boolean holds() {
				String shown = "";
				List texts = TestSupport.texts(classFrame.getContentPane());
				for (int i = 0; i < texts.size(); i++) {
					shown += ((JTextComponent) texts.get(i)).getText();
				}
				// getSelectedIndex is -1 when no tab is open, hence the tab >= 0 guard before the
				// tooltip is read.
				int tab = main.rootFrame.tabbedSourcePane.getSelectedIndex();
				return tab >= 0 && "demo.Sample".equals(main.rootFrame.tabbedSourcePane.getToolTipTextAt(tab))
						&& shown.indexOf("debuggee-classes") != -1;
			}
		});
		// opened again, the window keeps one class panel beside its empty one
		TestSupport.click(classFrame.getContentPane(), "Open Class");
		// eventsDone lets the second click's events finish before the panels are counted. Every
		// CardLayout panel must still hold exactly two cards, so reopening the same class does not
		// add a third.
		TestSupport.eventsDone();
		List panels = TestSupport.find(classFrame.getContentPane(), javax.swing.JPanel.class, new java.util.ArrayList());
		for (int i = 0; i < panels.size(); i++) {
			java.awt.Container cards = (java.awt.Container) panels.get(i);
			if (cards.getLayout() instanceof java.awt.CardLayout) assertEquals(2, cards.getComponentCount());
		}
		// the information on a primitive array type
		assertTrue(new MetaDataInfo(main).getMetaDataInfoPanel("int[]", false) != null);
		// a typed name that no loaded class has gets the warning
		final JTextComponent typed = (JTextComponent) loaded.getEditor().getEditorComponent();
		// The text is set and a key release is dispatched on the event thread, as typing would do,
		// so the editor's key handling sees the new name before Open Class reads it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				typed.setText("no.such.Clazz");
				typed.dispatchEvent(new KeyEvent(typed, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		TestSupport.click(classFrame.getContentPane(), "Open Class");
		// The warning carries the window's own title. Its message must name the typed class and
		// say it is not loaded, and OK closes it before the window is disposed.
		JDialog warning = TestSupport.waitDialog("Open Class");
		String message = ((JOptionPane) TestSupport.find(warning, JOptionPane.class, new java.util.ArrayList()).get(0)).getMessage().toString();
		assertTrue(message, message.indexOf("no.such.Clazz") != -1 && message.indexOf("This class is not loaded in debuggee") != -1);
		TestSupport.answer(warning, "OK");
		classFrame.dispose();
		TestSupport.action(main, "removesourcetab").join(10000);

		// Open Source with a stack trace line, from the imported component info
		File sources = new File(TestSupport.class.getResource("/demo/Sample.java").toURI()).getParentFile().getParentFile();
		t = TestSupport.action(main, "SourcePath");
		JDialog d = TestSupport.waitDialog("Source paths with delimiters \";\"");
		TestSupport.setText((JTextComponent) TestSupport.texts(d).get(0), sources.getPath());
		TestSupport.answer(d, "OK");
		t.join(10000);
		// The index has a jar row and a class row that places demo.Sample in /x/sample.jar, with
		// tab-separated fields. importIndex loads it as component info before Open Source is used.
		File index = new File("views-index.txt").getAbsoluteFile();
		Files.write(index.toPath(), "jar\t/x/sample.jar\t\t\nclass\tdemo.Sample\t/x/sample.jar\n".getBytes());
		TestSupport.importIndex(main, index, "Sample");
		// The tab that importIndex left open is closed, so the tab checked at the end can only
		// come from Open Source.
		TestSupport.action(main, "removesourcetab").join(10000);
		t = TestSupport.action(main, "opensource");
		JDialog open = TestSupport.waitDialog("Open Source");
		final JComboBox combo = (JComboBox) TestSupport.find(open, JComboBox.class, new java.util.ArrayList()).get(0);
		final JTextComponent editor = (JTextComponent) combo.getEditor().getEditorComponent();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor.setText("at demo.Sample.work(Sample.java:12)");
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		TestSupport.select(combo, "demo.Sample");
		TestSupport.click(open, "Open Source");
		t.join(10000);
		TestSupport.waitFor("line 12 of the tab", new TestSupport.Condition() {
			public boolean holds() {
				return main.getSelectedTabContent() != null && SourceTabsTest.caretLine(main.getSelectedTabContent()) == 12
						&& main.getSelectedTabContent().source.getHighlighter().getHighlights().length > 0;
			}
		});
	}
}
