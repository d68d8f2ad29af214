/*
 * Drives the debugger's depot features end to end through the Swing UI. waitText polls a tab's
 * source text until it equals a given text, and rightClickInSourceTree finds a source-tree node by
 * its label, selects it on the event thread and picks an item from its context menu. The single
 * test connects to the sample run with the library jar, fetches Helper's source through the
 * toolbar action and the connection dialog, then through the file-selection dialog's Check and
 * Find Match, then through the source tree's sync items after importing an index, and ends at the
 * log window.
 */
package com.sap.ims.debug;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.perforce.PerforceInterface;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * Perforce lookups against the P4Connector stand-in of stubs/ serving ./p4depots.
 */
public class PerforceTest {
	static void waitText(final TabContent tab, final String text) throws Exception {
		TestSupport.waitFor(text, new TestSupport.Condition() {
			public boolean holds() {
				// equals, not a prefix test, so the wait holds only once the whole text has
				// arrived.
				return tab.source.getText().equals(text);
			}
		});
	}

	static void rightClickInSourceTree(LightDebugger main, String name, String item) throws Exception {
		final JTree tree = main.rootFrame.sourceTree;
		// Preorder visits parents before children, so with duplicate labels the match nearest the
		// root, first in its level, is used.
		Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		DefaultMutableTreeNode found = null;
		while (found == null && e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (name.equals(node.toString())) found = node;
		}
		// found stays null when no node has the label, and this line then throws
		// NullPointerException.
		final TreePath path = new TreePath(found.getPath());
		final Rectangle[] at = new Rectangle[1];
		// Selection and bounds are handled on the event thread; the bounds give the spot the right
		// click targets.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tree.setSelectionPath(path);
				at[0] = tree.getPathBounds(path);
			}
		});
		TestSupport.rightClick(tree, at[0], item);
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
		// Only the field next to last is changed, to "me"; the other fields keep what the dialog
		// filled in.
		TestSupport.setText((JTextComponent) fields.get(fields.size() - 2), "me");
		TestSupport.answer(config, "OK");
		waitText(tab, TestSupport.HELPER_SOURCE);

		// the Perforce dialog without a changelist: filter, Check, Find Match
		tab.source.setText("");
		final TabContent selected = tab;
		// findSource runs on its own thread so the test thread stays free to answer the dialogs it
		// opens.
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
		// The fields at indexes 1, 3 and 5 are picked by position, so the order of text fields in
		// this dialog must not change.
		TestSupport.setText((JTextComponent) texts.get(1), "me");
		TestSupport.setText((JTextComponent) texts.get(3), "");
		TestSupport.setText((JTextComponent) texts.get(5), "");
		TestSupport.answer(unknown, "OK");
		JDialog select = TestSupport.waitDialog("Select perforce file");
		// The field next to last in the selection dialog shows the outcome of both Check and Find
		// Match.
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
				// Find Match must report changelist 2 and the depot path, the same number that the
				// jar's manifest carries.
				return result.getText().equals("Found! CL : 2 //depot/proj/src/demo/lib/Helper.java");
			}
		});
		TestSupport.click(select, "OK");
		t.join(20000);
		waitText(tab, TestSupport.HELPER_SOURCE);
		// The selection dialog must have been disposed once its OK returned the source.
		TestSupport.assertDisposed("Select perforce file");

		// source tree: sync file and sync recursively from the tree's own menu, for the classes of
		// an imported component index, whose folder becomes the source folder
		File index = new File("p4-index/index.txt").getAbsoluteFile();
		index.getParentFile().mkdirs();
		// The 1 in the jar row, against the 2 in the jar's manifest, goes with the old Helper
		// source that the sync below must show.
		Files.write(index.toPath(), "jar\t/x/lib.jar\tp4test:1666\t1\nclass\tdemo.lib.Helper\t/x/lib.jar\n".getBytes());
		TestSupport.importIndex(main, index, "Helper");
		rightClickInSourceTree(main, "Helper", "sync file");
		waitText(main.getSelectedTabContent(), TestSupport.OLD_HELPER_SOURCE);
		final File synced = new File(index.getParentFile(), "demo/lib/Helper.java");
		// Deleting the file first means the wait below can only pass once the recursive sync from
		// demo has written it again.
		synced.delete();
		rightClickInSourceTree(main, "demo", "sync recursively");
		TestSupport.waitFor("synced into the source folder", new TestSupport.Condition() {
			public boolean holds() throws Exception {
				return synced.exists() && TestSupport.readFile(synced).equals(TestSupport.OLD_HELPER_SOURCE);
			}
		});

		// P4 logs and traces
		TestSupport.action(main, "P4 Logs and Traces");
		// The log window carries the main title; PluginsTest.frame skips the main frame and
		// returns the last showing JFrame with that title.
		final java.awt.Window logs = PluginsTest.frame("SAP Light Debugger 1.0");
		TestSupport.waitFor("the p4 sync line in the P4 logs window", new TestSupport.Condition() {
			public boolean holds() {
				// consoleArea must now sit inside the log window, and its text must include the
				// sync command for the depot's src folder.
				return SwingUtilities.isDescendingFrom(main.rootFrame.consoleArea, logs)
						&& main.rootFrame.consoleArea.getText().indexOf("p4 sync //depot/proj/src/") != -1;
			}
		});
	}
}
