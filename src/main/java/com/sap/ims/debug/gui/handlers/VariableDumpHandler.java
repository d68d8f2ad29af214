/*
 * Handles each breakpoint event by dumping the stopped thread's variables with the configured
 * depth, count and static settings, up to maxEvents dumps. After that it only prints a notice.
 * Every branch returns RESUME.
 */
package com.sap.ims.debug.gui.handlers;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.plugins.threaddump.VariableDumpConfig;
import com.sun.jdi.event.LocatableEvent;

public class VariableDumpHandler extends BreakpointHandler {
    LightDebugger main;
    public int maxDepth = 0;
    public int maxCount = 0;
    public boolean showStatic; 
    public long  maxEvents=0;
    public int id=0;
    public VariableDumpHandler(LightDebugger main) {
        this.main = main;
    }

    public int manageBreakpointEvent(LocatableEvent e, boolean step) {
        // id counts the dumps taken so far. With maxEvents left at 0, no dump is ever made.
        if (id<maxEvents) {
        id++;
        try  {
           
            VariableDumpConfig variableDumpConfig = new VariableDumpConfig(main);
            variableDumpConfig.getDump(maxDepth, maxCount, showStatic, new ThreadInfo( e.thread()));
        } catch (Exception e1)  {
            e1.printStackTrace();
        } 
        } else {
            System.out.println("Variable dumps max events count reached : "+ maxEvents);
        }
        return RESUME;
    }
}
