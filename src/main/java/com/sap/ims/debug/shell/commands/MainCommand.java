/*
 * Offers the connect, disconnect and exit menu items as console commands, each named after its
 * menu item's label.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

public class MainCommand extends Command {
	public static final int CONNECT=10;
	
	public MainCommand() {	
		
		SubCommand subCommand=new SubCommand(this,main.rootFrame.menuItemConnect.getText(),
		main.rootFrame.menuItemConnect,null);	
		// The two arguments reach the connect item's listeners as param0 for the host and param1
		// for the port.
		subCommand.setParameterCount("2",new String[]{"host","port"});
		addSubCommand(subCommand);
		// The connect entry's id comes from the public CONNECT constant, which is 10, while the
		// others use literal ids.
		subCommand.setId(MainCommand.CONNECT);
		
		
		subCommand=new SubCommand(this,main.rootFrame.menuItemDisconnect.getText(),
				main.rootFrame.menuItemDisconnect,null);		
			addSubCommand(subCommand);
		subCommand.setId(11);
		
		
		subCommand=new SubCommand(this,main.rootFrame.menuItemExit.getText(),
				main.rootFrame.menuItemExit,null);		
			addSubCommand(subCommand);
		subCommand.setId(13);		
		
		setMenu("connect");
	}
	
	public boolean needsConnection() {
		return false;
	}
	public String getName(){
		return "Main";
	}
}
