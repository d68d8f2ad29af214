/*
 * Non-modal Find dialog built around an editable combo box backed by a shared search-history
 * model, a match-case checkbox and Find Next and Cancel buttons. Each key release in the combo
 * editor runs checkFindWord, which stores the typed text and enables Find Next only when that text
 * is not blank. Choosing an item or pressing Enter in the combo also stores the word. No listener
 * is attached to Find Next here: callers get the button from getFindNext, then read
 * getEnteredFindWord and isMatchCase when it fires.
 */
package com.sap.ims.debug.gui.find;

import com.sap.ims.debug.gui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

public class FindDialog extends JDialog {
	
	private JButton btnFindNext = new JButton("Find Next");
	/**
	 * The last accepted search text; it keeps its old value when the input becomes blank, because
	 * checkFindWord does not clear it.
	 */
	private String enteredFindWord;
	private Checkbox cbIsMatchCase = new Checkbox("Match case");
	private JComboBox cbFindWord;
	private FindCriteriaComboboxModel findComboboxModel;
	/**
	 * The popup shows this many history rows before it scrolls.
	 */
	private final int FINDED_WORDS_MAX_ROW_COUNT = 5;
	/**
	 * the width of comboBox in not popup mode
	 */
	private int finded_word_width;
	
	
	public FindDialog(JFrame parent, FindCriteriaComboboxModel findComboboxModel) {
		
		// Non-modal, so showFindDialog returns at once and the parent window stays usable while
		// searching.
		super(parent, false);
		
		this.findComboboxModel = findComboboxModel;

		this.initFindDialog();
	}
	
	public void showFindDialog(){
		
		// Disabled first so that a blank or null editor, for which checkFindWord throws and the
		// exception is swallowed, leaves it off.
		this.btnFindNext.setEnabled(false);
		// a word already in the box, such as the last one searched, enables Find Next at once
		try {
			checkFindWord(cbFindWord);
		} catch (Exception e) {
		}
		
		this.pack();
		
		this.setLocationRelativeTo(this.getOwner());
		
		this.show();
	}
	
	public void closefindDialog() {
		this.dispose();
	}
	
	private void initFindDialog () {

	    
		JLabel lblTextFindWhat = new JLabel("Find what");
			
		/*creating comboBox*/
		cbFindWord = new JComboBox(findComboboxModel);
		
	    cbFindWord.setEditable(true);
	    
	    // Pins the preferred size measured from the items present now, so the field does not widen
	    // when longer words are added later; the same width is reused for the popup.
	    int cbHeight = (int) cbFindWord.getPreferredSize().getHeight();
		finded_word_width = cbFindWord.getPreferredSize().width;
		cbFindWord.setPreferredSize(new Dimension(finded_word_width, cbHeight) );
		cbFindWord.setMaximumRowCount(FINDED_WORDS_MAX_ROW_COUNT);
		
		// Index 0 is the newest entry in the history model; selecting its editor text lets typing
		// replace it.
		if (findComboboxModel.getSize() > 0) {
			cbFindWord.setSelectedIndex(0);
			cbFindWord.getEditor().selectAll();
		}
		
		// Listens on the editor component because typing changes only the editor text, not the
		// model.
		cbFindWord.getEditor().getEditorComponent().addKeyListener(new FindCriteriaComboboxDefaultButtonListener());
		
		// A second listener instance handles the combo's actions, such as picking a list item.
		cbFindWord.addActionListener(new FindCriteriaComboboxDefaultButtonListener());
		
		setPopupMenuDimentions();
				
	
	JPanel pnlInputs = new JPanel();
	
	pnlInputs.setLayout(new FlowLayout());
	pnlInputs.add(lblTextFindWhat);
	pnlInputs.add(cbFindWord);
		
	JPanel pnlCheckBoxes = new JPanel(new BorderLayout());
	pnlCheckBoxes.add(cbIsMatchCase, BorderLayout.NORTH);
			
	JPanel pnlWest = new JPanel(new BorderLayout());
	pnlWest.add(pnlInputs, BorderLayout.NORTH);
	pnlWest.add(pnlCheckBoxes, BorderLayout.SOUTH);
	
	JButton btnCancel = new JButton();
    btnCancel.setText("Cancel");
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
    	  FindDialog.this.dispose();
      }
    });

    JPanel pnlButtons = new JPanel();
    pnlButtons.setLayout(new BorderLayout());
    pnlButtons.add(btnFindNext, BorderLayout.NORTH);
    pnlButtons.add(btnCancel, BorderLayout.CENTER);

	
    setTitle("Find");
    
    
    getContentPane().add(pnlWest, BorderLayout.WEST);
    
    getContentPane().add(pnlButtons,BorderLayout.EAST);
    
  	// Enter triggers Find Next only while it is enabled.
  	getRootPane().setDefaultButton(btnFindNext);
  	
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

  
	
	UIUtil.closeDialogWithEscape(this);
	
	}
	
	/**
	 * Only when the combo holds exactly one item, the popup's scroll pane gets its preferred and
	 * maximum size set to finded_word_width by the list's viewport height. The instanceof checks
	 * skip the resizing when the UI's first accessible child is not a ComboPopup and a Container
	 * whose first component is a JScrollPane.
	 */
	private void setPopupMenuDimentions() {
	
		cbFindWord.addPopupMenuListener(new PopupMenuListener() {
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
		       JComboBox cb = (JComboBox) pme.getSource();
		       if (cb.getItemCount() == 1) {
		        Object popup = cb.getUI().getAccessibleChild(cb, 0);
		        
		        Dimension d = null;
		       if (popup instanceof ComboPopup) {
		           d = ((ComboPopup)popup).getList().getPreferredScrollableViewportSize();
		           /*to set poput dimentions equal to the combobox width*/
		           d.width = finded_word_width;
		       }

		       if (d != null) {
		       if (popup instanceof Container) { 
		    	   Component scrollPane =((Container)popup).getComponent(0);
		    	   if (scrollPane instanceof JScrollPane) {
		               ((JComponent)scrollPane).setPreferredSize(d);
		               ((JComponent)scrollPane).setMaximumSize(d);
		           }
		       }
		       }
		       }

		       
		       
			}
			
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
		});
		  
		
	}
	
	private void checkFindWord(JComboBox cbFindWord) throws Exception {
		// Reads the editor's current text rather than the selected item, since typed text is not
		// in the model until an action commits it.
		String strFindWord = (String) cbFindWord.getEditor().getItem();
		if (strFindWord == null) {
			throw new Exception (" strFindWord is null");
		}
		
		checkFindWord(strFindWord);
	}
		
	private void checkFindWord(String strFindWord) throws Exception {
		if (strFindWord == null) {
			throw new Exception (" strFindWord is null");
		}
		
		// Only the exact strings "" and " " count as blank; for example, two spaces enable Find
		// Next and become the entered word.
		if ("".equals(strFindWord) || " ".equals(strFindWord)) {
			btnFindNext.setEnabled(false);
		}
		else {
			enteredFindWord = strFindWord;
			btnFindNext.setEnabled(true);
		}
	}

	public JButton getFindNext() {
		return btnFindNext;
	}

	public String getEnteredFindWord() {
		return enteredFindWord;
	}

	public boolean isMatchCase() {
		return cbIsMatchCase.getState();
	}
	
	
	/**
	 * Replaces the history model and preselects its newest entry; enteredFindWord is not updated
	 * until the next key release or combo action.
	 */
	public void setFindComboboxModel(FindCriteriaComboboxModel findComboboxModel) {
		this.findComboboxModel = findComboboxModel;
		cbFindWord.setModel(findComboboxModel);
		if (findComboboxModel.getSize() > 0) {
			cbFindWord.setSelectedIndex(0);
		}
	}
	
	public class FindCriteriaComboboxDefaultButtonListener implements KeyListener, ActionListener {
		
		public FindCriteriaComboboxDefaultButtonListener() {
		}

		public void actionPerformed(ActionEvent e) {
			JComboBox cb = (JComboBox) e.getSource();
			// In an editable combo, the selected item can be the text typed into the editor, not
			// only a list entry.
			enteredFindWord = (String) cb.getSelectedItem();
		}
		
		public void keyReleased(KeyEvent e) {
			try {
				checkFindWord(cbFindWord);
			} catch (Exception e1) {
				// Reached when the editor holds no item.
				e1.printStackTrace();
			}
		}
		public void keyTyped(KeyEvent e) {
			
		}
		// Enter reaches Find Next once, through the combo box's enter action and the root pane's
		// default button.
		public void keyPressed(KeyEvent e) {
		}
		
		
	}

}
