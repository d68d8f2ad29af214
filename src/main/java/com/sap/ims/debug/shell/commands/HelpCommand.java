/*
 * Offers the protection menu, help topics and about items as console commands under their GUI
 * labels. Each entry carries its menu component, so running it replays that item's action event
 * and no execNonUI is needed.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

public class HelpCommand extends Command {
	
	public HelpCommand(){
		SubCommand subCommand;
		subCommand=new SubCommand(this,main.rootFrame.protectionMenu.getText(),
		main.rootFrame.protectionMenu,null);		
		addSubCommand(subCommand);
		subCommand.setId(34);
	
		subCommand=new SubCommand(this,main.rootFrame.menuHelpTopics.getText(),
			main.rootFrame.menuHelpTopics,null);	
		addSubCommand(subCommand);
		subCommand.setId(35);	
		
		subCommand=new SubCommand(this,main.rootFrame.menuItemAbout.getText(),
			main.rootFrame.menuItemAbout,null);		
		addSubCommand(subCommand);
		subCommand.setId(33);	
		
		setMenu("additional");
	}
	public boolean needsConnection() {
		return false;
	}
	public String getName(){
		return "Help";
	}
}
