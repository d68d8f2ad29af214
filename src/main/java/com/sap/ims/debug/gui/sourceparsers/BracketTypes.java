/*
 * Two fixed instances from a private constructor name the search direction; equals is not
 * overridden, so comparisons go by identity, and toString returns the label.
 */
package com.sap.ims.debug.gui.sourceparsers;

public class BracketTypes {
	private String label;

	private BracketTypes(String label) {
		this.label = label;
	}

	public static final BracketTypes CLOSE_BRACKET = new BracketTypes("Close_Bracket");
	public static final BracketTypes OPEN_BRACKET = new BracketTypes("Open_Bracket");

	public String toString() {
		return label;
	}

	public int hashCode() {
		return (label != null ? label.hashCode() : 0);
	}

}
