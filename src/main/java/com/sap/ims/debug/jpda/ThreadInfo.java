/*
 * Wraps one JDI ThreadReference and turns its state into text: a display name with status, a stack
 * listing printed to standard output or returned as strings, and a status word for each JDI status
 * constant. It also suspends, resumes and single-steps the thread. A step first deletes the
 * thread's old step request, then creates a one-shot line step that skips JDK packages and
 * suspends only this thread, and finally resumes the thread so the step can happen. Equality and
 * hash code follow the wrapped reference, so wrappers of the same thread match in lists.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThreadInfo {
	/**
	 * Public and read directly by ThreadManager, which compares threads through inner.uniqueID().
	 */
	public	ThreadReference	inner;
	
    public ThreadInfo(ThreadReference inner) {
        this.inner = inner;
    }
    
    public void dumpStack() {
		List stack = null;
		
		try {
			// JDI only returns frames for a suspended thread; otherwise it throws
			// IncompatibleThreadStateException and this method prints a message and stops.
			stack = inner.frames();
		}
		catch (IncompatibleThreadStateException e) {
			System.out.println("Current thread isn't suspended.");
			return;
		}
		if (stack == null) {
			System.out.println("Thread is not running (no stack).");
		}
		else {
			int nFrames = stack.size();
			for (int i = 0; i < nFrames; i++) {
				StackFrame frame = (StackFrame)stack.get(i);
				Location loc = frame.location();
				Method meth = loc.method();
				// Frames are numbered from 1, top frame first, giving lines like "  [1]
				// com.x.Foo.bar (Foo.java:42)".
				System.out.print("  [" + (i + 1) + "] ");
				System.out.print(meth.declaringType().name());
				System.out.print('.');
				System.out.print(meth.name());
				System.out.print(" (");
				if (meth.isNative()) {
					System.out.print("native method");
				} else if (loc.lineNumber() != -1) {
					try {
						System.out.print(loc.sourceName());
					} catch (AbsentInformationException e) {
						System.out.print("<unknown>");
					}
					System.out.print(':');
					System.out.print(loc.lineNumber());
				} 
				System.out.print(')');
				System.out.println();
			}
		}
	}
    
    /**
     * Static so it can label any ThreadReference; a suspended running thread named main gives
     * "[main](running (suspended))".
     */
    public static String getDisplayName(ThreadReference inner) {
    	// The thread object may have been GCed.
    	if (!inner.isCollected()) {
    		return "[" + inner.name() + "]" + "(" + getFullStatus(inner) + ")";
    	}
    	else {
    		return "[Garbage collected]";
    	}
    }
    
    public String getDisplayName() {
    	return getDisplayName(inner);
    }
    
    public String toString() {
    	return getDisplayName();
    }
    
    public int getStatusInt() {
  		return inner.status();
    }
    
    public void printCurrentLocation() {
    	Utility.printStackTrace(inner);
    }
    
    /**
     * Maps JDI status constants to words; any other value, including THREAD_STATUS_UNKNOWN, falls
     * through to "unknown".
     */
    public static String getStatus(int status) {
    	String statusString = "unknown";

    	if (status == ThreadReference.THREAD_STATUS_MONITOR) {
            statusString = "monitor";
        }
        else if (status == ThreadReference.THREAD_STATUS_NOT_STARTED) {
            statusString = "not started";
        }
        else if (status == ThreadReference.THREAD_STATUS_RUNNING) {
            statusString = "running";
        }
        else if (status == ThreadReference.THREAD_STATUS_SLEEPING) {
            statusString = "sleeping";
        }
        else if (status == ThreadReference.THREAD_STATUS_ZOMBIE) {
        	statusString = "zombie";
	    }
	    else if (status == ThreadReference.THREAD_STATUS_WAIT) {
	        statusString = "wait";
	    }
        return statusString;
    }
    
    /*
     * Return the current status of this thread as a string 
     */
    private static String getFullStatus (ThreadReference thr) {
    	// Suffixes are appended in a fixed order, so a thread stopped at a breakpoint and
    	// suspended reads "running (at breakpoint) (suspended)".
    	String statusString = getStatus(thr.status());
        if (thr.isAtBreakpoint()) {
            statusString += " (at breakpoint)";
        }
        if (thr.isSuspended()) {
        	statusString += " (suspended)";
        }
        return statusString;
    }
    
    public void suspend() {
    	inner.suspend();
    }

    public void resume() {
    	inner.resume();
    }

	/**
	 * Like stepOut and stepIn, this steps by whole source lines and differs only in the step
	 * depth.
	 */
	public void next() {
		step(StepRequest.STEP_LINE, StepRequest.STEP_OVER);
	}

	public void stepOut() {
		step(StepRequest.STEP_LINE, StepRequest.STEP_OUT);
	}
	
	public void stepIn() {
		step(StepRequest.STEP_LINE, StepRequest.STEP_INTO);
	}
	
	// Step the current thread in the given step size and step depth.
	public void step(int stepSize, int stepDepth) {
		ThreadReference thread = inner;
		// Remove a previous step request if it belongs to the same thread
		clearPreviousStep(thread);
		
		EventRequestManager reqMgr = thread.virtualMachine().eventRequestManager();
		StepRequest request = reqMgr.createStepRequest(thread, stepSize, stepDepth);
				
		// The exclusion patterns keep the step from stopping inside JDK library classes.
		addExcludes(request);
		// A count filter of 1 makes the request fire once, after which JDI expires it.
		request.addCountFilter(1);
		// When the step completes, only the stepping thread is suspended and other threads keep
		// running.
		request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		request.enable();
		// The thread must already be suspended; resuming lets it run until the step event stops it
		// again.
		thread.resume();
	}

	private void addExcludes(StepRequest request) {
		Iterator iter = excludes().iterator();
		while (iter.hasNext()) {
			String pattern = (String)iter.next();
			request.addClassExclusionFilter(pattern);
		}
	}

	// Packages excluded while stepping.
	private List excludes() {
		// A new list is built on each call; each entry is a JDI class exclusion pattern with a
		// trailing wildcard.
		List result = new ArrayList();
		result.add("java.*");
		result.add("javax.*");
		result.add("sun.*");
		result.add("com.sun.*");
		return result;
	}
	
	// Remove a previous step request if it belongs to the same thread.
	private void clearPreviousStep(ThreadReference thread) {
		EventRequestManager mgr = thread.virtualMachine().eventRequestManager();
		List requests = mgr.stepRequests();

		Iterator iter = requests.iterator();
		while (iter.hasNext()) {
			StepRequest request = (StepRequest)iter.next();
			// At most one matching request is deleted, because the loop stops at the first match.
			if (request.thread().equals(thread)) {
				mgr.deleteEventRequest(request);
				break;
			}
		}
	}
    
    /**
     * Builds the same frame text as dumpStack, but without numbers or the space before "(". It
     * also prints the suspended and breakpoint flags, and returns the single entry "not suspended"
     * when the thread is not suspended or frames() fails.
     */
    public String[] stack()
    {
    	try 
    	{
    		System.out.println("suspended : " + inner.isSuspended());
    		System.out.println("breakpoint : " + inner.isAtBreakpoint());
    		if (inner.isSuspended())
    		{
    	 		List frames = inner.frames();
		 		String[] result = new String[frames.size()];
    			
		 		for (int i = 0; i < frames.size(); i++)
		 		{
					StackFrame frame = (StackFrame) frames.get(i);
					Location loc = frame.location();
					Method meth = loc.method();
					result[i] = meth.declaringType().name();
					result[i] += '.';
					result[i] += meth.name();
					result[i] += "(";
					if (meth.isNative())
					{
						result[i] += "native method";
					}
					else if (loc.lineNumber() != -1)
					{
						try 
						{
							result[i] += loc.sourceName();
						}
						catch (AbsentInformationException e)
						{
							result[i] += "<unknown>";
						}	
						result[i] += ':';
						result[i] += loc.lineNumber();
					} 
					result[i] += ')';
				}	
	    		return result;
    		}
    	}
		catch (IncompatibleThreadStateException e) 
    	{
			e.printStackTrace();
		}
    	return new String[] { "not suspended" };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThreadInfo that = (ThreadInfo) o;

        // Delegates to ThreadReference.equals, so two wrappers around the same mirror are equal,
        // matching hashCode below.
        if (inner != null ? !inner.equals(that.inner) : that.inner != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return inner != null ? inner.hashCode() : 0;
    }
}
