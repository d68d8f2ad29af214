/*
 * Builds a modal Go to Line dialog that accepts a line number from 1 to a maximum given by the
 * caller. The text field drops typed characters other than digits, Backspace and Delete. Each key
 * release re-validates the whole text and updates enteredLineNumber, the error label and the OK
 * button together. OK has no listener here: callers attach one through getBtnOK and then read
 * getEnteredLineNumber.
 */
package com.sap.ims.debug.gui.gotoline;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.UIUtil;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GoToLineDialog {
	private final int MIN_LINE_NUMB_COUNT = 1;
	/**
	 * Sentinel meaning no valid line number is held; it is public so callers can compare against
	 * it.
	 */
	public static final int ENTERED_LINE_NUMBER_INIT_VALUE = -1;
	
	private int maxLineNumberCount;
	private int enteredLineNumber = ENTERED_LINE_NUMBER_INIT_VALUE;
	//for invalid input data
	private JLabel lblWrongInputMsg = new JLabel();
	private JFrame parent;
	private JButton btnOK = new JButton("OK");
	private JDialog goToLineDialog;
	
	public GoToLineDialog(JFrame parent, int maxLineNumberCount){
		this.parent = parent;
		this.maxLineNumberCount = maxLineNumberCount;
		this.initGoToLineDialog();		
	}
	
	public void showGoToLineDialog(){
		
		// OK starts disabled on each showing until a key release validates the field.
		this.btnOK.setEnabled(false);
		
		goToLineDialog.pack();
		
		goToLineDialog.setLocationRelativeTo(parent);
		
		goToLineDialog.show();
	}
	
	public void closeGoToLineDialog() {
		goToLineDialog.dispose();
	}
	
	private void initGoToLineDialog() {
		// Modal, so showing blocks until the dialog is disposed by Cancel, window close or
		// closeGoToLineDialog.
		goToLineDialog = new JDialog (parent, true);
		
				
		// With a maximum of 120 this reads "Enter line number (1 ... 120 )".
		JLabel lblTextGoToLine = new JLabel(new StringBuffer().append("Enter line number (").append(MIN_LINE_NUMB_COUNT).append(" ... ").append(maxLineNumberCount).append(" )").toString());
		final JTextField inLineNumber = new JTextField(50);
		inLineNumber.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Validates on release, because by then the text already includes the key's edit.
				checkLineNubmerInput(inLineNumber);
			}

			public void keyTyped(KeyEvent e) {
				 char c = e.getKeyChar();
		         // A consumed key event is not inserted into the field.
		         if ( ((c < '0' || c > '9') && c != KeyEvent.VK_BACK_SPACE && c != KeyEvent.VK_DELETE )){
		            e.consume();
		         }						
			}
			
		});
		
		JPanel pnlInputs = new JPanel();
		pnlInputs.setLayout(new GridLayout(3,1));
		pnlInputs.add(lblTextGoToLine);
			
		
		pnlInputs.add(inLineNumber);
		pnlInputs.add(lblWrongInputMsg);
			    
	    
		JButton btnCancel = new JButton();
	    btnCancel.setText("Cancel");
	    btnCancel.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
	    	  goToLineDialog.dispose();
	      }
	    });
	    
	    
	    JPanel pnlButtons = new JPanel();
	    pnlButtons.add(btnOK);
	    pnlButtons.add(btnCancel);
	   	 	    
	    goToLineDialog.setTitle("Go to Line");
		    
	    goToLineDialog.getContentPane().add(pnlInputs, BorderLayout.NORTH);
	    
	    goToLineDialog.getContentPane().add(pnlButtons,BorderLayout.SOUTH);
	    
	    goToLineDialog.getRootPane().setDefaultButton(btnOK);
	    
	    goToLineDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		goToLineDialog.addWindowListener(new DisposeWindowAdapter(goToLineDialog));
		
		UIUtil.closeDialogWithEscape(goToLineDialog);
	}
	
	private void checkLineNubmerInput(JTextField inLineNumber) {
		/*initialize enteredLineNumber*/
		enteredLineNumber = ENTERED_LINE_NUMBER_INIT_VALUE;
		
		String strLineNumber = inLineNumber.getText();
		
		try {
			if (strLineNumber == null){
				throw new Exception ("Line Number value is null");
			}
			
			// Empty input clears and hides the message rather than reporting an error.
			if (strLineNumber.length() <= 0 || strLineNumber.equals("") || strLineNumber.equals(" ")) {
				enteredLineNumber = ENTERED_LINE_NUMBER_INIT_VALUE;
				lblWrongInputMsg.setText("");
				lblWrongInputMsg.setVisible(false);
				btnOK.setEnabled(false);
			}
			else {
				int lineNumber = ENTERED_LINE_NUMBER_INIT_VALUE;
				try{
					// Digits beyond int range, such as 99999999999, make parseInt throw, and the
					// input is reported as "Not a number".
					lineNumber = Integer.parseInt(strLineNumber);
					// With a maximum of 120, "0" and "121" are out of range, while "45" is stored
					// and enables OK.
					if (lineNumber < MIN_LINE_NUMB_COUNT || lineNumber > maxLineNumberCount){
						lblWrongInputMsg.setText("Out of range");
						lblWrongInputMsg.setVisible(true);
						btnOK.setEnabled(false);
					}
					else{
						enteredLineNumber = lineNumber;
						lblWrongInputMsg.setText("");
						lblWrongInputMsg.setVisible(false);
						btnOK.setEnabled(true);
					}
				}catch (NumberFormatException nfe){
					lblWrongInputMsg.setText("Not a number");
					lblWrongInputMsg.setVisible(true);
					btnOK.setEnabled(false);
				}
					
			}
				
			} catch (Exception ex) {
				// Only null text from the field reaches this handler.
				ex.printStackTrace();
			}
	}

	/**
	 * @return the enteredLineNumber
	 */
	public int getEnteredLineNumber() {
		// Keeps the last validated value even after Cancel, so it does not by itself show whether
		// OK was pressed.
		return enteredLineNumber;
	}

	/**
	 * @return the btnOK
	 */
	public JButton getBtnOK() {
		return btnOK;
	}

}
