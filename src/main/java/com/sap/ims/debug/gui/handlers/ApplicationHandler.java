/*
 * Filters breakpoint hits by the application the hitting thread belongs to. manageBreakpointEvent
 * asks SapJvmProxy for the thread's application name and suspends only on an exact match with the
 * stored filter; any other result forces a resume. The filter comes from setApplicationName or
 * from the modal getInput dialog, which returns CANCEL, OK or WRONG_INPUT.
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

public class ApplicationHandler extends BreakpointHandler {

	LightDebugger main;

	public ApplicationHandler(LightDebugger main) {
		this.main = main;
	}
	String applicationName = null;
	public void setApplicationName(String applicationName) {
		// The stored value is wrapped in double quotes, e.g. MyApp becomes "MyApp", while getInput
		// stores the trimmed text without quotes; the equals check compares whichever form was
		// stored last.
		this.applicationName  = "\""+applicationName+"\"";
	}
	public String getApplicationName() {
		return applicationName;
	}

	public int manageBreakpointEvent(final LocatableEvent e, boolean step) {
		final String currentApp = SapJvmProxy.getSapJvmProxy(main, e.thread()).getApplicationName(e.thread());
		System.out.println("detected app \"" + currentApp + "\"");
		System.out.println("filter app \"" + applicationName + "\"");
		// Any other name, including a null from the proxy, gives FORCE_RESUME.
		if (applicationName.equals(currentApp))
			return SUSPEND;
		return FORCE_RESUME;
	}

	public static final int CANCEL = 1;
	public static final int OK = 2;
	public static final int WRONG_INPUT = 3;

	public int getInput(String dialogPrefix) {
		final JTextField conditionField = new JTextField(6);
		conditionField.setText("");
		final String conditionLabel = "Enter application name :";
		final Object[] components = { conditionLabel, conditionField };
		final JOptionPane optionPane = new JOptionPane(components, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null);
		final JDialog dialog = optionPane.createDialog(MainFrame.frame, dialogPrefix + "application :");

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
		// The trimmed text replaces the filter even when it is empty, so a WRONG_INPUT result
		// still overwrites the previous name.
		applicationName = conditionField.getText().trim();
		if (applicationName.length() == 0){
			return WRONG_INPUT;
		}
		return OK;
	}

}
