/*
 * Provides one shared print stream that copies each print to up to three target streams and skips
 * any target that is null. The first call to getDoubleStream fixes the targets, and later calls
 * return the same instance. Only the third target can be replaced afterwards, through setOut3.
 * Lines printed with println to the second target get a timestamp prefix.
 */
package com.sap.ims.debug.utils;

import java.io.PrintStream;
import java.util.Date;

public class DoubleStream extends PrintStream {
	
	private static DoubleStream singleton;
	public static DoubleStream getDoubleStream(PrintStream out1, PrintStream out2, PrintStream out3){
		// Arguments passed after the first call are ignored, because the existing instance is
		// returned.
		if (singleton == null){
			singleton = new DoubleStream(out1, out2, out3);
		}
		return singleton;
	}
		
	
	PrintStream out1;
	PrintStream out2;
	PrintStream out3;
	private DoubleStream(PrintStream out1, PrintStream out2, PrintStream out3){
		super(out1, true);
		this.out1=out1;
		this.out2=out2;
		this.out3=out3;
	}
	
	public void println(String x){
		println((Object)x);
	}
	public void print(String x){print((Object)x);}
	
	
	public void flush(){
		if (out1!=null)
			out1.flush();
		if (out2!=null)
			out2.flush();
		if (out3!=null)
			out3.flush();
	}
	public void println(){
		println((Object)"");
	}
	public void println(Object x){
		if (out1!=null)
			out1.println(x);
		if (out2!=null)
			out2.println(new Date().toString() + ":  "+x);
		if (out3!=null)
			out3.println(x);
	}
	public void print(Object x){
		if (out1!=null)
			out1.print(x);
		if (out2!=null)
			out2.print(x);
		if (out3!=null)
			out3.print(x);
	}

	public PrintStream getOut1() {
		return out1;
	}

	public PrintStream getOut2() {
		return out2;
	}


	public PrintStream getOut3() {
		return out3;
	}


	public void setOut3(PrintStream out3) {
		this.out3 = out3;
	}
	
}
