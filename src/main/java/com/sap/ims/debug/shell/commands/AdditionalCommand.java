/*
 * Offers the VM details menu item as a console command and adds a resume command that acts on the
 * connection directly.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

public class AdditionalCommand extends Command {
	SubCommand resume;
	
	public AdditionalCommand () {	
		SubCommand subCommand=new SubCommand(this,main.rootFrame.menuItemVMDetails.getText(),
		main.rootFrame.menuItemVMDetails,null);		
		addSubCommand(subCommand);
		subCommand.setId(31);	
		
		resume=new SubCommand(this,"resume",null,"hardcoded vm resume command");
		addSubCommand(resume);
		resume.setId(36);
		
		setMenu("additional");
	}
	public boolean needsConnection() {
		return true;
	}
	public String getName(){
		return "Additional";
	}
	public void execNonUI(SubCommand from,String[] args){		
		// Only resume has no component, so it is the only entry exec sends here. The details entry
		// goes to its menu item's listeners.
		if(from==resume){			
			main.connection.vmResume();
			main.connection.vmSuspended=false;			
			// the prompt shows the VM running again, as after command 1
			main.commandLine.resume();
		}		
	}
}
