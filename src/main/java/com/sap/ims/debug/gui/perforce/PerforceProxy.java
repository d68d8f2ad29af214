/*
 * Operations the debugger needs from a Perforce backend: checking a login, fetching one file by
 * class and changelist or by depot path, syncing a branch into a directory, searching files for a
 * class, and the stream used for progress output.
 */
package com.sap.ims.debug.gui.perforce;

import java.io.PrintStream;

public interface PerforceProxy {
    public PrintStream getOut();
    
    public void setOut( PrintStream out);
        
    
    public void ping (String perforce, String user, String pass) throws Exception;
    public PerforceFile getSource(String perforce, String changelist, String user, String pass, String className) throws Exception;
    public PerforceFile getSource(String perforce, String perforcePath, Integer changelist, String user, String pass) throws Exception;
    public void getBranchSources(String perforce, String branchPath, String changelist, String user, String pass, String outputDir) throws Exception;
    /**
     * This overload, with the offset argument, is the one PerforceInterface uses for searches.
     */
    public PerforceFile[] filterFiles(String perforce, String offset, String branch, String user, String pass, String className) throws Exception;
    public PerforceFile[] filterFiles(String perforce, String branch, String user, String pass, String className) throws Exception;
}
