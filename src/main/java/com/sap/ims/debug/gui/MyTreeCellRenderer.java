package com.sap.ims.debug.gui;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer of the debugger's trees: the text of a node is its toString().
 */
public class MyTreeCellRenderer extends DefaultTreeCellRenderer {
	/**
	 * Keeps every behaviour of DefaultTreeCellRenderer unchanged.
	 */
	public MyTreeCellRenderer() {
		super();
	}
}
