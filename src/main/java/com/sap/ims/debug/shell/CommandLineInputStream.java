/*
 * Holds one lazily created pipe for console input, so text printed to getOut() can be read back
 * from getIn().
 */
package com.sap.ims.debug.shell;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

public class CommandLineInputStream {
	static CommandLineInputStream singleton;
	PrintStream out;
	PipedInputStream in;
	
	public static CommandLineInputStream getCommandLineInputStream() throws Exception{
		if(singleton==null){
			singleton=new CommandLineInputStream();			
			PipedOutputStream pipe=new PipedOutputStream();
			// Autoflush on println, so each entered line reaches the reader at once.
			singleton.out=new PrintStream(pipe,true);
			// Connecting the reading end to the writing end here is what lets getIn() see what
			// getOut() prints.
			singleton.in=new PipedInputStream(pipe);
		}
		return singleton;
	}
	public PrintStream getOut(){return out;}
	public InputStream getIn(){return in;}
}
