/*
 * Pairs a labelled checkbox with a text field of a given column width in one panel.
 */
package com.sap.ims.debug.gui;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

class LabelAndField extends JPanel
{
	JCheckBox checkbox ;
	JTextField text ;
	
	public LabelAndField( String labelText, int fieldSize )
	{
		checkbox = new JCheckBox(labelText);
		text = new JTextField(fieldSize);
		add( checkbox );
		add( text );
	}
	
	/**
	 * A JPanel does not pass its enabled state to its children, so both components are set
	 * explicitly.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		checkbox.setEnabled(enabled);
		text.setEnabled(enabled);
	}
}
