/*
 * Describes one breakpoint as the GUI tracks it: class, optional method, line, status code and the
 * class-prepare request behind a lazy setup. Equality and hashing use only className and
 * lineNumber, so entries that differ just in method, handler or status count as the same
 * breakpoint.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.gui.handlers.BreakpointHandler;
import com.sun.jdi.request.ClassPrepareRequest;

public class BreakpointInfo {
  public static final int INITIAL = 0;
  public static final int RESOLVED = 1;
  public static final int ERROR = 2;
  public static final int REMOVED = 3;
  public static final int DISABLED = 4;
  public static final int METHOD_BREAKPOINT= -1;
  
  BreakpointHandler breakpointHandler;
  public String className;
  public String methodName;
  public boolean childsAlso;
  public int lineNumber=-1;
  public ClassPrepareRequest request;
  public int status;
  
  /**
   * A line of -1, which is the field default and the METHOD_BREAKPOINT value, marks a method
   * breakpoint.
   */
  public boolean isMethodBreakpoint(){
  	return lineNumber == -1;
  }

  public void setBreakpointHandler(BreakpointHandler breakpointHandler) {
    this.breakpointHandler = breakpointHandler;
  }

  public BreakpointHandler getBreakpointHandler() {
    return breakpointHandler;
  }

  public boolean equals(Object o) {
    if(this == o)return true;
    if(o == null || getClass() != o.getClass())return false;

    BreakpointInfo that = (BreakpointInfo) o;

    if(lineNumber != that.lineNumber)return false;
    if(className != null?!className.equals(that.className):that.className != null)return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = (className != null?className.hashCode():0);
    result = 29 * result + lineNumber;
    return result;
  }
  
  public String toString(){
  	String toString = className;
  	if(methodName != null){
  		toString += "." + methodName + "()";	
  	}
  	if(lineNumber > 0){
  		toString +=  ":" + lineNumber + "";	
  	}
  	return toString;
  }
}
