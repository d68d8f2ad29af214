/*
 * Describes one console entry of a parent Command: its words, id, accepted argument counts, hints
 * and an optional Swing button or menu item. When a component is present, exec replays the entry
 * as an action event on it. Otherwise exec hands the entry back to the parent's execNonUI.
 */
package com.sap.ims.debug.shell;

import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class SubCommand {
	int id;
	String name;
	String fullName=null;
	AbstractButton component;
	String help;
	/**
	 * Each digit is one accepted argument count: "01" allows zero or one, and the default "0"
	 * allows none.
	 */
	String parameterCount="0";
	String[] paramsHint;
	Command rootCommand;
	
	public SubCommand(Command rootCommand,String name,AbstractButton component,String help){
		this.rootCommand=rootCommand;
		this.name=name;
		this.component=component;
		this.help=help;
	}

	public Command getRootCommand(){return rootCommand;}
	
	/**
	 * Counts the space-separated words of the name, so "exception trace start" gives 3.
	 */
	public int getLength(){
		StringTokenizer st=new StringTokenizer(name," ");
		return st.countTokens();
	}
	
	public void setParameterCount(String parameterCount,String[] paramsHint){
		this.parameterCount=parameterCount;	
		this.paramsHint=paramsHint;
	}
	public String getParameterCountString(){
		return parameterCount;
	}
	public int[] getParameterCount(){
		// A non-digit character makes parseInt throw NumberFormatException.
		int[] result=new int[parameterCount.length()];
		for (int i = 0; i < parameterCount.length(); i++) {
			 String next=parameterCount.substring(i,i+1);
			 result[i]=Integer.parseInt(next);
		}		
		return result;
	}
	
	public boolean isEnabled(){
		if(component!=null){
			return component.isEnabled();
		}
		else return true;
	}
	
	public int getId(){return id;}
	public void setId(int id){this.id=id;}
	public String getPromptName(){
		return rootCommand.getName()+" "+getName();
	}
	
	public String getName(){return name;}
	public JComponent getComponent(){return component;}
	public String getFullName(){
		fullName=id+"";
		// Only the last digit sets how many hints are shown, so paramsHint needs at least that
		// many entries. With "0" the loop never runs, so the hints may be null.
		int next=Integer.parseInt(parameterCount.substring(parameterCount.length()-1));
		for (int i = 0; i < next; i++) {
			fullName+=" <"+paramsHint[i]+"> ";
		}
		//pretty print
		int length=fullName.length();
		// Example: id 10 with "2" and the hints host and port gives "10 <host>  <port> ", which is
		// 18 characters and is padded with 4 spaces to 22 before the prompt name.
		if (length<22){
			for (int i = 0; i < 22-length; i++) {
				fullName+=" ";
			}
		}
		fullName+="    - "+getPromptName();
		return fullName;
	}
	public String getHelp(){		
		StringBuffer result=new StringBuffer();		
		result.append(getFullName()).append(" ");		
		return result.toString();
	}
	
	public void exec(String[] args){			
		if(!isEnabled()){		
			System.out.println("command is not possible at the moment");			
			return;
		}
		System.currentTimeMillis();	
		if (component!=null){
			String actionCommand=component.getActionCommand();			
			CommandLineActionEvent event= new CommandLineActionEvent(this,0,
					actionCommand);
			for (int i = 0; i < args.length; i++) {
				// Arguments reach the listeners in order as param0, param1 and so on.
				event.setParam("param"+i,args[i]);
			}
			ActionListener[] listeners= component.getActionListeners();
			if(listeners!=null&&listeners.length>0){
				for (int i = 0; i < listeners.length; i++) {
					ActionListener listener = listeners[i];
					listener.actionPerformed(event);
				}
			}
			else{
				// When the component has no listeners, the event goes to the shared Command.main
				// handler instead.
				Command.main.actionPerformed(event);
			}
		}
		else {			
			rootCommand.execNonUI(this,args);			
		}
		System.currentTimeMillis();
	}
}
