package com.sap.ims.debug;

import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;

import javax.swing.JDialog;

import org.junit.Test;

public class ExpressionsTest {
	@Test
	public void expressionsTabEvaluatesAtTheBreakpoint() throws Exception {
		LightDebugger main = TestSupport.connectAndBreak(13);
		main.rootFrame.leftTopTabs.setSelectedIndex(main.rootFrame.leftTopTabs.indexOfTab("Expressions"));
		// nosuch + cannot be evaluated, and this is an object result placed last, so its row is
		// the tree's last row.
		String[] expressions = { "local", "this.count", "name.length()", "nosuch + ", "this" };
		for (int i = 0; i < expressions.length; i++) {
			Thread t = TestSupport.action(main, "addexpr");
			JDialog d = TestSupport.waitDialog("Create expression :");
			TestSupport.setText((javax.swing.text.JTextComponent) TestSupport.texts(d).get(0), expressions[i]);
			TestSupport.click(d, "Yes");
			t.join(30000);
		}
		String tree = TestSupport.treeText(main.rootFrame.expressionsList);
		// local must show a value, not text starting with <.
		assertTrue(tree, tree.indexOf("local=") != -1 && tree.indexOf("local=<") == -1);
		assertTrue(tree, tree.indexOf("name.length()=6") != -1);
		assertTrue(tree, tree.indexOf("this.count=") != -1);
		// the bad expression shows its error instead of a value
		assertTrue(tree, tree.indexOf("nosuch + =null") == -1 && tree.indexOf("nosuch + =") != -1);

		// an object result expands to its fields
		final javax.swing.JTree list = main.rootFrame.expressionsList;
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				list.setSelectionRow(list.getRowCount() - 1);
			}
		});
		String expanded = TestSupport.treeText(list);
		// Once this is expanded, count appears twice, in the this.count row and as a field of
		// this.
		assertTrue(expanded, expanded.indexOf("count") != expanded.lastIndexOf("count") && expanded.indexOf("sample") != -1);
		// expanded and selected again, its rows are the fields read anew
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				int row = list.getRowCount() - 1;
				list.expandRow(row);
				list.setSelectionRow(0);
				list.setSelectionRow(row);
			}
		});
		// Each shown row's node must be the child of the node above it in its path, so rows read
		// anew on selection hang under the current parent rather than an earlier one.
		for (int i = 0; i < list.getRowCount(); i++) {
			javax.swing.tree.TreePath row = list.getPathForRow(i);
			assertTrue(row.toString(), row.getPathCount() < 2
					|| ((javax.swing.tree.TreeNode) row.getLastPathComponent()).getParent() == row.getParentPath().getLastPathComponent());
		}

		// remove the selected expression
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Row 1 is the first expression, local, so removing it drops the local= row.
				list.setSelectionRow(1);
			}
		});
		TestSupport.action(main, "removeexpr").join(30000);
		assertTrue(TestSupport.treeText(list).indexOf("local=") == -1);

		TestSupport.action(main, "removeallexpr").join(30000);
		// After remove all, only the root label is left.
		assertTrue(TestSupport.treeText(main.rootFrame.expressionsList).trim().equals("Expressions"));
	}
}
