package com.sap.ims.debug.jpda;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

public class BreakpointManager{
  VMConnection connection;
  // keep VM reference
  VirtualMachine vm;
  EventHandler thisHandler;
  /**
   * Replaced by a new array on every add or remove rather than changed in place, so a reader
   * holding the old array keeps a consistent snapshot.
   */
  EventNotifier[] notifiers = new EventNotifier[0];

  /**
   * Registers itself on the connection before building its EventHandler, and uses the connection's
   * VirtualMachine for all request creation.
   */
  public BreakpointManager(VMConnection vmConnection) {
    this.connection = vmConnection;
    this.vm = vmConnection.vm;
    vmConnection.bm = this;
    thisHandler = new EventHandler(this);

  }
  
  
  
  public synchronized void addNotifier(EventNotifier notifier)
  {
      EventNotifier[] newNotifiers = new EventNotifier[notifiers.length + 1];

      System.arraycopy(notifiers, 0, newNotifiers, 0, notifiers.length);
      newNotifiers[notifiers.length] = notifier;
      this.notifiers = newNotifiers;
  }

  public synchronized void removeNotifier(EventNotifier notifier)
  {
      int index = -1;
      for (int i = 0; i < notifiers.length; i++)
      {
        EventNotifier checkedNotifier = notifiers[i];
          if (checkedNotifier == notifier)
          {
              index = i;
              break;
          }
      }
      if (index == -1) return;

      EventNotifier[] newNotifiers = new EventNotifier[notifiers.length - 1];
      // j stays one behind i after the removed slot, so removing index 1 of [a, b, c] yields [a,
      // c]; an unknown notifier returned early above.
      for (int i = 0, j = 0; i < notifiers.length; i++, j++)
      {
          if (i != index)
              newNotifiers[j] = notifiers[i];
          else
              j--;
      }
      notifiers = newNotifiers;
  }
  
  /**
   * A null className gives JDI a null type, which watches every exception; the throwing thread is
   * suspended alone.
   */
  public ExceptionRequest createExceptionBreakpoint(String className, boolean notifyCaught, boolean notifyUncaught) throws Exception{
  	ReferenceType refType = null;
  	if(className != null){
  		Object classObj = ClassManager.findClass(this.vm, className);
  		refType = (ReferenceType)classObj;
  	}
		ExceptionRequest result = vm.eventRequestManager().createExceptionRequest(refType, notifyCaught, notifyUncaught);
		result.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		result.enable();
		return result;
  }
  
  /**
   * Fires on entry to any method of the given type or its subtypes, suspending only that thread.
   */
  public MethodEntryRequest createMethodBreakpoint(ReferenceType ref) throws Exception{
  	MethodEntryRequest mer = vm.eventRequestManager().createMethodEntryRequest();
    mer.addClassFilter(ref);
    mer.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    mer.enable();
    return mer;
  }
  
  /**
   * Collects method locations first, then turns each into an enabled breakpoint. An unknown class
   * returns an empty array; an interface is expanded to all its implementors only when withChilds
   * is set, and an error during that expansion stops it while keeping the locations already found.
   */
  public BreakpointRequest[] createMethodBreakpoint(String className, String methodName, boolean withChilds) throws Exception{
		List locationsList = new ArrayList();
		ReferenceType inner = getFirstClass(className);
		if(inner != null){
		if(inner instanceof InterfaceType){
			if(withChilds){
				try{
			  	List implementors = ClassManager.getAllImplementors((InterfaceType)inner);
					for (int i = 0; i < implementors.size(); i++) {
						ClassType next = (ClassType)implementors.get(i);
						Location[] locations = Utility.location(next.name(), methodName);
				    for (int j = 0; j < locations.length; j++) {
							Location location = locations[j];
							locationsList.add(location);
				    }
					}
		  	}
		  	catch (Exception e) {
		  		e.printStackTrace();
		  	}
			}
			else{
	  		System.out.println("could not add breakpoint to an interface ! " + className);
	  	}
		}
		else {	
			Location[] locations = Utility.location(className, methodName);
	    for (int i = 0; i < locations.length; i++) {
				Location location = locations[i];
				locationsList.add(location);
	    }
		}
		}
		// Each location gets its own request, logged with its class loader id.
		BreakpointRequest[] result = new BreakpointRequest[locationsList.size()];
		for (int i = 0; i < result.length; i++) {
			Location next = (Location)locationsList.get(i);
			result[i] = vm.eventRequestManager().createBreakpointRequest(next);
			result[i].setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);												
			result[i].enable();
			String message = "Created breakpoint for class : " + next.declaringType().name() + ", method : " + next.method().name() + ", line : " + next.lineNumber() + 
											  ", loader : " + new ClassLoaderInfo(next.declaringType().classLoader()).getId();
			System.out.println(message);
		}
		return result;
  }
  	
  /**
   * Gives the smallest source line of a method, or for a constructor the line of its first listed
   * location; locations at 14, 11 and 20 give 11. Returns 0 when there are no locations or no line
   * information, which callers treat as no breakpoint.
   */
  private int getFirstLineNumber(Method method){
		try {
	  	List list = method.allLineLocations();
  		int smallestLine = Integer.MAX_VALUE;
  		if(method.isConstructor() == false){
		  	for (int j = 0; j < list.size(); j++) {
        	Location currentLineLocation = (Location)list.get(j);
        	if(currentLineLocation.lineNumber() < smallestLine){
        		smallestLine = currentLineLocation.lineNumber();
        	}
        }
				
  		}
  		else if(list.size() > 0){
					Location currentLineLocation = (Location)list.get(0);
					smallestLine = currentLineLocation.lineNumber();
 			}
  		if(smallestLine == Integer.MAX_VALUE){
  			return  0;
  		}
    	return  smallestLine;
  	} 
  	catch (AbsentInformationException e) {
  		System.out.println("missing line information for : " + method);
  		return 0;
  	}
    		
  }
  
  /**
   * Takes the first entry when findClasses returns several; null when none is loaded.
   */
  private ReferenceType getFirstClass(String className){
  	ClassInfo[] classes = connection.cm.findClasses(className);
  	if(classes != null && classes.length > 0){
  		return classes[0].inner;
  	}
  	return null;
  	
  }
  
  public BreakpointInfo createLineBreakpoint(final String className, final int lineNumber, boolean withRequest,final BreakpointInfo info) throws Exception {
			final BreakpointInfo result = new BreakpointInfo();
    	result.className = className;
    	result.lineNumber = lineNumber;
 		  // prepareRequest
			ClassPrepareRequest request = vm.eventRequestManager().createClassPrepareRequest();
			request.addClassFilter(className);
			// Count filter 1 makes the prepare event fire only for the first matching class.
			request.addCountFilter(1);
			request.enable();
    	result.request = request;
    	
    	
      try
      {
        
        if(lineNumber == 1){
        int[] lines = null;
        ReferenceType inner = getFirstClass(className);
				if(inner != null){
					Method[] methodNames = Utility.getMethods(inner,false);
        	lines = new int[methodNames.length];
        	for (int j = 0; j < methodNames.length; j++) {
						Method methodName = methodNames[j];
						if(methodName != null){
  						lines[j] = getFirstLineNumber(methodName);
  					}
					}
				}
				// Class not loaded yet: a lazy breakpoint, set up when the class is prepared.
				if(lines == null){
					result.status = BreakpointInfo.INITIAL;
					return result;
				}
					ArrayList lazyBreakpoints = LightDebugger.breakpoints;
					BreakpointInfo referenceBreakpoint = info;		
  				// Methods with no line info give 0 and are skipped by the nextLine >= 1 check.
  				Arrays.sort(lines);
  				// Without a reference breakpoint nothing is created; otherwise each first line
  				// becomes its own breakpoint sharing the reference's handler, and the whole-class
  				// entry is dropped from LightDebugger.breakpoints. Methods starting at 0, 8 and 30
  				// give breakpoints at 8 and 30.
  				if(referenceBreakpoint != null){
  					for (int i = 0; i < lines.length; i++) {
  						int nextLine = lines[i];
  						if(nextLine >= 1){
  							LightDebugger.singleton.createLineBreakpoint(className,nextLine,referenceBreakpoint.breakpointHandler);
  						}
  					}
		   	lazyBreakpoints.remove(referenceBreakpoint);
				}    
        // status is never set on this path, so it keeps its default 0, which equals INITIAL.
        return result;
       }
       
       // Also stops in overriding methods: the method at this line is identified by name and
       // signature, and each subclass declaring the same pair gets a breakpoint at its first line.
       if(info.childsAlso){
				List temp = Utility.location(className, lineNumber);
				if(temp != null && temp.size() > 0){
					Location tempLocation = (Location)temp.get(0);
					final Method method = tempLocation.method();
					final String methodName = method.name();
					final String methodSignature = method.signature();
					final ReferenceType inner = getFirstClass(className);
					if(inner != null){
				 	// Runs later on the Swing event thread, after this method has returned.
				 	SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								ClassType clazz = (ClassType)inner;
				  			List subclasses = ClassManager.getAllSubclasses(clazz);
				  			for (int i = 0; i < subclasses.size(); i++) {
				  				ClassType clazzNext = (ClassType)subclasses.get(i);
					  			List allMethods = clazzNext.methods();
					  			Method overridenMethod = null;
					  			for (int j = 0; j < allMethods.size(); j++) {
											Method nextMethod = (Method)allMethods.get(j);
											if	(nextMethod.name().equals(methodName) && 
													 nextMethod.signature().equals(methodSignature)){
													 overridenMethod = nextMethod;
													 break;
											}
										}
										if(overridenMethod != null){
											int firstLine = getFirstLineNumber(overridenMethod);
											if(firstLine != 0){
												try{
													LightDebugger.singleton.createLineBreakpoint(clazzNext.name(),firstLine,info.breakpointHandler);
												}
												catch(Exception e){
													e.printStackTrace();
												}
											}
										}
										// The breakpoint view is refreshed once per subclass,
										// whether or not a breakpoint was added.
										LightDebugger.singleton.refreshBreakPoints();
				  			}
							}
					});	  			
			 		}
				}
			}
       List locations =  Utility.location(className, lineNumber);
       for (int i = 0; i < locations.size(); i++)
       {
           Location location = (Location)locations.get(i);
           // The request list is re-read for each location, so a request made for an earlier
           // location is seen.
           BreakpointRequest[] all = listBreakpoints();
           boolean alreadyCreated = false;
           // check if not created already
           for (int j = 0; j < all.length; j++)
           {
               BreakpointRequest next = all[j];
               if(next.location().equals(location))
               {
                   alreadyCreated = true;
                   break;
               }
           }
           String message = "Created breakpoint for class : " + location.declaringType().name() + ", method : " + location.method().name() + ", line : " + location.lineNumber() + 
        	  ", loader : " + new ClassLoaderInfo(location.declaringType().classLoader()).getId();
        	  // The caller's info takes the method name of each location in turn, keeping the
        	  // last.
        	  info.methodName = location.method().name();
           // A duplicate location is not given a second request but still counts as resolved.
           if (alreadyCreated)
           {
               result.status = BreakpointInfo.RESOLVED;
        	  System.out.println(message);
           }
           else
           {
               BreakpointRequest breakpointRequest = vm.eventRequestManager().createBreakpointRequest(location);
               System.out.println(message);
               breakpointRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
               breakpointRequest.enable();
               result.status = BreakpointInfo.RESOLVED;
           }
       }
      }
      // Class not loaded
      catch (ClassNotFoundException e)
      {
      	// Thrown while resolving locations of a class that is not loaded; INITIAL marks the
      	// breakpoint for later setup.
      	System.out.println("Class : " + className + " is not yet loaded. This will be a lazy settup breakpoint.");
          result.status = BreakpointInfo.INITIAL;
      }
      return result;
  }

  public BreakpointInfo createLineBreakpoint(String className, int lineNumber, BreakpointInfo info) throws Exception{
    return createLineBreakpoint(className,lineNumber,true,info);
  }

  /**
   * Removes all breakpoint requests of the VM's request manager; class-prepare and exception
   * requests stay.
   */
  public void deleteAllBreakpoints() {
    EventRequestManager eventRequestManager = vm.eventRequestManager();
    eventRequestManager.deleteAllBreakpoints();
  }

  public void deleteBreakpoint(BreakpointRequest request) {
    EventRequestManager eventRequestManager = vm.eventRequestManager();
    eventRequestManager.deleteEventRequest(request);
  }
  
  public void deleteBreakpoints(String className) throws Exception{
  	try
      {
				BreakpointRequest[] all = listBreakpoints();
        for (int j = 0; j < all.length; j++)
        {
        	BreakpointRequest next = all[j];
        	if(next.location().declaringType().name().equals(className)){
        		// a request on line 1 goes itself: by its line it would mean the whole class again
        		if(next.location().lineNumber() == 1){
        			deleteBreakpoint(next);
        		}else{
        			deleteBreakpoint(className,next.location().lineNumber());
        		}
        	}
       	}
    	}
    	catch(ClassNotFoundException e){
  		
    	}
  }
  

  /**
   * Line 1 removes every breakpoint in the class. Otherwise the request at that line is removed;
   * the method name identifies a request of a method without line information.
   */
  public void deleteBreakpoint(String className, String method, int lineNumber) throws Exception{
  	if(lineNumber == 1){
  		deleteBreakpoints(className);
  		return;
  	}
  	BreakpointRequest[] all = listBreakpoints();
    for (int j = 0; j < all.length; j++)
    {
    		BreakpointRequest next = all[j];
    		if(next.location().declaringType().name().equals(className)){
    			if( next.location().lineNumber() == lineNumber || (next.location().lineNumber() == -1 &&
    					next.location().method().name().equals(method))){
    					vm.eventRequestManager().deleteEventRequest(next);
    					System.out.println("remove breakpoint class : " + className + ", method : " + method + ", line : "+lineNumber);
    				}
    		}
     }
  }
  
  public void deleteBreakpoint(String className, int lineNumber) throws Exception{
   // With a null method the name test never matches, so only requests at exactly this line are
   // removed.
   deleteBreakpoint(className,null,lineNumber);
  }

  /**
   * Copies JDI's breakpoint request list into an array, a snapshot callers can delete from while
   * iterating.
   */
  public BreakpointRequest[] listBreakpoints() {
    EventRequestManager eventRequestManager = vm.eventRequestManager();
    List list = eventRequestManager.breakpointRequests();
    BreakpointRequest[] result = new BreakpointRequest[list.size()];
    for (int i = 0; i < result.length; i++) {
     result[i] = (BreakpointRequest)list.get(i);
    }
    return result;
  }
}
