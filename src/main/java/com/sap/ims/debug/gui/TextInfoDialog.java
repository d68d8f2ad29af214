/*
 * Puts the given TabContent panels into read-only tabs of a tabbed pane sized by
 * LightDebugger.getFrameDimensionH1. It also wraps any component in a resizable, scrollable
 * option-pane dialog. Callers get the pane from createPanel and pass it to the static
 * createDialog.
 */
package com.sap.ims.debug.gui;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class TextInfoDialog {
	public TabContent[] showContent;

	JTabbedPane panel;

	public TextInfoDialog(TabContent[] showContent) {
		this.showContent = showContent;
		panel = new JTabbedPane();
		panel.setOpaque(false);
		Dimension dimension = LightDebugger.getFrameDimensionH1();
		panel.setMinimumSize(dimension);
		panel.setPreferredSize(dimension);
		for (int i = 0; i < showContent.length; i++) {
			TabContent tabContent = showContent[i];
			tabContent.source.setEditable(false);
			// Each tab is titled by its tooltip text. setEditable changes the passed TabContent
			// objects themselves.
			panel.addTab(tabContent.getToolTipText(), tabContent);
		}
	}

	public JComponent createPanel() {
		return panel;
	}

	public static void createDialog(MainFrame rootFrame, JComponent panel, String className, String windowTitle) {
		JScrollPane panelScroller = new JScrollPane(panel);
		Object[] array = { panelScroller };
		JOptionPane optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
		JDialog dialog = optionPane.createDialog(MainFrame.frame, windowTitle);
		dialog.setContentPane(optionPane);
		dialog.setResizable(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new DisposeWindowAdapter(dialog));
		dialog.pack();
		dialog.setVisible(true);
	}

}
