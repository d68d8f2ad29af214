/*
 * Outlines a single bracket character in a text component with a rectangle of a given width,
 * replacing the previous outline on each update. updateHighlight removes the old highlight, stores
 * the width and registers a one-character highlight with this painter. The component's highlighter
 * then calls paintLayer, which draws the box at that character's position.
 */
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
 * Draws a rectangle around a bracket in the source code.
 */
public class HightLightBrackets extends DefaultHighlighter.DefaultHighlightPainter {

    private JTextComponent sourceComponent;

    private Element rootSource;

    private Highlighter highlighter;

    private Object lastHighlight;

    /**
     * Pixel width of the drawn box. It must be set before the highlight is added, because
     * paintLayer reads it.
     */
    private int bracketWidth;

    public HightLightBrackets(JTextComponent component, Color color) {
        super(color);
        
        this.sourceComponent = component;

        this.rootSource = sourceComponent.getDocument().getDefaultRootElement();

        this.highlighter = sourceComponent.getHighlighter();

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.DefaultHighlighter$DefaultHighlightPainter#paintLayer(java.awt.Graphics,
     *      int, int, java.awt.Shape, javax.swing.text.JTextComponent,
     *      javax.swing.text.View)
     */
    @Override
    public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {

        try {
            // Only offs0 is used: the rectangle takes the character's position and line height,
            // and its width is replaced by bracketWidth. For example, a width of 7 draws a 7-pixel
            // box whatever offs1 is.
            Rectangle paintRectangle = c.modelToView(offs0);

            paintRectangle.width = bracketWidth;

            g.setColor(getColor());
            g.drawRect(paintRectangle.x, paintRectangle.y, paintRectangle.width, paintRectangle.height);

            return paintRectangle;

        } catch (BadLocationException e) {
            e.printStackTrace();
        }

        // Reached only when offs0 is not a valid document position.
        return null;
    }

    public void updateHighlight(int startPost,int bracketWidth) {
        
        // Removing first keeps the previous bracket's box from staying on screen next to the new
        // one.
        removeHighlight();
        
        this.bracketWidth = bracketWidth;
        
        addHighlight(startPost);
    }

    public void removeHighlight() {
        if (lastHighlight != null)
            highlighter.removeHighlight(lastHighlight);
    }

    private void addHighlight(int offset) {
        
        try {
            // An invalid offset is silently ignored, so no new outline appears.
            lastHighlight = highlighter.addHighlight(offset, offset + 1, this);
            
        } catch (BadLocationException ble) { 
        }
        
    }

}
