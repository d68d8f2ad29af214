package com.sap.ims.debug;

import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.VariableTree;
import com.sap.ims.debug.jpda.VariableInfo;
import com.sap.ims.debug.utils.Utility;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The variables tree at a breakpoint: Change Value and Exception trace.
 */
public class VariablesTest {
	/**
	 * Selects the variable shown with the name.
	 */
	static void select(final VariableTree tree, String name) throws Exception {
		Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		DefaultMutableTreeNode found = null;
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			// Matching on the "name=" prefix keeps "e" from matching other variables that start
			// with e. Found is overwritten on every hit, so the last match in preorder wins.
			if (node.getUserObject() instanceof VariableInfo && node.toString().startsWith(name + "=")) found = node;
		}
		// A name that matches no node leaves found null, so this line throws NullPointerException
		// and the test fails.
		final TreePath path = new TreePath(found.getPath());
		// invokeAndWait finishes the selection on the event thread before the caller reads
		// getSelectionPath for the right click.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tree.setSelectionPath(path);
			}
		});
	}

	@Test
	public void changeValueOfALocalAndTheExceptionTrace() throws Exception {
		final LightDebugger main = TestSupport.connectAndBreak(13);
		final VariableTree tree = (VariableTree) main.rootFrame.variableTree;
		select(tree, "local");
		// a cancelled dialog is disposed as well
		TestSupport.rightClick(tree, tree.getPathBounds(tree.getSelectionPath()), "Change Value");
		TestSupport.answer(TestSupport.waitDialog("Enter expression for variable named : \"local\""), "Cancel");
		TestSupport.assertDisposed("\"local\"");
		TestSupport.rightClick(tree, tree.getPathBounds(tree.getSelectionPath()), "Change Value");
		JDialog d = TestSupport.waitDialog("Enter expression for variable named : \"local\"");
		// The dialog's third text component is the one that takes the expression.
		TestSupport.setText((JTextComponent) TestSupport.texts(d).get(2), "4242");
		TestSupport.answer(d, "OK");
		TestSupport.waitFor("new value", new TestSupport.Condition() {
			public boolean holds() {
				// This asks the debuggee itself for the value, through the current break thread,
				// rather than trusting the tree's text.
				return "4242".equals(Utility.evaluate("local", LightDebugger.currentBreakThread.inner, main).toString());
			}
		});

		// Breakpoints are cleared before resuming, so the run does not stop at the earlier
		// breakpoint again and goes on to the new one.
		main.deleteAllBreakPoints();
		new LightDebugger.ActionResume(main).actionPerformed(null);
		main.createLineBreakpoint(TestSupport.SAMPLE, 20);
		TestSupport.waitFor("stop in the catch block", new TestSupport.Condition() {
			public boolean holds() {
				// The tree must already show the exception, not only be stopped, before the node
				// "e" can be selected.
				return main.atBreakpoint && TestSupport.treeText(tree).indexOf("IllegalStateException") != -1;
			}
		});
		select(tree, "e");
		// The action runs on the returned thread. Its dialog is read and disposed here, then the
		// thread is joined for up to 10 seconds.
		Thread t = TestSupport.action(tree, VariableTree.EXCEPTION_TRACE);
		JDialog trace = TestSupport.waitDialog("Full exception trace on variable : e");
		String text = ((JTextComponent) TestSupport.texts(trace).get(0)).getText();
		trace.dispose();
		t.join(10000);
		// The trace starts with the class name followed by the quoted message, which begins with
		// "count ".
		assertTrue(text, text.startsWith("java.lang.IllegalStateException:\"count "));
		assertTrue(text, text.indexOf("at demo.Sample.fail") != -1);

		// the trace of an exception that is a field of another
		select(tree, "cause");
		t = TestSupport.action(tree, VariableTree.EXCEPTION_TRACE);
		trace = TestSupport.waitDialog("Full exception trace on variable : cause");
		text = ((JTextComponent) TestSupport.texts(trace).get(0)).getText();
		trace.dispose();
		t.join(10000);
		// Here cause is the RuntimeException passed to the IllegalStateException's constructor,
		// reached as a field of e.
		assertTrue(text, text.startsWith("java.lang.RuntimeException:\"cause\"") && text.indexOf("at demo.Sample.fail") != -1);
	}
}
