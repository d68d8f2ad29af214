/*
 * Shows a text with a line-number column in which listed lines are marked, and lists those lines
 * in a summary inside an option-pane dialog. The constructor only stores the title, the text and
 * the list. createDialog builds and shows everything, and calls updateLineNumbers before the text
 * area goes into its scroll pane. The list holds 1-based line numbers as Integers, since both the
 * summary loop and the highlight loop cast each entry.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.gui.hightlight.WholeLineHighlineghtPainter;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class TextCheckResultDialog extends JDialog {
	static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final String LINE_NUMBER_WHITE_SPACE = "  ";

	private JPanel panel = new JPanel();

	private JTextPane lineNumbers = new JTextPane();

	private JTextArea source = new JTextArea();

	/**
	 * 1-based numbers of the lines to mark, as Integers.
	 */
	private List highlitedLines = new ArrayList();

	private String sourceContent = "";

	private String dialogTitle;

	public TextCheckResultDialog(String dialogTitle, String theSourceContent, List theHighlitedLines) {
		super();
		sourceContent = theSourceContent;
		highlitedLines = theHighlitedLines;
		this.dialogTitle = dialogTitle;
	}

	public void createDialog(MainFrame rootFrame) {

		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.GRAY));

		lineNumbers.setEditable(false);
		lineNumbers.setBackground(Color.LIGHT_GRAY);

		source.setLineWrap(false);
		source.setEditable(false);
		source.setText(sourceContent);

		// May append empty lines so that every listed line exists before the highlights are
		// placed.
		updateLineNumbers();

		JScrollPane scrollPaneSource = new JScrollPane(source);
		// As the row header, the number pane scrolls vertically with the text.
		scrollPaneSource.setRowHeaderView(lineNumbers);
		scrollPaneSource.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// Vertical scrolling repaints both panes later on the event thread.
		scrollPaneSource.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (e.getAdjustable().getOrientation() == Adjustable.VERTICAL) {
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateSourcePane();
							updateLineNumberPane();
						}
					});
				}
			}
		});
		// Horizontal scrolling repaints only the text, because the row header does not move
		// sideways.
		scrollPaneSource.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (e.getAdjustable().getOrientation() == Adjustable.HORIZONTAL) {
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateSourcePane();
						}
					});
				}
			}
		});

		Dimension dimension = LightDebugger.getFrameDimensionH1();
		panel.setMinimumSize(dimension);
		panel.setPreferredSize(dimension);

		panel.add(scrollPaneSource, BorderLayout.CENTER);
		final StringBuffer linesNumbers = new StringBuffer();
		int count = 0;
		// At most 10 numbers are listed in full. From the 11th difference on, only "..." is
		// written once, but the total still counts every entry. With 12 lines, for example, the
		// text is "1; ... 10; ... Totally 12 differences".
		final int maxCount = 10;
		boolean tooManyDifferences = false;
		Iterator iNotOkLines = highlitedLines.iterator();
		while (iNotOkLines.hasNext()) {
			count++;
			Integer currentLineNumber = (Integer) iNotOkLines.next();
			if (count <= maxCount) {
				linesNumbers.append(currentLineNumber.intValue());
				linesNumbers.append("; ");
				continue;
			}
			if (!tooManyDifferences) {
				linesNumbers.append("...");
				tooManyDifferences = true;
			}

		}

		linesNumbers.append(new StringBuffer().append(" Totally ").append(count).append(" differences").toString());

		// The option pane stacks its three objects from top to bottom: caption, text panel,
		// summary line.
		Object[] array = { "Lines that should have executable code are marked with color:", panel, new StringBuffer().append("Missing code at lines: ").append(linesNumbers.toString()).toString() };
		JOptionPane optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
		JDialog dialog = optionPane.createDialog(MainFrame.frame, dialogTitle);
		dialog.setContentPane(optionPane);
		dialog.setResizable(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new DisposeWindowAdapter(dialog));
		dialog.pack();
		// The caret is reset just before showing, so the view opens at the first line.
		source.setCaretPosition(0);
		dialog.setVisible(true);

	}

	/**
	 * Pads the text to the highest listed line, writes one number per line into lineNumbers, then
	 * highlights each listed line. With a three-line text and 5 as the highest number, two
	 * newlines are appended, giving five lines numbered 1 to 5.
	 */
	private void updateLineNumbers() {
		int biggestHighlightedLine = 0;
		for (int i = 0; i < highlitedLines.size(); i++) {
			if ((Integer) highlitedLines.get(i) > biggestHighlightedLine) {
				biggestHighlightedLine = (Integer) highlitedLines.get(i);
			}
		}
		int lastRowNumber = source.getDocument().getDefaultRootElement().getElementCount();
		int missingLines = biggestHighlightedLine - lastRowNumber;
		for (int i = 0; i < missingLines; i++) {
			source.append("\n");
		}
		lastRowNumber = source.getDocument().getDefaultRootElement().getElementCount();
		int lastRowNumberLenght = Integer.toString(lastRowNumber).length();

		for (int i = 1; i < lastRowNumber + 1; i++) {

			StringBuffer strCurrRowNubmer = new StringBuffer(Integer.toString(i));
			int currentRowLenght = Integer.toString(i).length();
			int numberOfSpaces = lastRowNumberLenght - currentRowLenght;
			for (int j = numberOfSpaces; j > 0; j--) {
				strCurrRowNubmer.insert(0, LINE_NUMBER_WHITE_SPACE);
			}

			StyledDocument lineNumberDocument = (StyledDocument) lineNumbers.getDocument();
			Style highlitedStyle = lineNumberDocument.addStyle("HighlitedLine", null);
			StyleConstants.setBackground(highlitedStyle, Color.LIGHT_GRAY);
			try {
				lineNumberDocument.insertString(lineNumberDocument.getLength(), new StringBuffer().append(strCurrRowNubmer).append(LINE_SEPARATOR).toString(), highlitedStyle);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		WholeLineHighlineghtPainter highlightSource = new WholeLineHighlineghtPainter(source, source.getSelectionColor());
		for (int i = 0; i < highlitedLines.size(); i++) {
			int line = (Integer) highlitedLines.get(i);
			// Numbers are 1-based, so element line - 1 is taken. The padding above makes the
			// element exist for every number up to the highest.
			Element lineElement = source.getDocument().getDefaultRootElement().getElement(line - 1);
			int start = lineElement.getStartOffset();
			highlightSource.addHighlight(start);
		}
		lineNumbers.updateUI();

	}

	private void updateSourcePane() {
		source.revalidate();
		source.repaint();
	}

	private void updateLineNumberPane() {
		lineNumbers.revalidate();
		lineNumbers.updateUI();

	}

}
