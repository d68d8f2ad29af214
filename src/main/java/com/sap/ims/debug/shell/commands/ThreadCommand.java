/*
 * Defines the "thread" command for the debug menu. It registers five subcommands that reuse the
 * labels and buttons of the root frame's resume, step-into, step-over, step-out and show-threads
 * controls. Each subcommand gets its numeric id after it is added, and the command reports that it
 * needs a connection.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

public class ThreadCommand extends Command {

	public ThreadCommand() {
		SubCommand subCommand = new SubCommand(this, main.rootFrame.buttonResume.getText(), main.rootFrame.buttonResume, null);
		addSubCommand(subCommand);
		subCommand.setId(1);
		subCommand = new SubCommand(this, main.rootFrame.buttonStepInto.getText(), main.rootFrame.buttonStepInto, null);
		addSubCommand(subCommand);
		subCommand.setId(2);
		subCommand = new SubCommand(this, main.rootFrame.buttonStepOver.getText(), main.rootFrame.buttonStepOver, null);
		addSubCommand(subCommand);
		// The ids do not follow registration order: step over is 4 and step out is 3.
		subCommand.setId(4);
		subCommand = new SubCommand(this, main.rootFrame.buttonStepOut.getText(), main.rootFrame.buttonStepOut, null);
		addSubCommand(subCommand);
		subCommand.setId(3);
		subCommand = new SubCommand(this, main.rootFrame.buttonShowThreads.getText(), main.rootFrame.buttonShowThreads, null);
		addSubCommand(subCommand);
		subCommand.setId(5);
		
		this.setMenu("debug");
		
	}

	public boolean needsConnection() {
		return true;
	}

	public String getName() {
		return "thread";
	}

}
