/*
 * Wraps an ActionListener and calls it on a new thread for action commands registered through
 * addFilter, and on the calling thread for all other commands.
 */
package com.sap.ims.debug.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class FilterActionListener implements ActionListener
{
    List filter = new ArrayList();
    ActionListener inner;
    public FilterActionListener(ActionListener inner)
    {
        this.inner = inner;
    }
    
    public void addFilter(String command) 
    {
        filter.add(command);
    }
    
    /**
     * Commands are matched with equals against each filter entry, so an event whose action command
     * is null never matches and runs inline.
     */
    public void actionPerformed(final ActionEvent e)
    {
        boolean newThread = false;
        String actionCommand = e.getActionCommand();
        for ( int i = 0; i < filter.size(); i++ )
        {
            Object next = filter.get(i);
            if ( next.equals(actionCommand) ) 
            { 
				newThread = true;
				break;
            } 
        }
    	if ( newThread ) {
    		new Thread( new Runnable() {
    				public void run()
    				{
    					inner.actionPerformed(e);
    				}
    			}
    		).start();
    	} else inner.actionPerformed(e);
    }
}
