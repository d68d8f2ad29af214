package com.sap.ims.debug.jpda.expr;

/**
 * Thrown when an expression can't be parsed or evaluated.
 */
public class ParseException extends Exception {
	/**
	 * Carries the parser's message unchanged.
	 */
	public ParseException(String message) {
		super(message);
	}
}
