/*
 * Exposes the breakpoint panel to the console. Add, remove all and refresh replay their buttons,
 * while list and remove run here. Removal by number selects the matching row of the breakpoint
 * list and then sends the remove button's action command to the main handler.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.CommandLineActionEvent;
import com.sap.ims.debug.shell.SubCommand;

public class BreakpointCommand extends Command {
	SubCommand listBreakpoints;
	SubCommand removeBreakpoint;
	public BreakpointCommand() {	
		SubCommand subCommand=new SubCommand(this,main.rootFrame.buttonAdd.getText(),
		main.rootFrame.buttonAdd,null);
		subCommand.setParameterCount("2",new String[]{"class name","line number"});
		addSubCommand(subCommand);
		subCommand.setId(21);	
		
		// This entry takes the remove button's label but no component, so its argument reaches
		// execNonUI instead of the button's listeners.
		removeBreakpoint=new SubCommand(this,main.rootFrame.buttonRemove.getText(),
				null,"remove breakpoint");	
		removeBreakpoint.setParameterCount("1",new String[]{"breakpoint id"});
		addSubCommand(removeBreakpoint);
		removeBreakpoint.setId(22);
		
		subCommand=new SubCommand(this,main.rootFrame.buttonRemoveAll.getText(),
			main.rootFrame.buttonRemoveAll,null);	
		addSubCommand(subCommand);
		subCommand.setId(23);
		
		subCommand=new SubCommand(this,main.rootFrame.buttonRefresh.getText(),
				main.rootFrame.buttonRefresh,null);	
		addSubCommand(subCommand);
		subCommand.setId(25);
		
		listBreakpoints=new SubCommand(this,"list",	null,"lists breakpoints");	
		addSubCommand(listBreakpoints);
		listBreakpoints.setId(24);
		
		setMenu("breakpoint");
	}
	public boolean needsConnection() {
		return false;
	}
	public String getName(){
		return "Breakpoints";
	}
	
	public void execNonUI(SubCommand from,String[] args){		
		if(from==listBreakpoints){			
			for (int i = 0; i < main.rootFrame.breakpointsList.getModel().getSize(); i++) {
				Object uo=main.rootFrame.breakpointsList.getModel().getElementAt(i);
				// Numbering starts at 1, and these numbers are the ids that remove expects.
				System.out.println((i+1)+"   "+uo);
			}
		}
		else if(from==removeBreakpoint){					
			String id=args[0];
			boolean removed=false;
			for (int i = 0; i < main.rootFrame.breakpointsList.getModel().getSize(); i++) {
				main.rootFrame.breakpointsList.getModel().getElementAt(i);				
				// The id is compared as text against the 1-based position, so "2" matches index 1
				// and "02" matches nothing. Each position differs, so at most one row is removed.
				if (id.equals((i+1)+"")){
					removed=true;
					// The row is selected before the event is sent, so the handler runs while that
					// row is selected.
					main.rootFrame.breakpointsList.setSelectedIndex(i);
					CommandLineActionEvent event = new CommandLineActionEvent(this,0,	
							main.rootFrame.buttonRemove.getActionCommand());
					main.actionPerformed(event);					
				}
			}
			if(!removed)System.out.println("breakpoint with such id was not found !");			
			System.out.println("breakpoints remaining : ");
			execNonUI(listBreakpoints,new String[]{});
		}
	}
}
