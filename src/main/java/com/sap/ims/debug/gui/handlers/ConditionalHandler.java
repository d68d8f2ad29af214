/*
 * Evaluates a user expression in the context of the thread that hit a breakpoint, in one of two
 * modes fixed at construction. In filter mode the breakpoint suspends only when the value prints
 * as "true". In dump mode the value is printed up to maxEvents times and the thread always
 * resumes. getInput collects the expression and the event limit through a modal dialog and keeps
 * the typed expression in inputCondition; setCondition must be called for it to become the
 * evaluated condition.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.event.LocatableEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ConditionalHandler extends BreakpointHandler {

	LightDebugger main;

	public ConditionalHandler(LightDebugger main, boolean dump) {
		this.main = main;
		this.dump = dump;
	}

	String condition = null;

	int maxEvents;
	boolean dump;
	/**
	 * Counts printed values; nothing shown resets it, so the limit applies over the handler's
	 * lifetime.
	 */
	int id = 0;

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int manageBreakpointEvent(LocatableEvent e, boolean step) {

		final Object resultObject = Utility.evaluate(condition, e.thread(), main); 
		if (!dump) {

			// in case we are checking for the right condition
			if ("true".equals(resultObject.toString())) {
				// Only the exact string "true" suspends; "TRUE", "false" or any non-boolean value
				// force-resumes the thread.
				return SUSPEND;
			} else {
				System.out.println("userName not met : \"" + condition + "\"");
				return FORCE_RESUME;
			}
		} else {
			// in case we are just dumping the expression value
			if (id < maxEvents) {
				id++;
				System.out.println("expression : \"" + condition + "\" = " + resultObject);
				return RESUME;
			} else {
				System.out.println("condition \"" + condition + "\" max events count reached : " + maxEvents);
				return RESUME;
			}
		}
	}

	public static final int CANCEL = 1;
	public static final int OK = 2;
	public static final int WRONG_INPUT = 3;
	String inputCondition;

	public String getInputCondition() {
		return inputCondition;
	}

	public int getInput(String dialogPrefix) {
		final JTextField conditionField = new JTextField(6);
		conditionField.setText("");
		final String maxThreadDumpEventsLabel = "max thread events :";
		final JTextField maxThreadDumpEventsField = new JTextField(6);
		maxThreadDumpEventsField.setText("10");
		final String conditionLabel;
		if (dump) {
			conditionLabel = "Enter expression for dump :";
		} else {
			conditionLabel = "Enter userName :";
		}
		final Object[] components;
		if (!dump) {
			components = new Object[] { conditionLabel, conditionField };
		} else {
			components = new Object[] { conditionLabel, conditionField, maxThreadDumpEventsLabel, maxThreadDumpEventsField };
		}
		final JOptionPane optionPane = new JOptionPane(components, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null);
		final JDialog dialog = optionPane.createDialog(MainFrame.frame, dialogPrefix + "Expression :");

		dialog.show();
		dialog.dispose();
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new DisposeWindowAdapter(dialog));
		final Object objValue = optionPane.getValue();
		if (objValue == null)
			return CANCEL;
		int value = ((Integer) objValue).intValue();
		if (value != JOptionPane.OK_OPTION)
			return CANCEL;
		inputCondition = conditionField.getText().trim();
		try {
			// The count field is parsed even in filter mode, where it is not displayed; its
			// default text "10" keeps that parse succeeding. The number is checked before the
			// expression, so a bad number shows an error dialog even when the expression is empty.
			maxEvents = Integer.parseInt(maxThreadDumpEventsField.getText());
		} catch (NumberFormatException nfe) {
			Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + maxThreadDumpEventsField.getText(), "ERROR",
					JOptionPane.ERROR_MESSAGE);
			return WRONG_INPUT;
		}
		if (inputCondition.length() == 0) {
			return WRONG_INPUT;
		}
		return OK;
	}

}
