/*
 * Evaluates a Java expression typed on the console in the context of a thread stopped at a
 * breakpoint.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.ThreadReference;

import java.util.List;

public class EvalCommand extends Command {
	public EvalCommand () {			
			SubCommand subCommand=new SubCommand(this,"value",	null,
				"eval <expression> - evaluate the java expression here");				
			subCommand.setParameterCount("1",new String[]{"java expression"});
			addSubCommand(subCommand);
			subCommand.setId(9);		
			setMenu("debug");
	}
	public boolean needsConnection() {
		return true;
	}
	public String getName(){
		return "Eval";
	}
	public void execNonUI(SubCommand from,String[] args) {
		// With only one sub-command there is nothing to branch on, so from is not checked.
		String expr=args[0];
		
		ThreadReference atBreakpointThread=null;
		List toCheck=main.connection.tm.allThreads();
		for (int i = 0; i < toCheck.size(); i++) {
			ThreadInfo next=(ThreadInfo)toCheck.get(i);
			// The first thread in list order that JDI reports at a breakpoint is used, and the
			// others are ignored.
			if(next.inner.isAtBreakpoint()){
				atBreakpointThread=next.inner;
				break;
			}			
		}
		if(atBreakpointThread==null){
			System.out.println("no thread at breakpoint to execute the expression");
		
		}
		else{
			// The expression is evaluated in that thread, and its result is printed through its
			// string form.
			Object result=Utility.evaluate(expr,atBreakpointThread,main);		
			System.out.println("result : "+result);
		}
		
	}
}
