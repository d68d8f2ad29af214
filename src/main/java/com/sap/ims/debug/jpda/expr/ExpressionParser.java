package com.sap.ims.debug.jpda.expr;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

/**
 * Evaluates a Java expression in the top frame of a suspended thread of the debuggee. The
 * parsing and evaluation are handed on to the expression parser of the JDK's jdk.jdi module.
 */
public class ExpressionParser {

	/**
	 * The thread must be suspended, or frame(0) throws IncompatibleThreadStateException. The frame
	 * is fetched each time the parser asks for it.
	 */
	public static Value evaluate(String expression, VirtualMachine vm, final ThreadReference thread) throws ParseException,
			InvocationException, InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
		try {
			return com.sun.tools.example.debug.expr.ExpressionParser.evaluate(expression, vm,
					new com.sun.tools.example.debug.expr.ExpressionParser.GetFrame() {
						public StackFrame get() throws IncompatibleThreadStateException {
							return thread.frame(0);
						}
					});
		} catch (com.sun.tools.example.debug.expr.ParseException e) {
			// Only parse errors are wrapped, so callers never see the JDK's own ParseException
			// type.
			throw new ParseException(e.getMessage());
		}
	}
}
