package com.sap.ims.debug.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/***
 * An adapter to close dialog when close window is activated
 */
public class DisposeWindowAdapter extends WindowAdapter {
	JDialog dialog;
	
	/**
	 * The dialog is disposed, not just hidden, so its window resources are released.
	 */
	public DisposeWindowAdapter(JDialog dialog) {
		this.dialog = dialog;
	}
	
	public void windowClosing(WindowEvent we) {
		dialog.dispose();
	}
}
