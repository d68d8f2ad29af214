/*
 * Starts and stops exception tracing from the console. It asks MainFrame.getActionCommand for the
 * action command of the exception plugin and passes that command to the main action handler.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.plugins.tracing.ExceptionPlugin;
import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.CommandLineActionEvent;
import com.sap.ims.debug.shell.SubCommand;

public class PluginsCommand extends Command {
	/**
	 * The three-word names make getLength return 3 for both entries.
	 */
	SubCommand start=new SubCommand(this,
	"exception trace start",null,"start exception tracing");
	SubCommand stop;
	
	public PluginsCommand() {				
		addSubCommand(start);
		start.setId(51);	
		
		stop=new SubCommand(this,
		"exception trace stop",	null,"stop exception tracing");		
		addSubCommand(stop);
		stop.setId(52);
		
		setMenu("plugin");
	}
	
	public boolean needsConnection() {
		return true;
	}
	public String getName(){
		return "Plugins";
	}
	
	public void execNonUI(SubCommand from,String[] args){		
		if(from==start){			
			String fn="Start";
			String plugin=ExceptionPlugin.ExceptionPluginName;
			// The function name, Start here and Stop below, is combined with the plugin name to
			// form the action command. Each branch differs only in that word.
			String actionCommand = MainFrame.getActionCommand(fn,plugin);
			CommandLineActionEvent event = new CommandLineActionEvent(this,
					0,actionCommand);
			main.actionPerformed(event);			
		}
		else if(from==stop){	
			String fn="Stop";
			String plugin=ExceptionPlugin.ExceptionPluginName;
			String actionCommand = MainFrame.getActionCommand(fn,plugin);
			CommandLineActionEvent event = new CommandLineActionEvent(this,
					0,actionCommand);
			main.actionPerformed(event);			
		}
	}
}
