/*
 * Triggers heap dumps through SapJvmProxy when a breakpoint is hit, up to a configured number of
 * times, and always lets the thread continue. The limit comes from setMaxCount or from the modal
 * getInput dialog, which returns CANCEL, OK or WRONG_INPUT. id counts the dumps already requested,
 * and a static heap-dump flag with its accessors is shared by all instances.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.SapJvmProxy;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.event.LocatableEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class HeapHandler extends BreakpointHandler {

	LightDebugger main;

	public HeapHandler(LightDebugger main) {
		this.main = main;
	}

	/**
	 * Starts at 0, so no dump happens until a limit is set.
	 */
	public int maxCount = 0;
	public int id = 0;

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getMaxCount() {
		return maxCount;
	}

	static boolean enabledHeapDumps = false;

	public static void setEnabledHeapDumps(boolean b) {
		enabledHeapDumps = b;
	}

	public static boolean isEnabledHeapDumps() {
		return enabledHeapDumps;
	}

	boolean asBreakpoint;

	public int manageBreakpointEvent(LocatableEvent e, boolean step) {
		// E.g. with maxCount 2, the first two hits dump the heap and the third only prints a
		// notice. A negative limit parses fine and yields no dumps.
		if (id < maxCount) {
			id++;
			SapJvmProxy.getSapJvmProxy(main, e.thread()).heapDump(e.thread());
		} else {
			System.out.println("Heap generation max events count reached : " + maxCount);
		}
		return RESUME;
	}

	final JTextField maxDump = new JTextField(6);

	public static final int CANCEL = 1;
	public static final int OK = 2;
	public static final int WRONG_INPUT = 3;

	public int getInput(String dialogPrefix) {
		// The field is reset to "1" each time the dialog opens, so an earlier entry is not kept.
		maxDump.setText("1");
		final String dumpCountLabel = "max dump count :";
		final Object[] components;
		components = new Object[] { dumpCountLabel, maxDump };
		final JOptionPane optionPane = new JOptionPane(components, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null);
		final JDialog dialog = optionPane.createDialog(MainFrame.frame, dialogPrefix + "Heap dump configuration :");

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
		try {
			maxCount = Integer.parseInt(maxDump.getText());
		} catch (NumberFormatException nfe) {
			Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + maxDump.getText(), "ERROR",
					JOptionPane.ERROR_MESSAGE);
			return WRONG_INPUT;
		}
		return OK;
	}

}
