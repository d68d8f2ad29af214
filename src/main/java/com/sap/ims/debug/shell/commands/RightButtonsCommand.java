/*
 * Turns the info button into a console command. The entry carries the button, so exec replays its
 * action event without an execNonUI.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

public class RightButtonsCommand extends Command {
	
	public RightButtonsCommand () {			
		SubCommand subCommand=new SubCommand(this,main.rootFrame.buttonInfo.getText(),
		main.rootFrame.buttonInfo,null);		
		addSubCommand(subCommand);
		subCommand.setId(45);
		setMenu("class");
	}
	public boolean needsConnection() {
		return true;
	}
	public String getName(){
		return "RightButtons";
	}
}
