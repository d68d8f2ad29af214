/*
 * Finds the partner of a bracket in a string by counting nesting depth of one bracket kind.
 * getOppositeBracketPosition picks a forward or backward search from the given symbol; private
 * per-kind wrappers pass a fixed symbol to a validating method, which derives the partner symbol
 * and calls a scanning method that walks the text with a stack of positions. Both directions
 * return -1 when no partner is found and hand the leftover stack to checkCloseOpenStackState. The
 * class holds no state; main runs sample texts and prints found and expected positions.
 */
package com.sap.ims.debug.gui.sourceparsers;

import java.util.Stack;

public class BracketOperatios {

	/**
	 * This and the next two wrappers differ only in the fixed open symbol; each returns the index
	 * of the partner close bracket or -1, and throws if the position is negative or not on that
	 * symbol.
	 */
	private static int getCloseCurlyBracketPosition(String text, int openBracketPostion) throws Exception {
		int closeBracketPostion = -1;
		final String openBracketSymbol = "{";

		closeBracketPostion = getCloseBracketPosition(text, openBracketPostion, openBracketSymbol);

		return closeBracketPostion;

	}

	private static int getCloseRoundBracketPosition(String text, int openBracketPostion) throws Exception {
		int closeBracketPostion = -1;
		final String openBracketSymbol = "(";

		closeBracketPostion = getCloseBracketPosition(text, openBracketPostion, openBracketSymbol);

		return closeBracketPostion;

	}

	private static int getCloseSquareBracketPosition(String text, int openBracketPostion) throws Exception {
		int closeBracketPostion = -1;
		final String openBracketSymbol = "[";

		closeBracketPostion = getCloseBracketPosition(text, openBracketPostion, openBracketSymbol);

		return closeBracketPostion;

	}

	/**
	 * A negative position or a symbol other than the three open brackets raises an exception
	 * before any scanning, and the partner symbol comes from getOppositeBracketSymbol.
	 */
	private static int getCloseBracketPosition(String text, int openBracketPostion, String openBracketSymbol)
			throws Exception {
		int closeBracketPosition = -1;
		String closeBracketSymbol = null;

		if (openBracketPostion < 0) {
			throw new Exception("Invalide bracket position. Position is " + openBracketPostion);
		}

		if (openBracketSymbol == null) {
			throw new Exception("Open bracket is null! ");
		} else if (!openBracketSymbol.equals("{") && !openBracketSymbol.equals("(") && !openBracketSymbol.equals("[")) {
			StringBuffer strBracketSymbols = new StringBuffer();
			strBracketSymbols.append("{").append(" ").append("(").append(" ").append("[").append(" ");
			throw new Exception("Invalide bracket symbol!It has to be one of this: " + strBracketSymbols.toString()
					+ "It value now  is:  " + openBracketSymbol);
		}

		closeBracketSymbol = getOppositeBracketSymbol(openBracketSymbol);

		if (closeBracketSymbol == null) {
			throw new Exception("Close bracket is null! ");
		}

		closeBracketPosition = getCloseBracketPosition(text, openBracketPostion, openBracketSymbol, closeBracketSymbol);

		return closeBracketPosition;
	}

	/**
	 * The stack starts with the open position; each further open symbol is pushed and each close
	 * symbol pops one, except when only the starting entry is left, which makes that close the
	 * partner. Other bracket kinds are ignored and characters are read plainly, so brackets inside
	 * quotes or comments count too. Example: in "{{}{{}}{}}" from 0 the depth runs 2,1,2,3,2,1,2,1
	 * over indexes 1 to 8, and 9 is returned.
	 */
	private static int getCloseBracketPosition(String text, int openBracketPostion, String openBracketSymbol,
			String closeBracketSymbol) throws Exception {

		// Test if the symbol of the open bracket position is correct.
		String symbolInOpenBracketPosition = text.substring(openBracketPostion, openBracketPostion + 1);
		// The character at the position must be the expected open symbol; substring already throws
		// for an index at or past the end of the text.
		if (!openBracketSymbol.equals(symbolInOpenBracketPosition)) {
			throw new Exception("The symbol of the position  " + openBracketPostion + " is not a \"" + openBracketSymbol
					+ "\" symbol." + "It is \"" + symbolInOpenBracketPosition + "\"");
		}

		Stack openBrackets = new Stack();
		openBrackets.push(new Integer(openBracketPostion));

		int closeBracketPosition = -1;
		// If the text ends before depth falls back to the start, the result stays -1; e.g. "{{}"
		// from 0 pushes at 1, pops at 2 and returns -1.
		for (int symbolIndex = openBracketPostion + 1; symbolIndex < text.length(); symbolIndex++) {
			String currentSymbol = text.substring(symbolIndex, symbolIndex + 1);
			if (openBracketSymbol.equals(currentSymbol)) {
				openBrackets.push(new Integer(symbolIndex));
			} else if (closeBracketSymbol.equals(currentSymbol)) {

				if (openBrackets.size() == 1) {
					closeBracketPosition = symbolIndex;
					break;
				}

				openBrackets.pop();
			}

		}

		checkCloseOpenStackState(openBrackets, openBracketPostion, closeBracketPosition, BracketTypes.CLOSE_BRACKET);

		return closeBracketPosition;
	}

	/**
	 * Mirror of the wrappers above: this and the next two take a close bracket index and return
	 * the index of its open partner or -1.
	 */
	private static int getOpenCurlyBracketPosition(String text, int closeBracketPostion) throws Exception {
		int openBracketPostion = -1;
		final String closeBracketSymbol = "}";

		openBracketPostion = getOpenBracketPosition(text, closeBracketPostion, closeBracketSymbol);

		return openBracketPostion;

	}

	private static int getOpenRoundBracketPosition(String text, int closeBracketPostion) throws Exception {
		int openBracketPostion = -1;
		final String closeBracketSymbol = ")";

		openBracketPostion = getOpenBracketPosition(text, closeBracketPostion, closeBracketSymbol);

		return openBracketPostion;

	}

	private static int getOpenSquareBracketPosition(String text, int closeBracketPostion) throws Exception {
		int openBracketPostion = -1;
		final String closeBracketSymbol = "]";

		openBracketPostion = getOpenBracketPosition(text, closeBracketPostion, closeBracketSymbol);

		return openBracketPostion;

	}

	/**
	 * Same checks as the forward variant, except the symbol must be one of the three close
	 * brackets and the derived partner is the open one.
	 */
	private static int getOpenBracketPosition(String text, int closeBracketPostion, String closeBracketSymbol)
			throws Exception {
		int openBracketPosition = -1;
		String openBracketSymbol = null;

		if (closeBracketPostion < 0) {
			throw new Exception("Invalide bracket position. Position is " + closeBracketPostion);
		}

		if (closeBracketSymbol == null) {
			throw new Exception("Close bracket is null! ");
		} else if (!closeBracketSymbol.equals("}") && !closeBracketSymbol.equals(")") && !closeBracketSymbol.equals("]")) {
			StringBuffer strBracketSymbols = new StringBuffer();
			strBracketSymbols.append("}").append(" ").append(")").append(" ").append("]").append(" ");
			throw new Exception("Invalide close symbol!It has to be one of this: " + strBracketSymbols.toString()
					+ "It value now  is:  " + closeBracketSymbol);
		}

		openBracketSymbol = getOppositeBracketSymbol(closeBracketSymbol);

		if (openBracketSymbol == null) {
			throw new Exception("Open bracket is null! ");
		}

		openBracketPosition = getOpenBracketPosition(text, closeBracketPostion, openBracketSymbol, closeBracketSymbol);

		return openBracketPosition;

	}

	/**
	 * Scans backward with roles swapped: further close symbols push, open symbols pop, and an open
	 * met with only the starting entry left is the partner. Example: in "{{}{{}}{}}" from 6, index
	 * 5 pushes, index 4 pops and 3 is returned; reaching index 0 without a partner returns -1.
	 */
	private static int getOpenBracketPosition(String text, int closeBracketPostion, String openBracketSymbol,
			String closeBracketSymbol) throws Exception {

		// Test if the symbol of the close bracket position is correct.
		String symbolInCloseBracketPosition = text.substring(closeBracketPostion, closeBracketPostion + 1);
		if (!closeBracketSymbol.equals(symbolInCloseBracketPosition)) {
			throw new Exception("The symbol of the position  " + closeBracketPostion + " is not a \""
					+ closeBracketSymbol + "\" symbol." + " It is: \"" + symbolInCloseBracketPosition + "\"");
		}

		Stack closeBrackets = new Stack();
		closeBrackets.push(new Integer(closeBracketPostion));

		int openBracketPosition = -1;
		for (int symbolIndex = closeBracketPostion - 1; symbolIndex >= 0; symbolIndex--) {
			String currentSymbol = text.substring(symbolIndex, symbolIndex + 1);
			if (closeBracketSymbol.equals(currentSymbol)) {
				closeBrackets.push(new Integer(symbolIndex));
			} else if (openBracketSymbol.equals(currentSymbol)) {

				if (closeBrackets.size() == 1) {
					openBracketPosition = symbolIndex;
					break;
				}

				closeBrackets.pop();
			}

		}

		checkCloseOpenStackState(closeBrackets, closeBracketPostion, openBracketPosition, BracketTypes.OPEN_BRACKET);

		return openBracketPosition;
	}

	/**
	 * Only a type other than the two BracketTypes constants can raise an exception here: the first
	 * test also needs a non-empty stack and no partner, the loop needs more than one entry left.
	 * The scans always pass a constant, so for them this returns normally.
	 */
	private static void checkCloseOpenStackState(Stack closeOpenBrackets, int startBracketPosition,
			int closeOpenBracketPosition, BracketTypes bracketTypes) throws Exception {

		if (closeOpenBrackets.size() >= 1 && closeOpenBracketPosition == -1
				&& bracketTypes != BracketTypes.OPEN_BRACKET && bracketTypes != BracketTypes.CLOSE_BRACKET) {
			throw new Exception("Invalide bracked type : " + bracketTypes);
		}

		if (closeOpenBrackets.size() > 1) {
			for (int i = 0; i < closeOpenBrackets.size(); i++) {
				String currentCloseBracket = ((Integer) closeOpenBrackets.get(i)).toString();

				StringBuffer closeBracketsPositions = new StringBuffer();
				closeBracketsPositions.append(currentCloseBracket).append(" ");

				if (bracketTypes != BracketTypes.OPEN_BRACKET && bracketTypes != BracketTypes.CLOSE_BRACKET) {
					throw new Exception("Invalide bracked type : " + bracketTypes);
				}

			}
		}
	}

	/**
	 * Maps each of the six bracket characters to its partner in both directions; any other string
	 * raises an exception, and a null argument fails on equals.
	 */
	private static String getOppositeBracketSymbol(String bracket) throws Exception {
		String opositeBracket = null;
		if (bracket.equals("(")) {
			opositeBracket = ")";
		} else if (bracket.equals(")")) {
			opositeBracket = "(";
		} else if (bracket.equals("{")) {
			opositeBracket = "}";
		} else if (bracket.equals("}")) {
			opositeBracket = "{";
		} else if (bracket.equals("[")) {
			opositeBracket = "]";
		} else if (bracket.equals("]")) {
			opositeBracket = "[";
		} else {
			throw new Exception("Invalide bracket type. It is  " + bracket);
		}

		return opositeBracket;
	}

	/**
	 * True only for a string that is exactly one bracket character of any kind, so "{}" gives
	 * false; null is rejected with an exception.
	 */
	public static boolean isBracket(String text) throws Exception {

		if (text == null) {
			throw new Exception("The text is null!");
		}

		return text.equals("}") || text.equals(")") || text.equals("]") || text.equals("{") || text.equals("(")
				|| text.equals("[");
	}

	/**
	 * An opening symbol selects the forward search for its close partner, a closing symbol the
	 * backward search; the symbol must match the character at the index or the scan throws, and -1
	 * means the brackets are unbalanced on that side.
	 */
	public static int getOppositeBracketPosition(String text, int bracketPostion, String bracketSymbol)
			throws Exception {

		int bracketPosition = -1;

		if (bracketSymbol.equals("(")) {
			bracketPosition = getCloseRoundBracketPosition(text, bracketPostion);
		} else if (bracketSymbol.equals(")")) {
			bracketPosition = getOpenRoundBracketPosition(text, bracketPostion);
		} else if (bracketSymbol.equals("{")) {
			bracketPosition = getCloseCurlyBracketPosition(text, bracketPostion);
		} else if (bracketSymbol.equals("}")) {
			bracketPosition = getOpenCurlyBracketPosition(text, bracketPostion);
		} else if (bracketSymbol.equals("[")) {
			bracketPosition = getCloseSquareBracketPosition(text, bracketPostion);
		} else if (bracketSymbol.equals("]")) {
			bracketPosition = getOpenSquareBracketPosition(text, bracketPostion);
		} else {
			throw new Exception("Invalide bracket type. It is  " + bracketSymbol);
		}

		return bracketPosition;
	}

	/**
	 * Each block calls one wrapper on a sample text and prints the given, found and hand-computed
	 * expected positions; any exception is printed rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			String textCurly1 = "{{}{{}}{}}";
			String textCurly = "{}{{}}}}";
			int openCurlyBracketPostion = 1;
			int closeCurlyBracketPosition = getCloseCurlyBracketPosition(textCurly1, openCurlyBracketPostion);
			System.out.println("--- Find close curly Bracket ----------");
			System.out.println(textCurly1);
			System.out.println("Open bracket position is : " + openCurlyBracketPostion);
			System.out.println("Close bracket position is : " + closeCurlyBracketPosition);
			System.out.println("Expected result is: 2");

			int closeCurlyBracketPostion = 6;
			int openCurlyBracketPosition = getOpenCurlyBracketPosition(textCurly1, closeCurlyBracketPostion);
			System.out.println("--- Find open curly Bracket ----------");
			System.out.println(textCurly1);
			System.out.println("Close bracket position is : " + closeCurlyBracketPostion);
			System.out.println("Open bracket position is : " + openCurlyBracketPosition);
			System.out.println("Expected result is: 3");

			// From index 2, index 3 opens and 4 closes it, so 5 is the partner; from 13, index 12
			// is the first open met with only the start on the stack.
			String textRound = "(((())())()(()))";
			int openRoundBracketPostion = 2;
			int closeRoundBracketPosition = getCloseRoundBracketPosition(textRound, openRoundBracketPostion);
			System.out.println("--- Find close Round Bracket ----------");
			System.out.println(textRound);
			System.out.println("Open bracket position is : " + openRoundBracketPostion);
			System.out.println("Close bracket position is : " + closeRoundBracketPosition);
			System.out.println("Expected result is: 5");

			int closeRoundBracketPostion = 13;
			int openRoundBracketPosition = getOpenRoundBracketPosition(textRound, closeRoundBracketPostion);
			System.out.println("--- Find open Round Bracket ----------");
			System.out.println(textRound);
			System.out.println("Close bracket position is : " + closeRoundBracketPostion);
			System.out.println("Open bracket position is : " + openRoundBracketPosition);
			System.out.println("Expected result is: 12");

			// Index 8 is directly followed by its partner at 9, and the close at 3 pairs with the
			// open at 2.
			String textSquare = "[[[]][][[]]]";
			int openSquareBracketPostion = 8;
			int closeSquareBracketPosition = getCloseSquareBracketPosition(textSquare, openSquareBracketPostion);
			System.out.println("--- Find close Square Bracket ----------");
			System.out.println(textSquare);
			System.out.println("Open bracket position is : " + openSquareBracketPostion);
			System.out.println("Close bracket position is : " + closeSquareBracketPosition);
			System.out.println("Expected result is: 9");

			int closeSquareBracketPostion = 3;
			int openSquareBracketPosition = getOpenSquareBracketPosition(textSquare, closeSquareBracketPostion);
			System.out.println("--- Find open Square Bracket ----------");
			System.out.println(textSquare);
			System.out.println("Close bracket position is : " + closeSquareBracketPostion);
			System.out.println("Open bracket position is : " + openSquareBracketPosition);
			System.out.println("Expected result is: 2");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
