package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

public class ClassLoadersCommand extends Command {
	
	/**
	 * Console alias for the refresh class loaders button, shown under the "class" menu.
	 */
	public ClassLoadersCommand () {			
		SubCommand subCommand=new SubCommand(this,main.rootFrame.buttonRefreshClassLoaders.getText(),
				main.rootFrame.buttonRefreshClassLoaders,null);		
		addSubCommand(subCommand);
		subCommand.setId(44);
		setMenu("class");
	}
	public boolean needsConnection() {
		return true;
	}
	public String getName(){
		return "Classloaders";
	}
}
