package com.sap.ims.debug.jpda.expr;

/**
 * One token of an expression.
 */
class Token {
}
