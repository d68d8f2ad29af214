/*
 * Plugin that opens the timestamp-to-date window. start stores the debugger and a new DateFrame in
 * static fields, attaches a PluginWindowListener to the frame and marks the plugin started. stop
 * clears the flag, disposes that frame and asks the root frame to refresh its plugin buttons, so
 * stop relies on start having run first. The plugin needs no connection, ignores connection events
 * and keeps no properties.
 */
package com.sap.ims.debug.plugins.date;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.plugins.PluginWindowListener;

import java.util.Properties;

public class DatePlugin implements PluginInterface
{
	
	boolean started = false;
	/**
	 * Static, so a later start replaces the window that stop will dispose, whichever instance
	 * started it.
	 */
	static DateFrame current;
	static LightDebugger main;
	
	public String getName()
	{
		return "Date plugin";
	}
	public String getAuthor()
	{
		return "Alex Sample (X000000)";
	}
	public boolean helpInHTMLFormat()
	{
		return false;
	}
	public String getHelp()
	{
		return "Converts a timestamp to a human readable date.\n" +
				"It is useful when you have to look at some traces and the timestamps in the logs are not meaningful " +
				"values. ";
	}
	public boolean isStarted()
	{
		return started;
	}
	public boolean needsConnection()
	{
		return false;
	}
	public void connected()	{}
	public void disconnected() {}
	
	public Properties getProperties()
	{
		// The plugin has no settings: no properties are offered and setProperties reports false.
		return null;
	}
	
	public boolean  setProperties(Properties props) throws Exception
	{
		return false;
	}
	public void start(LightDebugger lightDebugger) throws Exception
	{
		main = lightDebugger;
		
		// make it not modal 
		current = new DateFrame(MainFrame.frame);
		current.frame.addWindowListener(new PluginWindowListener(this));
		started = true;
	}
	public void stop()  throws Exception
	{
		started = false;
		current.hide();
		// Refreshes the main window's plugin buttons so they show this plugin as stopped.
		main.rootFrame.updatePluginButtons();
	}
}
