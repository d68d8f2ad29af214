package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.hightlight.HightLightBrackets;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.RepaintManager;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class SourceTabsTest {
	static void typed(final Component c) throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
			}
		});
	}

	static void click(final Component c, final int count) throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, count, false));
			}
		});
	}

	/**
	 * Selects the child of the selected source tree node (or of the root) shown as the name, and
	 * clicks it.
	 */
	static void clickInSourceTree(final javax.swing.JTree tree, final String name) throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				javax.swing.tree.TreePath at = tree.getSelectionPath();
				if (at == null) at = new javax.swing.tree.TreePath(tree.getModel().getRoot());
				javax.swing.tree.DefaultMutableTreeNode node = (javax.swing.tree.DefaultMutableTreeNode) at.getLastPathComponent();
				for (int i = 0; i < node.getChildCount(); i++) {
					if (node.getChildAt(i).toString().endsWith(name)) {
						tree.setSelectionPath(at.pathByAddingChild(node.getChildAt(i)));
					}
				}
			}
		});
		click(tree, 1);
	}

	static int caretLine(TabContent tab) {
		return tab.source.getDocument().getDefaultRootElement().getElementIndex(tab.source.getCaretPosition()) + 1;
	}

	@Test
	public void sourcePathTabsFindGoToLineAndSave() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		File sources = new File(TestSupport.class.getResource("/demo/Sample.java").toURI()).getParentFile().getParentFile();
		Thread sp = TestSupport.action(main, "SourcePath");
		JDialog d = TestSupport.waitDialog("Source paths with delimiters \";\"");
		TestSupport.setText((JTextComponent) TestSupport.texts(d).get(0), sources.getPath());
		TestSupport.click(d, "OK");
		sp.join(10000);
		assertTrue(TestSupport.treeText(main.rootFrame.sourceTree).indexOf(sources.getCanonicalPath()) != -1);

		// the class tab opens from the source path at the line, highlighted
		main.refreshSourceTab(TestSupport.SAMPLE, 11, true);
		final TabContent tab = main.getSelectedTabContent();
		assertEquals("Sample", main.rootFrame.tabbedSourcePane.getTitleAt(0));
		String text = TabContent.readSourceFile(new File(sources, "demo/Sample.java").getPath());
		assertEquals(text.split("\n", -1).length, tab.numberOfAllLines);
		TestSupport.waitFor("highlight", new TestSupport.Condition() {
			public boolean holds() {
				return caretLine(tab) == 11 && tab.source.getHighlighter().getHighlights().length == 1;
			}
		});

		// a breakpoint of the class is marked in its gutter
		main.createLineBreakpoint(TestSupport.SAMPLE, 12);
		main.refreshBreakPoints();
		assertTrue(main.isBreakPointExist(tab, 0, 12));
		assertFalse(main.isBreakPointExist(tab, 0, 13));
		// the gutter keeps its width from one paint to the next, and the list is as wide as the
		// breakpoint's text
		final int[] widths = new int[2];
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Component gutter = tab.lineNumbers.getComponent(0);
				// as a layout sizes it
				gutter.setSize(40, gutter.getHeight());
				java.awt.Graphics g = new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics();
				for (int i = 0; i < 2; i++) {
					gutter.paint(g);
					widths[i] = gutter.getWidth();
				}
			}
		});
		assertEquals(widths[0], widths[1]);
		javax.swing.JList bps = main.rootFrame.breakpointsList;
		Object bp = bps.getModel().getElementAt(0);
		Component cell = bps.getCellRenderer().getListCellRendererComponent(bps, bp, 0, false, false);
		assertTrue(cell.getPreferredSize().width > bps.getFontMetrics(bps.getFont()).stringWidth(bp.toString()));

		// find highlights every match and goes to the next one
		TestSupport.action(main, "Find");
		JDialog find = TestSupport.waitDialog("Find");
		JComboBox combo = (JComboBox) TestSupport.find(find, JComboBox.class, new java.util.ArrayList()).get(0);
		TestSupport.setText((JTextComponent) combo.getEditor().getEditorComponent(), "count");
		typed(combo.getEditor().getEditorComponent());
		TestSupport.click(find, "Find Next");
		TestSupport.waitFor("find", new TestSupport.Condition() {
			public boolean holds() {
				return tab.source.getHighlighter().getHighlights().length >= 4 && caretLine(tab) == 12;
			}
		});
		// Enter in the field moves one match on, as Find Next does
		int next = tab.source.getText().indexOf("count", tab.source.getCaretPosition() + 1);
		final Component findField = combo.getEditor().getEditorComponent();
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				findField.dispatchEvent(new KeyEvent(findField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
				findField.dispatchEvent(new KeyEvent(findField, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
		assertEquals(next, tab.source.getCaretPosition());
		find.dispose();
		// opened again, Find Next is ready for the word already in the box
		TestSupport.action(main, "Find");
		find = TestSupport.waitDialog("Find");
		List buttons = TestSupport.find(find, JButton.class, new java.util.ArrayList());
		for (int i = 0; i < buttons.size(); i++) {
			JButton b = (JButton) buttons.get(i);
			if ("Find Next".equals(b.getText())) assertTrue(b.isEnabled());
		}
		find.dispose();

		// go to line: an entry out of range is refused, a good one moves there
		Thread t = TestSupport.action(main, "GoToLine");
		JDialog go = TestSupport.waitDialog("Go to Line");
		JTextComponent field = (JTextComponent) TestSupport.texts(go).get(0);
		TestSupport.setText(field, "9999");
		typed(field);
		JButton ok = (JButton) TestSupport.find(go, JButton.class, new java.util.ArrayList()).get(0);
		assertFalse(ok.isEnabled());
		TestSupport.setText(field, "5");
		typed(field);
		TestSupport.click(go, "OK");
		t.join(10000);
		assertEquals(5, caretLine(tab));

		// a class with no file yet is saved under ./src
		main.refreshSourceTab("demo.NoFile", 0, false);
		main.getSelectedTabContent().source.setText("package demo;\nclass NoFile {}\n");
		TestSupport.action(main, "save").join(10000);
		assertEquals("package demo;\nclass NoFile {}\n", TestSupport.readFile(new File("src/demo/NoFile.java")));

		// a line highlighted in a tab is repainted whole at once
		final TabContent fresh = main.getSelectedTabContent();
		final RepaintManager repaints = RepaintManager.currentManager(fresh.source);
		final Rectangle[] dirty = new Rectangle[2];
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				repaints.markCompletelyClean(fresh.source);
				fresh.makeHighLight(2, true);
				dirty[0] = repaints.getDirtyRegion(fresh.source);
				try {
					dirty[1] = fresh.source.modelToView(fresh.source.getCaretPosition());
				} catch (javax.swing.text.BadLocationException e) {
					throw new IllegalStateException(e);
				}
				dirty[1].x = 0;
				dirty[1].width = fresh.source.getVisibleRect().width;
			}
		});
		assertTrue(dirty[0] + " " + dirty[1], dirty[0].contains(dirty[1]));

		// the bracket matching the one at the caret is marked
		final JTextComponent pane = main.getSelectedTabContent().source;
		final String nested = "class NoFile { void m() { } }";
		pane.setText(nested);
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pane.setCaretPosition(nested.indexOf('{'));
			}
		});
		Highlighter.Highlight[] marks = pane.getHighlighter().getHighlights();
		int bracket = -1;
		for (int i = 0; i < marks.length; i++) {
			if (marks[i].getPainter() instanceof HightLightBrackets) bracket = marks[i].getStartOffset();
		}
		assertEquals(nested.lastIndexOf('}'), bracket);

		TestSupport.action(main, "removesourcetab").join(10000);
		assertEquals(1, main.rootFrame.tabbedSourcePane.getTabCount());
		TestSupport.action(main, "removesourcetab").join(10000);

		// a double click on a breakpoint opens its line
		main.rootFrame.breakpointsList.setSelectedIndex(0);
		click(main.rootFrame.breakpointsList, 2);
		assertEquals("demo.Sample", main.rootFrame.tabbedSourcePane.getToolTipTextAt(0));
		TestSupport.action(main, "removesourcetab").join(10000);

		// the source tree: folders open with a click, a file opens its tab
		clickInSourceTree(main.rootFrame.sourceTree, sources.getCanonicalPath());
		clickInSourceTree(main.rootFrame.sourceTree, "demo");
		clickInSourceTree(main.rootFrame.sourceTree, "Sample.java");
		assertEquals("demo.Sample", main.rootFrame.tabbedSourcePane.getToolTipTextAt(0));
	}
}
