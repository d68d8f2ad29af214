package com.sap.ims.debug.jpda.expr;

/*
 * Parse exception for a name used in an expression that can't be
 * resolved with the current context.
 */
class NameUnknownParseException extends ParseException
{
	/**
	 * Carries only the message text.
	 */
	public NameUnknownParseException(String ex) {
		super(ex);
	}
}
