/*
 * Filters breakpoint hits by user. manageBreakpointEvent reads the user name from the hitting
 * thread through VariableTree.readUserName and suspends only on an exact match with the stored
 * filter; any other result forces a resume. The filter comes from setUserName or from the modal
 * getInput dialog, which returns CANCEL, OK or WRONG_INPUT.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.VariableTree;
import com.sun.jdi.event.LocatableEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class UserHandler extends BreakpointHandler {

	LightDebugger main;

	public UserHandler(LightDebugger main) {
		this.main = main;
	}

	String userName = null;

	public void setUserName(String userName) {
		// Wraps the name in double quotes, e.g. admin becomes "admin", whereas getInput stores the
		// trimmed text unquoted; equals compares whichever form was stored last.
		this.userName  = "\""+userName+"\"";
	}

	public String getUserName() {
		return userName;
	}

	public int manageBreakpointEvent(final LocatableEvent e, boolean step) {

		final String currentUser = VariableTree.readUserName(main, e.thread());
		System.out.println("detected user \"" + currentUser + "\"");
		System.out.println("filter user \"" + userName + "\"");
		if (userName.equals(currentUser))
			return SUSPEND;
		return FORCE_RESUME;
	}

	public static final int CANCEL = 1;
	public static final int OK = 2;
	public static final int WRONG_INPUT = 3;

	public int getInput(String dialogPrefix) {
		final JTextField conditionField = new JTextField(6);
		conditionField.setText("");
		final String conditionLabel = "Enter userName :";
		final Object[] components = { conditionLabel, conditionField };
		final JOptionPane optionPane = new JOptionPane(components, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null);
		final JDialog dialog = optionPane.createDialog(MainFrame.frame, dialogPrefix + "user :");

		dialog.show();
		dialog.dispose();
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new DisposeWindowAdapter(dialog));
		final Object objValue = optionPane.getValue();
		if (objValue == null)
			return CANCEL;
		int value = ((Integer) objValue).intValue();
		if (value != JOptionPane.OK_OPTION){
			return CANCEL;
		}
		// The trimmed text replaces the filter even when empty, so a WRONG_INPUT result still
		// overwrites the previous name.
		userName = conditionField.getText().trim();
		if (userName.length() == 0){
			return WRONG_INPUT;
		}
		return OK;
	}

}
