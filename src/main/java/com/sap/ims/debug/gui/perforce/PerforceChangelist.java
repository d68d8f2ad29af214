/*
 * Serializable holder for one changelist's number, date, description and user; toString shows all
 * of them except the description.
 */
package com.sap.ims.debug.gui.perforce;

import java.io.Serializable;

public class PerforceChangelist implements Serializable
{
    public String number;
    public String date;
    public String desc;			
    public String user;
	
	public String toString()
	{
		return "changelist : " + number + ", date : " + date + ", user : " + user;
	}
}
