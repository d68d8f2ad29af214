/*
 * Defines the methods every debugger plugin implements and lists, in pluginClassNames, the fully
 * qualified names of the plugin classes as strings. A plugin reports its name, author and help
 * text, is started with the LightDebugger and later stopped, is told of connection changes, and
 * exchanges its settings as Properties.
 */
package com.sap.ims.debug.plugins;

import com.sap.ims.debug.gui.LightDebugger;

import java.util.Properties;

public interface PluginInterface 
{
	/**
	 * Interface fields are implicitly public, static and final, so this array is shared by all
	 * implementers.
	 */
	static String pluginClassNames[] = 
		{
		 "com.sap.ims.debug.plugins.tracing.ExceptionPlugin",
		 "com.sap.ims.debug.plugins.date.DatePlugin", 
		 "com.sap.ims.debug.plugins.jarbrowser.JarPlugin",
		 "com.sap.ims.debug.plugins.httpheaders.HTTPPlugin",
		 "com.sap.ims.debug.plugins.logtime.LogTimeConverterPlugin", 
		 "com.sap.ims.debug.plugins.threaddump.ThreadDumpPlugin",
		 "com.sap.ims.debug.plugins.threaddump.VariableDumpPlugin",
		 "com.sap.ims.debug.plugins.tracing.MethodTracePlugin",
		 "com.sap.ims.debug.plugins.viewer.ViewerPlugin",
		 "com.sap.ims.debug.plugins.system_info.SystemInformationPlugin"
		};	
	String getName();
	String getAuthor();
	
	String getHelp();
	/**
	 * Tells the caller whether getHelp returns HTML or plain text.
	 */
	boolean helpInHTMLFormat();
	
	boolean isStarted();
	boolean needsConnection();
	
	void connected();
	void disconnected();
	
	Properties getProperties();
	boolean  setProperties(Properties props) throws Exception;
	
	void start(LightDebugger lightDebugger) throws Exception;
	void stop() throws Exception;
	
	
}
