package com.sap.ims.debug.shell;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/**
 * Lazily created shared pipe for console output. Like the input pipe, this PrintStream
 * autoflushes on println.
 */
public class CommandLineOutputStream {
	static CommandLineOutputStream singleton;
	PrintStream out;
	PipedInputStream in;
	
	public static CommandLineOutputStream getCommandLineOutputStream() throws Exception{
		if(singleton==null){
			singleton=new CommandLineOutputStream();			
			singleton.in=new PipedInputStream();
			singleton.out=new PrintStream(new PipedOutputStream(singleton.in),true);	
		}
		return singleton;
	}
	public PrintStream getOut(){return out;}
	public InputStream getIn(){return in;}
}
