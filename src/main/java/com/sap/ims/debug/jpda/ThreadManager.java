/*
 * Keeps a cached list of ThreadInfo wrappers for one connected VM. The list is filled from
 * vm.allThreads() whenever it is empty and is then kept current through addThread and
 * removeThread. Threads can be looked up by unique id, by an id token, or by display name. Every
 * read and change of the list synchronizes on the list itself. The constructor registers itself on
 * the connection, so the connection's vm must already be set.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.tools.jdi.ThreadReferenceImpl;

import java.util.ArrayList;
import java.util.List;

public class ThreadManager {
    public VMConnection vmConnection;
    public VirtualMachine vm;
    /**
     * The list object doubles as the lock for all access to the cache.
     */
    public final List threads	= new ArrayList();
    public static boolean		showOnlySuspended = false;
   
    public ThreadManager(VMConnection vmConnection) {
        this.vmConnection = vmConnection;
        this.vm = vmConnection.vm;
        // Back-reference so the connection can reach this manager through its tm field.
        this.vmConnection.tm = this;                
    }
   
    // Token is a JDI unique id, optionally prefixed with t@.
    public ThreadInfo getThread(String idToken) {
    	// "t@26" and "26" both resolve to the thread with unique id 26; a token that is not a
    	// number gives null.
    	if (idToken.startsWith("t@")) {
    		idToken = idToken.substring(2);
    	}
    	ThreadInfo tinfo;
    	try {
    		// Long.decode also accepts hex and octal forms, so "0x1a" and "032" both mean 26.
    		long threadId = Long.decode(idToken).longValue(); 
    		tinfo = getThread(threadId);
    	}
    	catch (NumberFormatException e) {
    		tinfo = null;
    	}
    	return tinfo;
    }

    public void commandThreadGroups() {
		// point to top level thread groups.
		List list = vm.topLevelThreadGroups();
		
		// if there is no groups NOT a big deal.
		for (int i = 0; i < list.size(); i++) {
			ThreadGroupReference next = (ThreadGroupReference)list.get(i);
			// Prints each top-level group as "index. description name", with the index starting at
			// 0; an empty list prints nothing.
			System.out.println("" + i + ". " + Utility.description(next) + " " + next.name());
		}		
	}
    
    public ThreadInfo getThread(long id) {
    	ThreadInfo result = null;
    	List threads = allThreads();
    	
    	// under the list's lock, as thread start and death events change it
    	synchronized (threads) {
    	for (int i = 0; i < threads.size(); i++) {
    		ThreadInfo ti = (ThreadInfo)threads.get(i); 
    		if (ti.inner.uniqueID() == id) {
    			result = ti;
    			break;
    		}
    	}
    	}
    	return result;
    }
    
    public ThreadInfo getThreadByName(String displayName) {
    	List list = allThreads();
    	synchronized (list) {
    	for (int i = 0; i < list.size(); i++) {
    		ThreadInfo info = (ThreadInfo)list.get(i);
    		// Display names include the status text, so a match needs the current status too, such
    		// as "[main](running)".
    		if (info.getDisplayName().equals(displayName)) {
    			return info;
    		}
    	}
    	}
    	return null;
    }
    
	public List allThreads() {
		synchronized (threads) {
			// Fills the cache lazily; if every thread has been removed, the next call reloads the
			// list from the VM.
			if (threads.size() == 0) {
	  	      List list = vm.allThreads();
	  	      for (int i = 0; i < list.size(); i++) {
	  	      	 threads.add(new ThreadInfo((ThreadReferenceImpl)list.get(i)));
	  	      }
			}
		}
		return threads;
	}
    
    public void addThread(ThreadReference newThread) {
    	// Holding the lock while calling allThreads is fine because Java monitors are reentrant.
    	synchronized (threads) {
	    	List list = allThreads();
	    	for (int i = 0; i < list.size(); i++) {
	    		ThreadInfo next = (ThreadInfo)list.get(i);
	    		// A thread already in the list by unique id is ignored, so no duplicates are
	    		// added.
	    		if (next.inner.uniqueID() == newThread.uniqueID()) {
	    			return;
	    		}
	    	}
	    	list.add(new ThreadInfo(newThread));
    	}
    }
      
    public void removeThread(ThreadReference deadThread) {
    	synchronized (threads) {
	    	List list = allThreads();
	    	int index = -1;
	    	for (int i = 0; i < list.size(); i++) {
	    		ThreadInfo next = (ThreadInfo)list.get(i);
	    		if (next.inner.uniqueID() == deadThread.uniqueID()) {
	    			index = i;
	    			break;
	    		}
	    	}
	    	// A thread not found in the list leaves it unchanged.
	    	if (index != -1) {
	    		list.remove(index);
	    	} 
    	}
    }

    public void printCurrentLocation(ThreadInfo tinfo) {
    	tinfo.printCurrentLocation();
    }
}
