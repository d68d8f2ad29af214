package com.sap.ims.debug.gui.hightlight;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.ViewFactory;

/**
 * Editor kit of the source panes: its views colour the Java keywords and the comments.
 */
public class SourceEditorKit extends DefaultEditorKit {
	/**
	 * Sorted, as SourceContext looks the words up with a binary search.
	 */
	static String[] keyWords = { "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char",
			"class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "false", "final",
			"finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface",
			"long", "native", "new", "null", "package", "private", "protected", "public", "return", "short",
			"static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient",
			"true", "try", "void", "volatile", "while" };

	/**
	 * Each call returns a new SourceContext. A keyword added to keyWords must go in its sorted
	 * place, or the binary search misses it.
	 */
	public ViewFactory getViewFactory() {
		return new SourceContext();
	}
}
