/*
 * A plugin entry that opens the text and binary viewer window from the debugger. It needs no
 * connection and has no configurable properties. start must run before stop, because stop uses the
 * frame and debugger saved as static fields.
 */
package com.sap.ims.debug.plugins.viewer;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.plugins.PluginWindowListener;

import java.util.Properties;

public class ViewerPlugin implements PluginInterface {

	/**
	 * Reported through isStarted; set by start, cleared by stop.
	 */
	boolean started = false;
	/**
	 * Static, so a second start replaces the frame that stop will later dispose.
	 */
	static ViewerFrame current;
	static LightDebugger main;
	
	public ViewerPlugin() {
	}
	
	public String getName() {
		return "Text Viewer";
	}

	public boolean helpInHTMLFormat(){
		return false;
	}
	
	public String getAuthor() {
		return "Sample Author(X000000)";
	}

	public String getHelp() {
		return "TODO - add help ";
	}

	public boolean isStarted() {
		return started;
	}

	public boolean needsConnection() {
		return false;
	}

	public void connected() {
	}

	public void disconnected() {
	}

	public Properties getProperties() {
		return null;
	}

	public boolean setProperties(Properties props) throws Exception {
		return false;
	}

	public void start(LightDebugger lightDebugger) throws Exception {
		// Kept so stop can refresh the debugger's plugin buttons.
		main = lightDebugger;
		current = new ViewerFrame();
		current.init();//TODO add extra fields for reading options
		current.setLocationRelativeTo(MainFrame.frame);
		current.setVisible(true);
		// Registered after the window is shown, so window events that follow reach the plugin's
		// listener.
		current.addWindowListener(new PluginWindowListener(this));
		started = true;
	}

	public void stop() throws Exception {
		started = false;
		// Disposing fires windowClosed, which stops the frame's monitor thread.
		current.dispose();
		main.rootFrame.updatePluginButtons();
	}

}
