package com.sap.ims.debug.jpda.expr;

/**
 * One token of an expression: its kind and its text.
 */
class Token {
	int kind;
	String image;
	Token next;

	public String toString() {
		return image;
	}
}
