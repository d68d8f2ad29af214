package com.sap.ims.debug.gui.hightlight;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Create a graphical element with a height the same as the rectangle in which a character from the source code is shown
 * and with a width the same as the width of all the source code listings.
 * 
 * Used for marking the breakpoint line.
 */
public class WholeLineHighlineghtPainter extends DefaultHighlighter.DefaultHighlightPainter {

	private JTextComponent sourceComponent;

	private Element rootSource;

	private Highlighter highlighter;

	private Object lastHighlight;

	public WholeLineHighlineghtPainter(JTextComponent component, Color color) {
		super(color);

		this.sourceComponent = component;

		this.rootSource = sourceComponent.getDocument()
				.getDefaultRootElement();

		this.highlighter = sourceComponent.getHighlighter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.text.DefaultHighlighter$DefaultHighlightPainter#paintLayer(java.awt.Graphics,
	 *      int, int, java.awt.Shape, javax.swing.text.JTextComponent,
	 *      javax.swing.text.View)
	 */
	public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds,
			JTextComponent c, View view) {

		try {
			Rectangle paintRectangle = c.modelToView(offs0);

			// Starts at the left edge and spans the whole component width; only y and height come
			// from the character's rectangle.
			paintRectangle.x = 0;

			paintRectangle.width = c.getSize().width;

			g.setColor(getColor());
			g.fillRect(paintRectangle.x, paintRectangle.y,	paintRectangle.width, paintRectangle.height);
			
			return paintRectangle;
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void updateHighlight(int line) {

		// Only one line is highlighted at a time.
		removeHighlight();

		// line is a zero-based index into the lines of the root element.
		Element lineElement = rootSource.getElement(line);

		int start = lineElement.getStartOffset();

		// Anchored on the line's first character; paintLayer widens it to the full line.
		addHighlight(start);
	}

	public void removeHighlight() {
		if (lastHighlight != null)
			highlighter.removeHighlight(lastHighlight);
	}

	public void addHighlight(int offset) {

		try {

			// Covers one character; a bad offset leaves lastHighlight as it was.
			lastHighlight = highlighter.addHighlight(offset, offset + 1, this);
			// the highlighter repaints that character only; paintLayer paints the whole line
			sourceComponent.repaint();

		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
	}

}
