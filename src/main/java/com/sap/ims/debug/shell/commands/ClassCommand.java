/*
 * Queries the connected VM's class data from the console in three ways: classes that failed to
 * initialise, class names containing a pattern, and details of classes found by name. None of the
 * three entries has a component, so SubCommand.exec routes them to execNonUI, which branches on
 * the sub-command instance.
 */
package com.sap.ims.debug.shell.commands;

import com.sap.ims.debug.jpda.ClassInfo;
import com.sap.ims.debug.shell.Command;
import com.sap.ims.debug.shell.SubCommand;

import java.util.ArrayList;

public class ClassCommand extends Command {
	/**
	 * Created in the field initialiser, which runs before the constructor body that registers it.
	 */
	SubCommand failed=new SubCommand(this,"failed",null,"classes that failed with initialization");
	SubCommand list;
	SubCommand get;
	
	public ClassCommand () {		
		addSubCommand(failed);
		failed.setId(41);		
		
		list=new SubCommand(this,"list",	null,"list with pattern");	
		list.setParameterCount("01",new String[]{"class name pattern"});
		addSubCommand(list);
		list.setId(43);		
		
		get=new SubCommand(this,"get",	null,"list concrete class details");	
		get.setParameterCount("1",new String[]{"class name"});
		addSubCommand(get);
		get.setId(42);
		
		setMenu("class");
	}
	
	public boolean needsConnection() {
		return true;
	}
	public String getName(){
		return "Class";
	}
	
	public void execNonUI(SubCommand from,String[] args){		
		if(from==failed){			
			ArrayList failedToInitialize=main.connection.cm.failedToInitialize();
			if(failedToInitialize.size()>0){
				for (int i = 0; i < failedToInitialize.size(); i++) {
					System.out.println(failedToInitialize.get(i).toString());					
				}
			}
			else{
				System.out.println("no failed classes in VM");
			}
		}
		else if(from==list){			
			String pattern="";			
			// With no argument the pattern stays empty. indexOf of an empty string is 0, so every
			// class name is printed.
			if(args.length==1)pattern=args[0];
			System.out.println("pattern = "+pattern);			
			ClassInfo[] allClasses=main.connection.cm.allClasses();			
			for (int i = 0; i < allClasses.length; i++) {
				ClassInfo next=allClasses[i];				
				if(next!=null){
					// This is a case-sensitive substring match, and null entries are skipped just
					// above.
					if(next.name().indexOf(pattern)!=-1){
						System.out.println(next.name());	
					}
				}
			}								
		}
		else if(from==get){				
			System.out.println("class : "+args[0]);				
			ClassInfo[] allClasses=main.connection.cm.findClasses(args[0]);			
			// Every class returned is printed, so a name found more than once shows several
			// blocks.
			if(allClasses.length==0)System.out.println("could not find such class");
			for (int i = 0; i < allClasses.length; i++) {
				ClassInfo next=allClasses[i];				
				System.out.println(next.debugInfo());				
			}								
		}
	}
	
}
