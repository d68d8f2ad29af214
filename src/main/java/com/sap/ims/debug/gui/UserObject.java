package com.sap.ims.debug.gui;

/**
 * The user object of the tree nodes and combo box items: the shown name with up to two values
 * and an index behind it.
 */
public class UserObject {
	public String name;
	public Object value;
	public Object secondValue;
	public int index;

	public UserObject() {
	}

	/**
	 * Only the name is shown; value, secondValue and index stay hidden.
	 */
	public String toString() {
		return name;
	}
}
