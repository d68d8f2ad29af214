/*
 * Holds one set of server connection settings plus branch, depot and changelist; next lets entries
 * form a chain, and toString gives just the server string.
 */
package com.sap.ims.debug.gui.perforce;

public class PerforceConfig
{
    public String perforce;
    public String user;
    public String pass;
	boolean defaultConnection;
	
	PerforceConfig next;
    public String branch;	
	public String depot;
	public String changeList;
	public String toString()
	{
		return perforce; 
	}	
}
