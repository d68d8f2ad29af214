/*
 * Traces entries into configured methods of the debugged VM. start shows a configuration dialog,
 * writes the chosen targets to a timestamped trace file, and chains the entries per class name in
 * configuredLocations. For each distinct class it then creates method entry breakpoints, or a
 * one-shot class prepare request when the class is not yet loaded. The inner CurrentNotifier adds
 * breakpoints when a configured class is prepared and passes method entry events to methodEvent.
 * methodEvent matches each event against the class's chain and writes the stack and argument
 * values, or counts the event as skipped. stop disables every request, closes the file and shows
 * its content in a dialog.
 */
package com.sap.ims.debug.plugins.tracing;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.PluginConfigDialog;
import com.sap.ims.debug.gui.UserObject;
import com.sap.ims.debug.jpda.ClassInfo;
import com.sap.ims.debug.jpda.EventNotifier;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;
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
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.MethodEntryRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class MethodTracePlugin implements PluginInterface {

    public static String PluginName = "Tracing Methods";

	Properties pluginProperties;
	
	boolean started = false;
	
	PrintStream out = null;
	File file = null;
	CurrentNotifier breakpointHandler;
	/**
	 * Every method entry request is kept here so stop can disable it.
	 */
	ArrayList methodBreakpoints = new ArrayList();
	/**
	 * The pending class prepare requests are kept here so stop can disable any that never fired.
	 */
	ArrayList classRequests = new ArrayList();
	
	/**
	 * Maps a class name to the head of a chain of MethodTraceInfo entries. methodEvent and
	 * classPrepareEvent look classes up here by exact name, and stop clears it.
	 */
	HashMap configuredLocations = new HashMap();
	
	LightDebugger main;
	
    public MethodTracePlugin() {
        this.pluginProperties = new Properties();
    }

    public boolean helpInHTMLFormat() {
        return false;
    }

    public String getAuthor() {
        return "Alex Sample (X000000)";
    }

    public String getName() {
        return PluginName;
    }

    public String getHelp() {
        return "When started this plugin will trace all specified methods";
    }

    public boolean isStarted() {
        return started;
    }

    public boolean needsConnection() {
        return true;
    }

    public void connected() {        
    }

    public void disconnected() {
    }

    public Properties getProperties() {
        return pluginProperties;
    }

    public boolean setProperties(Properties props) throws Exception {
        pluginProperties = props;
        return false;
    }
    
    /**
     * The last selection is handed back to createDialog on the next start.
     */
    PluginConfigDialog.MethodTraceInfo[] saved;
    
    public void start(LightDebugger main) throws Exception {
        try {
            this.main = main;
            // Both counters restart at zero each time tracing starts, so the totals in the file
            // cover one run.
            skippedEventCount = 0;
            recordedEventCount = 0;
            
            PluginConfigDialog configDialog = new PluginConfigDialog("SAP Light Debugger 1.0 " + PluginName, null);
            configDialog.createDialog(main, 3, saved);
            int result = configDialog.getInputOption();
            // An input option of 2 returns at once, without touching started, the file or any
            // request.
            if(result == 2){
                return;
            }
           
            PluginConfigDialog.MethodTraceInfo[] methodTraceInfos = configDialog.getMethodTraceInfo();
            saved = methodTraceInfos;
            
            if(methodTraceInfos == null || methodTraceInfos.length == 0){
                return;
            }
            
            if(out == null){
                try {
                    file = new File(Utility.getLogDir(), "./method_trace_" + System.currentTimeMillis() + ".trc");
                    System.out.println("use tracing file : " + file.getCanonicalPath());
                    out = new PrintStream(new FileOutputStream(file, true), true);
                    Utility.dumpHeader(out, "SAP Light Debugger 1.0", file);
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
            
            out.println("Tracing methods : ");
            for (int i = 0; i < methodTraceInfos.length; i++) {
                PluginConfigDialog.MethodTraceInfo methodTraceInfo = methodTraceInfos[i];
                out.println("class " + methodTraceInfo.className);
                
                if(methodTraceInfo.methodName != null){
                    out.println("method " + methodTraceInfo.methodName);
                    
                    if(methodTraceInfo.paramCount != null){
                        out.println("param count " + methodTraceInfo.paramCount);
                    }else{
                        out.println("all parameters count");
                    }
                }else{
                    out.println("all methods");
                }
                out.println();
            }
            
            HashSet tracedClasses = new HashSet();
           for (int i = 0; i < methodTraceInfos.length; i++) {
                PluginConfigDialog.MethodTraceInfo methodTraceInfo = methodTraceInfos[i];
                String className = methodTraceInfo.className;
                
                // every class keeps a linked list of all its configured entries
                PluginConfigDialog.MethodTraceInfo prev = (PluginConfigDialog.MethodTraceInfo) configuredLocations.get(className);
                // The saved array is passed back to the dialog and its objects may come back on
                // the next start, so each entry's old link is cleared before chaining. Otherwise a
                // chain could carry over stale entries.
                methodTraceInfo.next = null;
                if(prev == null){
                    configuredLocations.put(className, methodTraceInfo);
                }else{
                    while(prev.next != null){
                        prev = prev.next;
                    }
                    prev.next = methodTraceInfo;
                }
                
                // Several entries for the same class all join its chain, but only the first one
                // creates a request. For example, two entries for one class give a chain of two
                // and one breakpoint.
                if(tracedClasses.contains(className)){
                    continue;
                }
                
                tracedClasses.add(className);
                
                // Every returned match gets its own method entry request.
                ClassInfo[] classes = main.connection.cm.findClasses(className);
                if(classes != null && classes.length > 0){
                    out.println("class " + className + " is already loaded, immediately start tracing");
                    out.println();
                    addBreakpoint(classes);
                }else{
                    out.println("class " + className + " is not loaded, this will be lazy tracing");
                    out.println();                    
                    ClassPrepareRequest request = main.connection.vm.eventRequestManager().createClassPrepareRequest();
                    request.addClassFilter(className);
                    // With a count filter of 1, JDI reports only the first prepare of that class
                    // and then expires the request.
                    request.addCountFilter(1);
                    request.enable();
                    classRequests.add(request);
                }
                
            }
           
           // The notifier is registered once and reused until stop removes it.
           if (breakpointHandler == null) {
               breakpointHandler = new CurrentNotifier(this);
               main.connection.bm.addNotifier(breakpointHandler);
           }
        	
        	
        } catch (Exception e1) {
            e1.printStackTrace();
            started = false;            
            return;
        }
        System.out.println("start method tracing");
        started = true;
    }

    private void addBreakpoint(ClassInfo[] classes) throws Exception{
        for (int j = 0; j < classes.length; j++) {
            ClassInfo classInfo = classes[j];
            addBreakpoint(classInfo.inner);
        }
    }
    
    private void addBreakpoint(ReferenceType clazz) throws Exception{
    	MethodEntryRequest request = main.connection.bm.createMethodBreakpoint(clazz);
        methodBreakpoints.add(request);
    }
   
    public void stop() throws Exception {
        // Each request is disabled, then the list is cleared below, so a new start begins with no
        // requests.
        if(methodBreakpoints != null){
            for (int i = 0; i < methodBreakpoints.size(); i++) {
                MethodEntryRequest request = (MethodEntryRequest)methodBreakpoints.get(i);
                request.disable();
            }
        }
        configuredLocations.clear();
        
        for (int i = 0; i < classRequests.size(); i++) {
            ClassPrepareRequest request = (ClassPrepareRequest) classRequests.get(i);
            request.disable();
        }
        classRequests.clear();        
        methodBreakpoints.clear();
        
        if (breakpointHandler != null) {
            main.connection.bm.removeNotifier(breakpointHandler);
        }
        breakpointHandler = null;
        if (out != null) {
            out.println("recorded method events : " + recordedEventCount + "\r\n");
            out.close();
            out = null;
        }
        
        // Reads the whole trace back into memory to show it; the bytes are decoded with the
        // platform default charset as one stream, so no character is split between chunks.
        if(file != null){           
            StringBuffer buffer = new StringBuffer();
            // The file was closed just above, so the whole trace including the final count line is
            // on disk before it is read.
            InputStreamReader in = new InputStreamReader(new FileInputStream(file));
            char[] array = new char[1024];
            int read = 0;
            while((read = in.read(array)) != -1){
                buffer.append(array, 0, read);
            }
            in.close();
            file = null;
            String s = buffer.toString();
            Utility.createDialog("Method traces", s, MainFrame.frame, false);
        }
        
        System.out.println("stop method tracing");
        started = false;
    }
    
    /***
     * Only invocations of the configured methods are traced, together with
     * the thread, its stack trace and the parameter values. All other method
     * entry events are just counted as skipped.
     */
    int skippedEventCount;
    int recordedEventCount;
    /**
     * Looks up the chain for the event's declaring class and traces the event on the first entry
     * that matches. An entry matches when it has no method name, or when it has this method's name
     * and either no parameter count or a count equal to the argument count. For example, an entry
     * ("run", "2") matches run(int, String), because 2 becomes "2". A count written as "02" would
     * never match, since the comparison is on strings.
     */
    public void methodEvent(MethodEntryEvent e) {
       
        // The key is the class that declares the method, so an inherited method is only traced
        // when its declaring class is configured.
        String className = e.location().declaringType().name();
        String methodName = e.method().name();
        
        int paramCount = 0;
        
        try {
            // If an argument type is not loaded, paramCount stays 0, and only entries with a count
            // of "0" or none can match.
            paramCount = e.method().argumentTypes().size();
        } catch (ClassNotLoadedException e1) {
            e1.printStackTrace();
        }
        
        PluginConfigDialog.MethodTraceInfo config = (PluginConfigDialog.MethodTraceInfo) configuredLocations.get(className);
        
        boolean traceIt = false; 
        
        while(config != null){
        	if (config.methodName == null) {
        		traceIt = true;
        		break;
        	} else if (config.methodName.equals(methodName)) {
        		// method name specified, check parameter count
        		if (config.paramCount == null) {
        			// no parameter count specified, trace it
            		traceIt = true;
            		break;
            	}
        		if ((paramCount + "").equals(config.paramCount)) {
        			// we have hit a method with given name and parameter count, trace it
            		traceIt = true;
            		break;
            	}
        	} 
        	config = config.next;
        }
        
        if(traceIt){
            recordedEventCount++;
            long start = System.currentTimeMillis(); 
            ThreadInfo threadInfo = new ThreadInfo(e.thread());          
            UserObject[] stack = Utility.getStackTrace(threadInfo);        

            StringBuffer message = new StringBuffer();
            message.append(threadInfo.getDisplayName()).append("   ").append(new Date(start).toString()).append(" (").append(start).append(")").append("\r\n");
            for (int i = 0; i < stack.length; i++) {
                UserObject userObject = stack[i];
                String name = "  " + userObject.toString();
                message.append(name).append("\r\n");
            }
            
            try {
				// Declared parameters come from the method's local variable table, which throws
				// AbsentInformationException when the class has no such debug data.
				List list = e.method().arguments();
				
				if(list.size() > 0){
					message.append(" parameters : \r\n");
				}else{
					message.append(" no parameters\r\n");
				}
				
				for (int i = 0; i < list.size(); i++) {
					LocalVariable lv = (LocalVariable) list.get(i);
					try {
						// Each value is read from the top frame of the event thread, which is the
						// method just entered. If the thread is not suspended, that parameter's
						// line is left out.
						Value val = e.thread().frame(0).getValue(lv);
						String paramInfo = "       " + lv.name() + " = " + String.valueOf(val);
						message.append(paramInfo).append("\r\n");
					} catch (IncompatibleThreadStateException e1) {
						e1.printStackTrace();
					}
				}
				
			} catch (AbsentInformationException e1) {
				message.append(" no debug info ... \r\n");
			}
            message.append("=================================================" +"\r\n"+"\r\n");
            
            out.println(message);
            
        }else{
            skippedEventCount++;
            // Below 1000, a count line is written at every 100th skipped event (100, 200, …, 900).
            // From 1000 on, one is written only every 1000th, which keeps the file smaller when
            // most entries are skipped.
            if(skippedEventCount < 1000){
                //print on each 100 skipped
                if(skippedEventCount%100 == 0){
                    out.println("skipped method events : " +skippedEventCount+ "\r\n");
                }
            }else{
                //print on each 1000 skipped (reduce file size)
                if(skippedEventCount%1000 == 0){
                    out.println("skipped method events : " +skippedEventCount+ "\r\n");
                }
            }
        }
      
    }
        
    class CurrentNotifier implements EventNotifier {
        MethodTracePlugin owner;

        public CurrentNotifier(MethodTracePlugin owner) {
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

        /**
         * Fires for the one-shot prepare requests made in start. A breakpoint is added only when
         * the newly prepared class name has a configured chain, and any failure is printed and
         * swallowed.
         */
        public void classPrepareEvent(ClassPrepareEvent e) {
            try {
                String name = e.referenceType().name();
                
                Object config = configuredLocations.get(name);
                if(config != null){
                    out.println("class " + e.referenceType().name() + " is just loaded, immediately start tracing");
                    out.println();
                    addBreakpoint(e.referenceType());
                }                
                
            } catch (Exception e1) {
                e1.printStackTrace();
            }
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
        }

        /**
         * Any Throwable from methodEvent is swallowed, so one bad event does not stop later ones,
         * and the method always returns true.
         */
        public boolean methodEntryEvent(MethodEntryEvent e) {
            try {
                owner.methodEvent(e);
                    return true;
            } catch (Throwable e1) {
                return true;
            }
        }

        public void methodExitEvent(MethodExitEvent e) {

        }

        public void vmInterrupted() {

        }
    }
}
