package com.sap.ims.debug.plugins.jarbrowser;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A file leaf of the archive tree: shows the entry name, keeps the archive it comes from and
 * whether an entry of the same name already stands at its level.
 */
public class DoubleNode extends DefaultMutableTreeNode {
	String jarName;
	boolean duplicate;

	/**
	 * The value is the node's user object, its shown text. duplicate is fixed at creation.
	 */
	public DoubleNode(String value, String jarName, boolean duplicate) {
		super(value);
		this.jarName = jarName;
		this.duplicate = duplicate;
	}
}
