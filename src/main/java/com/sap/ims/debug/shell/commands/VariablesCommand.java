/*
 * Defines the "Variables" debug-menu command with one subcommand bound to the root frame's
 * show-static button under id 8; unlike the thread command, it works without a connection.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

public class VariablesCommand extends Command {

	public VariablesCommand() {
		SubCommand subCommand = new SubCommand(this, main.rootFrame.buttonShowStatic.getText(), main.rootFrame.buttonShowStatic, null);
		addSubCommand(subCommand);
		subCommand.setId(8);
		this.setMenu("debug");
	}

	public boolean needsConnection() {
		return false;
	}

	public String getName() {
		return "Variables";
	}

}
