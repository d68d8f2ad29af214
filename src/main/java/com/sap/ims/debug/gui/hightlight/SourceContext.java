package com.sap.ims.debug.gui.hightlight;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Custom ViewFactory that colors certain keywords
 * 
 * Note: In order to keep the code simpler the color ranges are considered to be continuous so the separators between
 * them are not taken into account.
 */
class SourceContext implements ViewFactory {
    private final static Color COLOR_KEY_WORD = new Color(127, 0, 85);

    private final static Color COLOR_SINGLE_LINE_COMMENT = new Color(63, 127, 95);

    private final static Font FONT_KEY_WORD = new Font("Courier", Font.BOLD, 12);

    public static final Font FONT_REGULAR_CODE = new Font("Courier", Font.PLAIN, 12);

    public View create(Element elem) {
        return new SourceView(this, elem);
    }

    /**
     * Custom view that colors certain regions.
     */
    static class SourceView extends PlainView {

        private final SourceContext sourceContext;

        SourceView(SourceContext sourceContext, Element elem) {
            super(elem);
            this.sourceContext = sourceContext;
        }

        /**
         * 
         * @param code
         * @return the keyword color for a keyword code, black otherwise
         */
        public Color getForeground(int code) {
            // binarySearch returns a negative value for a word that is not found, so only indexes
            // inside keyWords get the keyword color.
            if (code >= 0 && code < SourceEditorKit.keyWords.length) {
                return COLOR_KEY_WORD;
            } else {
                return Color.BLACK;
            }
        }

        /**
         * 
         * @param token
         * @return the token type
         */
        public int getTokenCode(String token) {
            // binarySearch needs keyWords sorted in natural String order; an unsorted array makes
            // keywords go uncolored.
            return Arrays.binarySearch(SourceEditorKit.keyWords, token);
        }

        /**
         * 
         * @param offset
         * @return the offset for the beginning of the lines defined by the offset parameter
         */
        public int getLineStartOffset(int offset) {
            Element elem = getDocument().getDefaultRootElement();
            int lineNum = elem.getElementIndex(offset);
            Element line = elem.getElement(lineNum);
            return line.getStartOffset();
        }

        /**
         * 
         * @param position
         * @return the first offset in the same Word with the position parameter
         */
        private int getWordStartOffset(int position) {
            // Offset 0 has no preceding character to inspect.
            if (position == 0) {
                return 0;
            }

            String temp = "";
            Document doc = getDocument();
            int lineStart = getLineStartOffset(position);
            int wordStart = position - 1;

            try {
                // Scans back from position - 1 to the nearest space or tab, never before the line
                // start, e.g. "int foo" with position 7 gives 4.
                while (wordStart >= lineStart) {
                    temp = doc.getText(wordStart, 1);

                    if (temp.equals(" ") || temp.equals("\t")) {
                        break;
                    }

                    wordStart--;
                }
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }

            // One past the space found, or lineStart when the scan reached the line start.
            return (wordStart + 1);
        }

        /**
         * 
         * @param position
         * @return the last offset in the same word with the position parameter
         */
        private int getEndOffset(int position) {
            Document doc = getDocument();
            int wordEnd = position;

            try {

                // Leading spaces and tabs are skipped first, so the returned range covers the
                // whitespace before a word as well as the word itself.
                while (doc.getText(wordEnd, 1).equals(" ") || doc.getText(wordEnd, 1).equals("\t")) {
                    ++wordEnd;
                }

                String temp = "";

                // Stops at a space, tab or newline; past the document end getText throws, and the
                // offset reached so far is returned.
                while (true) {
                    temp = doc.getText(wordEnd, 1);
                    if (temp.equals(" ") || temp.equals("\t") || temp.equals("\n"))
                        break;
                    wordEnd++;
                }
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }

            return wordEnd;
        }

        /**
         * Draws p0..p1 in runs: consecutive words of one color, with the whitespace before each
         * word, are drawn together from mark, and a run is drawn when the color changes.
         */
        protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1) throws BadLocationException {
            Document doc = getDocument();

            int currentWordEndOffset;
            Color currentColor;
            Color lastColor = null;
            int mark = p0;
            // Each pass moves p0 to a word end beyond it, or to p1, so the loop always ends.
            while (p0 < p1) {
                // START: get the word at position p0
                // currentWordEndOffset will hold the end position of the word at p0

                // take the end offset of the selected word
                currentWordEndOffset = getEndOffset(p0);

                // do not go past the end of the range
                currentWordEndOffset = Math.min(currentWordEndOffset, p1);

                // if it is out of the selection
                currentWordEndOffset = (currentWordEndOffset <= p0) ? p1 : currentWordEndOffset;

                // the offset for selected word start
                int currentWordStartOffset = getWordStartOffset(currentWordEndOffset);

                // take the word
                String currentWord = doc.getText(currentWordStartOffset, currentWordEndOffset
                        - currentWordStartOffset);
                // FINISH: get the word at position p0

                // if it is comment
                if (currentWord.startsWith("//")) {
                    // color the last word
                    x = drawColoredText(g, x, y, p0, doc, lastColor, mark);
                    // Only a word that starts with // opens a comment, so a word such as a//b is
                    // colored as an ordinary word.
                    mark = p0;
                    // the rest of the line is drawn as comment
                    lastColor = COLOR_SINGLE_LINE_COMMENT;

                    // Stops scanning; the final draw below paints everything from mark to p1 in
                    // the comment color.
                    break;
                }
                // if it is not a comment
                else {
                    // take the word's color
                    currentColor = getForeground(getTokenCode(currentWord));
                    // if it s not the first word with this color
                    if ((currentColor != lastColor) && (lastColor != null)) {
                        // color the words with last color
                        x = drawColoredText(g, x, y, p0, doc, lastColor, mark);
                        mark = p0;
                    }
                }
                // set new last color
                lastColor = currentColor;
                // move to the end of the word
                p0 = currentWordEndOffset;
            }

            // paint the rest of the line
            x = drawColoredText(g, x, y, p1, doc, lastColor, mark);

            return x;
        }

        /**
         * 
         * @param g
         * @param x
         * @param y
         * @param endOffset
         * @param doc
         * @param last
         * @param mark
         * @return return the x in the end of the line
         * @throws BadLocationException
         */
        private int drawColoredText(Graphics g, int x, int y, int endOffset, Document doc, Color last, int mark)
                throws BadLocationException {
            // set the text color to the last region color
            g.setColor(last);
            // lastColor stays null only when the range held no word; keyword runs get the bold
            // font and all others the plain one.
            if ((last != null) && last.equals(SourceContext.COLOR_KEY_WORD)) {
                g.setFont(SourceContext.FONT_KEY_WORD);
            } else {
                g.setFont(SourceContext.FONT_REGULAR_CODE);
            }
            // reuse the view's line buffer
            Segment text = getLineBuffer();
            // copy the text from mark to endOffset into it
            doc.getText(mark, endOffset - mark, text);
            // print the text
            x = Utilities.drawTabbedText(text, x, y, g, this, mark);

            // The returned x is where the next run starts, so runs must be drawn in document
            // order.
            return x;
        }
    }
}
