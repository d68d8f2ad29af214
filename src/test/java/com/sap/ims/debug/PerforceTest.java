package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.SourceTreeMouseAdapter;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.UserObject;
import com.sap.ims.debug.gui.perforce.PerforceInterface;

import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * Perforce lookups against the P4Connector stand-in of stubs/ serving ./p4depots.
 */
public class PerforceTest {
	static void waitText(final TabContent tab, final String text) throws Exception {
		TestSupport.waitFor(text, new TestSupport.Condition() {
			public boolean holds() {
				return tab.source.getText().equals(text);
			}
		});
	}

	@Test
	public void perforceButtonDialogSyncAndLogs() throws Exception {
		TestSupport.p4Depots();
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(TestSupport.libJar().getPath()));

		// the Perforce button: the revision the jar's manifest names
		main.refreshSourceTab("demo.lib.Helper", 0, false);
		TabContent tab = main.getSelectedTabContent();
		TestSupport.action(main, "Perforce");
		JDialog config = TestSupport.waitDialog("Configure perforce connection");
		List fields = TestSupport.texts(config);
		TestSupport.setText((JTextComponent) fields.get(fields.size() - 2), "me");
		TestSupport.answer(config, "OK");
		waitText(tab, TestSupport.HELPER_SOURCE);

		// the Perforce dialog without a changelist: filter, Check, Find Match
		tab.source.setText("");
		final TabContent selected = tab;
		Thread t = new Thread(new Runnable() {
			public void run() {
				PerforceInterface.getPerforceInterface(main).findSource(null, null, selected, "demo.lib.Helper");
			}
		});
		t.start();
		JDialog unknown = TestSupport.waitDialog("Configure perforce connection");
		JComboBox server = (JComboBox) TestSupport.find(unknown, JComboBox.class, new java.util.ArrayList()).get(0);
		TestSupport.setText((JTextComponent) server.getEditor().getEditorComponent(), "p4test:1666");
		List texts = TestSupport.texts(unknown);
		TestSupport.setText((JTextComponent) texts.get(1), "me");
		TestSupport.setText((JTextComponent) texts.get(3), "");
		TestSupport.setText((JTextComponent) texts.get(5), "");
		TestSupport.answer(unknown, "OK");
		JDialog select = TestSupport.waitDialog("Select perforce file");
		final JTextComponent result = (JTextComponent) TestSupport.texts(select).get(TestSupport.texts(select).size() - 2);
		TestSupport.click(select, "Check");
		TestSupport.waitFor("check", new TestSupport.Condition() {
			public boolean holds() {
				return result.getText().equals("different lines : 0");
			}
		});
		TestSupport.click(select, "Find Match");
		TestSupport.waitFor("find match", new TestSupport.Condition() {
			public boolean holds() {
				return result.getText().equals("Found! CL : 2 //depot/proj/src/demo/lib/Helper.java");
			}
		});
		TestSupport.click(select, "OK");
		t.join(20000);
		waitText(tab, TestSupport.HELPER_SOURCE);

		// source tree: sync file, then sync recursively into ./src
		UserObject jar = new UserObject();
		jar.name = "p4test:1666";
		jar.value = "1";
		UserObject leaf = new UserObject();
		leaf.name = "Helper";
		leaf.value = jar;
		leaf.secondValue = "demo.lib.Helper";
		SourceTreeMouseAdapter.syncFile(new DefaultMutableTreeNode(leaf, false));
		waitText(tab, TestSupport.OLD_HELPER_SOURCE);
		new File("src/demo/lib/Helper.java").delete();
		PerforceInterface.getPerforceInterface(main).findSource("p4test:1666", "2", null, "demo.lib.Helper");
		assertEquals(TestSupport.HELPER_SOURCE, TestSupport.readFile(new File("src/demo/lib/Helper.java")));

		// P4 logs and traces
		TestSupport.action(main, "P4 Logs and Traces");
		PluginsTest.frame("SAP Light Debugger 1.0");
		String text = main.rootFrame.consoleArea.getText();
		assertTrue(text, text.indexOf("p4 sync //depot/proj/src/") != -1);
	}
}
