/*
 * Shows list entries that are PerforceFile objects as their depot path, cut to 80 characters, with
 * the full path as tooltip.
 */
package com.sap.ims.debug.gui.perforce;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ComboboxListRenderer implements ListCellRenderer 
{
    private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
    private static final int MAX_LENGTH = 80;

    public Component getListCellRendererComponent( JList list, Object value,
    											  int index, boolean isSelected, 
    											  boolean cellHasFocus)
    {
        // Any other value gets this blank label: index 0 and -1 pass quietly, while higher indexes
        // also print a stack trace.
        JLabel lblItem = new JLabel ();
        try
        {
            if( value instanceof PerforceFile )
            {
                PerforceFile perforceFile = (PerforceFile)value;
                String name = perforceFile.perforcePath;  

				// The default renderer supplies the selection and focus colours; only its text and
				// tooltip are replaced.
				lblItem = (JLabel) defaultRenderer.getListCellRendererComponent( list, value,
																				 index, isSelected, 
																				 cellHasFocus);		
                setItemNameAndTooltip( lblItem, name );
            }
            else 
            if( index > 0 )
                throw new Exception( "Object in position: " + index + 
                					" is not of type UserObject. It is : " + value );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }         
        return lblItem;       
    }
    
    private void setItemNameAndTooltip( JLabel lblItem, String name )
    {
        lblItem.setToolTipText(name);
        // A 100-character path shows as its first 80 characters plus "...", 83 in all, while the
        // tooltip keeps all 100.
        if( name.length() > MAX_LENGTH )
        {
            name = name.substring( 0, MAX_LENGTH );					
            name += "..."; 
        }
        lblItem.setText(name );
    }
}
