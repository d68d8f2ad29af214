/*
 * Singly linked record holding an int gen, a Token first, an int arg and the next record.
 */
package com.sap.ims.debug.jpda.expr;

final class JJExpressionParserCalls {
  int gen;
  Token first;
  int arg;
  JJExpressionParserCalls next;
}
