package com.sap.ims.debug.plugins.httpheaders;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.plugins.PluginWindowListener;

import java.util.Properties;

/** Entry point for HTTP Headers plugin */
public class HTTPPlugin implements PluginInterface
{
	boolean started = false;
	static HttpHeadersFrame current; // Current main frame for the plugin
	static LightDebugger main;

	public String getName()
	{
		return "HTTP Watch";
	}


	public boolean helpInHTMLFormat()
	{
		return false;
	}


	public String getAuthor()
	{
		return "Alex Sample(D000000)";
	}


	public String getHelp()
	{
		return "Collects and displays information about HTTP traffic.\n" +
		"Use it when the issue you want to investigate is related to HTTP traffic " +
		"so you want to have a deeper look what is sent and received via HTTP protocol." ;
	}


	public boolean isStarted()
	{
		return started;
	}


	public boolean needsConnection()
	{
		return false;
	}


	public void connected()
	{
	}


	public void disconnected()
	{
	}


	public Properties getProperties()
	{
		return null;
	}


	public boolean setProperties(Properties props) throws Exception
	{
		return false;
	}


	public void start(LightDebugger lightDebugger) throws Exception
	{
		// The frame and debugger are stored in static fields, so a second start replaces the
		// previous references and stop() acts only on the latest frame.
		main = lightDebugger;
		current = new HttpHeadersFrame();
		current.init();
		current.setLocationRelativeTo(MainFrame.frame);
		current.setVisible(true);
		current.addWindowListener(new PluginWindowListener(this));

		// Set only after the frame is shown and the listener attached; if any of those steps
		// throws, the plugin stays reported as not started.
		started = true;
		
	}

	public void stop() throws Exception
	{
		started=false;

		// Disposing the frame does not itself stop the proxy threads, so they are stopped first
		// and the port is free for the next start.
		current.stop();
		current.dispose();

		// Update GUI - enable run button
		main.rootFrame.updatePluginButtons();
	}
}
