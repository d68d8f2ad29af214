/*
 * Selects an entry of the thread tree or the variable tree by id from the console, then lists that
 * tree. Frames and variables each take zero or one id. Without an id nothing is selected and only
 * the listing runs.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;
import com.sap.ims.debug.utils.Utility;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SelectCommand extends Command {
	SubCommand frame=new SubCommand(this,"frames",null,"select thread frame");	
	SubCommand variable;
	public static final int SELECT_THREAD=6;
	public static final int SELECT_VARIABLE=7;
	
	public SelectCommand() {		
		frame.setParameterCount("01",new String[]{"thread frame id"});
		addSubCommand(frame);		
		frame.setId(SELECT_THREAD);	
		
		variable=new SubCommand(this,
		"variables",null,"select variable");		
		variable.setParameterCount("01",new String[]{"variable id"});
		addSubCommand(variable);
		variable.setId(SELECT_VARIABLE);
		
		setMenu("debug");
	}
	
	public boolean needsConnection() {
		return true;
	}
	public String getName(){
		return "Select";
	}
	
	public void execNonUI(SubCommand from,String[] args){		
		String which=null;
		if (args.length>0)which=args[0];
		DefaultMutableTreeNode root=null;
		if(from==frame){
			// from decides which tree is used. Both entries lack a component, so exec only sends
			// these two here.
			root=(DefaultMutableTreeNode)main.rootFrame.threadTree.getModel().getRoot();
		}
		else if(from==variable) {
			root=(DefaultMutableTreeNode)main.rootFrame.variableTree.getModel().getRoot();
		}		
		if(which!=null){			
			TreePath rootPath=new TreePath(root);	
			// A null path means the id matched no node.
			TreePath result= Utility.get(root,"",which,rootPath);			
			if (result!=null){
				if(from==variable){		
					main.rootFrame.variableTree.setSelectionPath(result);
					main.rootFrame.variableTree.expandPath(result);					
				}	
				else {
					main.rootFrame.threadTree.setSelectionPath(result);
					main.rootFrame.threadTree.expandPath(result);					
					// Only a thread frame selection also navigates to its source line, after the
					// new selection is set.
					main.rootFrame.threadTreeMouseListener.navigateSelectedThreadSourceLine();
				}
			}
			else System.out.println("could not find such id");							
		}
		if(from==frame){
			// The tree is listed whether or not an id was given or found. Frames pass 2 and
			// variables pass 1 to Utility.list.
			Utility.list(root,which,2);
			}
		else if (from==variable){
			Utility.list(root,which,1);		
		}		
	}
}
