/*
 * Records exceptions thrown in the debugged VM while tracing is on, grouped both by time and by
 * thread. start registers the inner ExceptionNotifier with the connection's breakpoint manager and
 * creates one exception breakpoint request. The notifier forwards each exception event to
 * exceptionEvent, which counts it per type, writes it to a time-ordered file and appends it to a
 * per-thread chain in traces. stop writes the sorted counts, closes the time file and dumps the
 * per-thread chains to a second file. getOut creates the pair of files lazily.
 */
package com.sap.ims.debug.plugins.tracing;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.jpda.EventNotifier;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.Location;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.sun.jdi.request.ExceptionRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class ExceptionPlugin implements PluginInterface {
	
	public static String ExceptionPluginName = "Tracing Exceptions";
	
	/**
	 * Read inside the synchronized exceptionEvent and set inside a synchronized block in stop, so
	 * an event never sees a half-finished stop.
	 */
	boolean started = false;
	
	Properties props;
	
	ExceptionRequest traceExceptions;
	
	PrintStream out = null;
	
	File file = null;
	File secondFile = null;
	
	/**
	 * Maps a thread name to the head of a chain of ExceptionInfo in arrival order; stop iterates
	 * it to build the per-thread file.
	 */
	HashMap traces = new HashMap();
	
	ExceptionNotifier exceptionNotifier;

	LightDebugger main;

	/**
	 * exceptionEvent only checks the property values, so the key names carry no meaning. An
	 * exception whose fully qualified type name equals one of these values is ignored, and
	 * subclasses of a listed type still get traced.
	 */
	public ExceptionPlugin() {
		this.props = new Properties();
		props.put("exclude.0", "java.lang.ClassNotFoundException");
		props.put("exclude.1", "java.security.SignatureException");
		props.put("exclude.2", "javax.crypto.BadPaddingException");
		props.put("exclude.3", "sun.java2d.InvalidPipeException");
		props.put("exclude.4", "java.security.NoSuchAlgorithmException");
		props.put("exclude.6", "java.util.MissingResourceException");
		
	}

	public boolean helpInHTMLFormat() {
		return false;
	}

	public String getAuthor() {
		return "Alex Sample (X000000)";
	}

	public String getName() {
		return ExceptionPluginName;
	}

	public String getHelp() {
		return "Traces all exceptions that occur on the debugging VM. It is useful "
				+ "when exceptions are thrown but not logged in the default trace or their stack trace is missing there. ";
	}

	public boolean isStarted() {
		return started;
	}

	public boolean needsConnection() {
		return true;
	}

	public void connected() {

	}

	/**
	 * A non-explicit stop leaves the request and notifier alone and shows no dialog, but it still
	 * writes the statistics and both files.
	 */
	public void disconnected() {
		if (started) {
			try {
				stop(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Properties getProperties() {
		return props;
	}

	/**
	 * Replaces the whole exclusion set; any type name stored as a value is skipped from the next
	 * event on.
	 */
	public boolean setProperties(Properties props) throws Exception {
		this.props = props;
		return false;
	}

	/**
	 * Calling start again reuses the notifier and request, because each is created only while its
	 * field is null. If either step throws, started stays false.
	 */
	public void start(LightDebugger main) throws Exception {
		try {
			this.main = main;
			if (exceptionNotifier == null) {
				exceptionNotifier = new ExceptionNotifier(this);
				main.connection.bm.addNotifier(exceptionNotifier);
			}
			
			if (traceExceptions == null) {
				traceExceptions = main.connection.bm.createExceptionBreakpoint(null, true, true);
			}
		
		} catch (Exception e1) {
			e1.printStackTrace();
			started = false;
			return;
		}
		System.out.println("start exception tracing");
		started = true;
	}

	public void stop() throws Exception {
		stop(true);
	}

	public void stop(boolean explicit) throws Exception {
		// An event still being handled ends first; later ones are dropped, so none counts in the
		// next run or writes to the closed file.
		synchronized (this) {
			started = false;
		}
		if (out == null) {
			// When no exception was recorded, this is where both files get created, so the header,
			// the empty statistics and the thread file are still written.
			out = getOut();
		}
		/***
		 * Print statistics
		 */
		String[] exceptions = (String[]) statistics.keySet().toArray(new String[statistics.size()]);
		// The counts are listed in alphabetical order of type name. For example,
		// "java.io.IOException" comes before "java.lang.NullPointerException".
		Arrays.sort(exceptions);
		String prefix = "### ";
		// out stays null when the log folder can't be written: the statistics are then dropped
		if (out != null) {
		out.println("\n" + prefix + "=====STATISTICS====");
		for (int i = 0; i < exceptions.length; i++) {
			String exception = exceptions[i];
			Integer next = (Integer) statistics.get(exception);
			out.println(prefix + exception + " occurs " + next + " times");
		}
		}
		// The counts are cleared so the next start begins from zero; traces are cleared once the
		// per-thread file is written.
		statistics.clear();
		/***
		 * End of statistics
		 */

		if(explicit){
			if (traceExceptions != null) {
				traceExceptions.disable();
		}
			if (exceptionNotifier != null) {
				main.connection.bm.removeNotifier(exceptionNotifier);
			}
		}

		// Clearing both fields makes the next start create a fresh notifier and request.
		exceptionNotifier = null;

		traceExceptions = null;
		if (out != null) {
			out.close();
			out = null;
		}
		
		
		if(secondFile != null){
			//write exception info grouped by thread
			
			try {
				
				// The clone only supplies the keys to iterate; the chains themselves are still
				// read from traces.
				Iterator iter = ((HashMap)traces.clone()).keySet().iterator();
				// This local stream shadows the field, which has already been closed and nulled
				// above.
				PrintStream out = new PrintStream(new FileOutputStream(secondFile, true), true);
				Utility.dumpHeader(out, "SAP Light Debugger 1.0", secondFile);
				
				while (iter.hasNext()) {
					String thread = (String) iter.next();
					ExceptionInfo info = (ExceptionInfo) traces.get(thread);
					out.println("\n\n\nThread ::: \"" + thread + "\"\n\n\n");					
						while(info != null){
								out.println(info.message);
							info = info.next;
						}
					
				}
				
				out.flush();
				out.close();
				secondFile = null;
				traces.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// The time-ordered file is shown in a dialog only when the stop came from the user.
		if(explicit && file != null){
			Utility.createDialog("Exceptions", null, file, null, MainFrame.frame, false);
			file = null;
		}
		System.out.println("stop exception tracing");

	}

	/**
	 * Both file names share one millisecond stamp, so a time file and its thread file can be
	 * paired. Returns null if an IOException occurs; nothing is then written to the file.
	 */
	PrintStream getOut() {
		PrintStream out = null;
		try {
			long millis = System.currentTimeMillis();
			file = new File(Utility.getLogDir(), "./exceptions_by_time_" + millis + ".trc");
			secondFile = new File(Utility.getLogDir(), "./exceptions_by_thread_" + millis + ".trc");
			System.out.println("use exception tracing file : " + file.getCanonicalPath());
			System.out.println("use exception tracing file by thread : " + secondFile.getCanonicalPath());
			out = new PrintStream(new FileOutputStream(file, true), true);
			Utility.dumpHeader(out, "SAP Light Debugger 1.0", file);
		} catch (IOException io) {
			io.printStackTrace();
		}
		return out;
	}

	HashMap statistics = new HashMap();

	/**
	 * Holds the plugin's lock for the whole event, so events from several threads append to the
	 * chains and the file one at a time.
	 */
	public synchronized void exceptionEvent(ExceptionEvent e) {
		if (!started) {
			return;
		}
		String exceptionType = e.exception().referenceType().name();
		if (props.values().contains(exceptionType)) {
			return;
		}

		Integer currentCount = (Integer) statistics.get(exceptionType);
		if (currentCount == null) {
			currentCount = new Integer(0);
		}
		// A first NullPointerException stores 1, the second stores 2, and so on.
		currentCount = new Integer(currentCount.intValue() + 1);

		statistics.put(exceptionType, currentCount);

		if (out == null) {
			out = getOut();
		}
		long start = System.currentTimeMillis();
		
		String threadName = e.thread().name();
		
		StringBuffer message = new StringBuffer();
		// The first line looks like "<date> (1700000000000) thread(main)", followed by one line
		// per stack entry and a closing caught or uncaught marker.
		message.append(new Date(start).toString()).append(" (").append(start).append(") thread(").append(threadName).append(")").append("\r\n");
		
		String[] stack = Utility.getExceptionStackTrace(e.exception(), e.thread());
		for (int i = 0; i < stack.length; i++) {                                    
			String s = stack[i];
			message.append(s).append("\r\n");
		}
		
		Location catchLocation = e.catchLocation();
		// A null catch location means the debugged VM found no handler for the exception.
		if (catchLocation == null) {
			message.append("--- uncaught");
		} else {
			message.append("--- caught at ");
			message.append(Utility.printLocation(catchLocation));
		}
		message.append("\r\n");
		
		String messageString = message.toString();
		
		ExceptionInfo newInfo = new ExceptionInfo();
		newInfo.message = messageString; 
		ExceptionInfo info = (ExceptionInfo) traces.get(threadName);
		if(info == null){
			traces.put(threadName, newInfo);
		}else{
			// Walks to the tail so the per-thread order matches arrival order; each append costs
			// as many steps as that thread already has entries.
			while (info.next != null) {
				//go the end of list
				info = info.next;
			}
			info.next = newInfo;
		}
		
		if (out != null) {
			out.println(messageString);
		}
		
	}

	/**
	 * Forwards only exception events to the owner; every other callback does nothing, and the
	 * boolean ones return true.
	 */
	class ExceptionNotifier implements EventNotifier {
		ExceptionPlugin owner;

		public ExceptionNotifier(ExceptionPlugin owner) {
			this.owner = owner;
		}

		public void vmStartEvent(VMStartEvent e) {

		}

		public void vmDeathEvent(VMDeathEvent e) {

		}

		public void vmDisconnectEvent(VMDisconnectEvent e) {

		}

		public void threadStartEvent(ThreadStartEvent e) {

		}

		public void threadDeathEvent(ThreadDeathEvent e) {

		}

		public void classPrepareEvent(ClassPrepareEvent e) {

		}

		public void classUnloadEvent(ClassUnloadEvent e) {

		}

		public boolean breakpointEvent(BreakpointEvent e) {
			return true;
		}

		public void fieldWatchEvent(WatchpointEvent e) {

		}

		public boolean stepEvent(StepEvent e) {
			return true;
		}

		public void exceptionEvent(ExceptionEvent e) {
			owner.exceptionEvent(e);
		}

		public boolean methodEntryEvent(MethodEntryEvent e) {
			return true;
		}

		public void methodExitEvent(MethodExitEvent e) {

		}

		public void vmInterrupted() {

		}
	}
	
	/**
	 * This is just a holder of an exception message. The field next
	 * act as a linked list for multiple exceptions in a given thread.
	 */
	class ExceptionInfo{
		String message;
		ExceptionInfo next;
	}

}
