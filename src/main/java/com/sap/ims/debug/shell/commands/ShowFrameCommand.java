/*
 * Adds a console command without a component that opens the main GUI frame through
 * rootFrame.initFrame(), so the window can be shown from the console.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

public class ShowFrameCommand extends Command {
	SubCommand show=new SubCommand(this,"frame",null,
	"show the ui frame, warning:this might crash the program if ui is not supported");	
	
	public ShowFrameCommand() {				
		addSubCommand(show);
		show.setId(32);	
		setMenu("additional");
	}
	public boolean needsConnection() {
		return false;
	}
	public String getName(){
		return "Show";
	}
	
	public void execNonUI(SubCommand from,String[] args){		
		if(from==show){						
			main.rootFrame.initFrame();	
		}
	}
}
