/*
 * Filters breakpoint hits by the session of the hitting thread. manageBreakpointEvent reads the
 * thread's session id through SapJvmProxy and suspends only on an exact match with the stored
 * filter; any other result forces a resume. The filter comes from setSessionId or from the modal
 * getInput dialog, which returns CANCEL, OK or WRONG_INPUT.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.SapJvmProxy;
import com.sun.jdi.event.LocatableEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SessionHandler extends BreakpointHandler {

	LightDebugger main;

	public SessionHandler(LightDebugger main) {
		this.main = main;
	}
	String sessionId = null;
	public void setSessionId(String sessionId) {
		// Wraps the id in double quotes, e.g. abc becomes "abc", whereas getInput stores the
		// trimmed text unquoted; equals compares whichever form was stored last.
		this.sessionId   = "\""+sessionId+"\"";
	}
	public String getSessionId() {
		return sessionId;
	}

	public int manageBreakpointEvent(final LocatableEvent e, boolean step) {
        final String currentSession = SapJvmProxy.getSapJvmProxy(main, e.thread()).getSessionId(e.thread());
		System.out.println("detected session \"" + currentSession + "\"");
		System.out.println("filter session \"" + sessionId + "\"");
		if (sessionId.equals(currentSession))
			return SUSPEND;
		return FORCE_RESUME;
	}

	public static final int CANCEL = 1;
	public static final int OK = 2;
	public static final int WRONG_INPUT = 3;

	public int getInput(String dialogPrefix) {
		final JTextField conditionField = new JTextField(6);
		conditionField.setText("");
		final String conditionLabel = "Enter session id :";
		final Object[] components = { conditionLabel, conditionField };
		final JOptionPane optionPane = new JOptionPane(components, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null);
		final JDialog dialog = optionPane.createDialog(MainFrame.frame, dialogPrefix + "session id :");

		dialog.show();
		dialog.dispose();
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new DisposeWindowAdapter(dialog));
		// A null value means the dialog was closed without pressing a button, and it counts as
		// cancel.
		final Object objValue = optionPane.getValue();
		if (objValue == null)
			return CANCEL;
		int value = ((Integer) objValue).intValue();
		if (value != JOptionPane.OK_OPTION){
			return CANCEL;
		}
		// The trimmed text replaces the filter even when empty, so a WRONG_INPUT result still
		// overwrites the old id.
		sessionId = conditionField.getText().trim();
		if (sessionId.length() == 0){
			return WRONG_INPUT;
		}
		return OK;
	}

}
