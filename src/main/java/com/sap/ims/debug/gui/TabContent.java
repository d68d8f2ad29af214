package com.sap.ims.debug.gui;

import com.sap.ims.debug.gui.find.FindDialog;
import com.sap.ims.debug.gui.gotoline.GoToLineDialog;
import com.sap.ims.debug.gui.hightlight.HightLightBrackets;
import com.sap.ims.debug.gui.hightlight.HightLightWords;
import com.sap.ims.debug.gui.hightlight.SourceEditorKit;
import com.sap.ims.debug.gui.hightlight.WholeLineHighlineghtPainter;
import com.sap.ims.debug.gui.linenumber.LineNumberArea;
import com.sap.ims.debug.gui.sourceparsers.BracketOperatios;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

/**
 * One source tab of the main window, or a read-only text panel (Info, Check, viewer): the source
 * pane with keyword colours, the line number gutter with the breakpoint marks, the break line
 * highlight, the matching bracket, find and go to line.
 */
public class TabContent extends JPanel {
	/**
	 * Tool option: whether the line the debuggee stopped at is highlighted.
	 */
	public static boolean MAKE_HIGHLIGHT = true;

	/**
	 * Its FontMetrics sizes both the gutter and the bracket mark, so changing the font changes all
	 * three.
	 */
	private static final Font SOURCE_FONT = new Font("Courier", Font.PLAIN, 12);

	private static final Color COLOR_BREAK_LINE = new Color(196, 225, 255);

	private static final Color COLOR_BRACKET = Color.GRAY;

	public JEditorPane source;

	public LineNumberArea lineNumbers;

	public int numberOfAllLines;

	LightDebugger main;

	int number;

	boolean sourceTab;

	String className;

	private FontMetrics fontMetrics;

	private WholeLineHighlineghtPainter breakLinePainter;

	private HightLightBrackets bracketPainter;

	private HightLightWords hightLightWords;

	/**
	 * number is the tab's index for breakpoint lookups. With sourceTab false, double clicks on the
	 * gutter set nothing.
	 */
	public TabContent(LightDebugger main, int number, boolean sourceTab) {
		super(new BorderLayout());
		this.main = main;
		this.number = number;
		this.sourceTab = sourceTab;

		source = new JEditorPane();
		source.setEditorKit(new SourceEditorKit());
		source.setFont(SOURCE_FONT);
		source.setEditable(true);
		fontMetrics = source.getFontMetrics(SOURCE_FONT);

		lineNumbers = new LineNumberArea(fontMetrics);
		breakLinePainter = new WholeLineHighlineghtPainter(source, COLOR_BREAK_LINE);
		bracketPainter = new HightLightBrackets(source, COLOR_BRACKET);

		// changedUpdate reports only attribute changes, which never change the line count.
		source.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateLineNumbers();
			}

			public void removeUpdate(DocumentEvent e) {
				updateLineNumbers();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		source.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				// the user moves the caret on the event thread; text set from elsewhere marks nothing
				if (SwingUtilities.isEventDispatchThread()) {
					hightLightBracket(e.getDot());
				}
			}
		});
		lineNumbers.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double click sets a breakpoint; single clicks do nothing.
				if (e.getClickCount() == 2) {
					addBreakpointAt(e.getY());
				}
			}
		});

		addKey(Constants.KEY_F, "find", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFindDialog();
			}
		});
		ActionListener goToLine = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showGoToLineDialog();
			}
		};
		// Both keys map to the one action name, so both open the same dialog.
		addKey(Constants.KEY_G, "gotoline", goToLine);
		addKey(Constants.KEY_L, "gotoline", goToLine);

		JScrollPane scroll = new JScrollPane(source);
		scroll.setRowHeaderView(lineNumbers);
		add(scroll, BorderLayout.CENTER);
		updateLineNumbers();
	}

	/**
	 * Bound with Ctrl and only while the source pane has focus. Reusing a name replaces its
	 * action.
	 */
	private void addKey(char key, String name, final ActionListener listener) {
		source.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, InputEvent.CTRL_MASK), name);
		source.getActionMap().put(name, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(e);
			}
		});
	}

	/**
	 * The whole file as text, with "\r\n" turned into "\n" so that offsets of getText() are
	 * offsets of the document.
	 */
	public static String readSourceFile(String path) {
		// A lone "\r" is left as it is.
		return new String(Utility.readFile(new File(path))).replaceAll("\r\n", "\n");
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setTabNumber(int number) {
		this.number = number;
	}

	/**
	 * The count is current at once; the gutter follows on the event thread, as the text is also
	 * set from other threads while the document is locked.
	 */
	private void updateLineNumbers() {
		// One root element per line. An empty document still has one, so the count is at least 1.
		numberOfAllLines = source.getDocument().getDefaultRootElement().getElementCount();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lineNumbers.setLineNumberInfo(numberOfAllLines, numberOfAllLines);
				lineNumbers.revalidate();
				lineNumbers.repaint();
			}
		});
	}

	/**
	 * Moves the caret to the 1-based line, centred, and with mk and MAKE_HIGHLIGHT highlights the
	 * whole line. A line outside the document highlights nothing.
	 */
	public void makeHighLight(int line, boolean mk) {
		// Removed first, so a line outside the document leaves no highlight at all.
		breakLinePainter.removeHighlight();
		Element root = source.getDocument().getDefaultRootElement();
		if (line < 1 || line > root.getElementCount()) {
			return;
		}
		int offset = root.getElement(line - 1).getStartOffset();
		source.setCaretPosition(offset);
		positionedOffsetInMiddleOfScreen(offset);
		if (mk && MAKE_HIGHLIGHT) {
			breakLinePainter.updateHighlight(line - 1);
		}
	}

	/**
	 * Scrolls so that the offset stands in the middle of the visible part.
	 */
	public void positionedOffsetInMiddleOfScreen(int offset) {
		try {
			Rectangle r = source.modelToView(offset);
			// Null while the pane has not been laid out yet.
			if (r == null) return;
			Rectangle visible = source.getVisibleRect();
			// For example, a visible height of 600 and a line height of 15 move y up by 292, which
			// puts the line in the middle. It is held at 0 near the top.
			r.y = Math.max(0, r.y - (visible.height - r.height) / 2);
			r.height = visible.height;
			r.x = 0;
			source.scrollRectToVisible(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initBreakPointLine() {
		breakLinePainter.removeHighlight();
	}

	public void showFindDialog() {
		final FindDialog dialog = new FindDialog(MainFrame.frame, LightDebugger.getFindCriteriaComboboxModel());
		dialog.getFindNext().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String word = dialog.getEnteredFindWord();
				// Null means no word was entered.
				if (word == null) return;
				LightDebugger.getFindCriteriaComboboxModel().addNewFindCriteria(word);
				// Created once per tab and reused with each new word.
				if (hightLightWords == null) {
					hightLightWords = new HightLightWords(TabContent.this, word);
				}
				hightLightWords.setCurrentSearchWord(word);
				hightLightWords.setMatchCase(dialog.isMatchCase());
				hightLightWords.setNavigateToCurrentWord(true);
				hightLightWords.run();
			}
		});
		dialog.showFindDialog();
	}

	public void showGoToLineDialog() {
		final GoToLineDialog dialog = new GoToLineDialog(MainFrame.frame, numberOfAllLines);
		dialog.getBtnOK().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int line = dialog.getEnteredLineNumber();
				// The initial value means no valid number was entered, so the dialog stays open.
				if (line == GoToLineDialog.ENTERED_LINE_NUMBER_INIT_VALUE) return;
				dialog.closeGoToLineDialog();
				// false: go to line moves the caret without the break line highlight.
				makeHighLight(line, false);
			}
		});
		dialog.showGoToLineDialog();
	}

	/**
	 * Marks the bracket matching the one at the caret, or just before it.
	 */
	private void hightLightBracket(int caret) {
		bracketPainter.removeHighlight();
		try {
			String text = source.getText();
			int position = caret;
			// For "a(b)", caret 1 checks '(' at 1, and caret 4 at the end falls back to ')' at 3.
			if (position >= text.length() || !BracketOperatios.isBracket(text.substring(position, position + 1))) {
				position = caret - 1;
			}
			if (position < 0 || position >= text.length()) return;
			String symbol = text.substring(position, position + 1);
			if (!BracketOperatios.isBracket(symbol)) return;
			int opposite = BracketOperatios.getOppositeBracketPosition(text, position, symbol);
			if (opposite == Constants.INIT_BRACKET_POSITION || opposite >= text.length()) return;
			// The width of one character, so the mark covers just the bracket.
			bracketPainter.updateHighlight(opposite, fontMetrics.stringWidth(text.substring(opposite, opposite + 1)));
		} catch (Exception e) {
			// unmatched bracket: nothing to mark
		}
	}

	/**
	 * A double click on the gutter of a source tab sets a line breakpoint where there is none.
	 */
	private void addBreakpointAt(int y) {
		// A panel without a class name takes no breakpoints.
		if (!sourceTab || className == null) return;
		try {
			int line = lineNumbers.getVisibleLineNumber(y);
			if (!main.checkBreakPoint(className, line)) return;
			// A line that already has a breakpoint keeps it; a double click never removes one.
			if (!main.isBreakPointExist(this, number, line)) {
				main.createLineBreakpoint(className, line);
				main.refreshBreakPoints();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
