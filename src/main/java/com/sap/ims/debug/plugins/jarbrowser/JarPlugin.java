package com.sap.ims.debug.plugins.jarbrowser;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.plugins.PluginWindowListener;

import java.util.Properties;

/**
 * 
 * Debugger plugin that opens a frame for browsing the content of archive files.
 *
 */
public class JarPlugin implements PluginInterface {

    boolean started = false;
    static JarFrame current;
    static LightDebugger main;

    public JarPlugin() {
        super();
    }

    
	public String getName() {
	    return "Zip/Jar plugin";
	}

    public boolean helpInHTMLFormat(){
        return false;
    }

	public String getAuthor() {
	    return "Alex Example(X000001)";
	}

	public String getHelp() {
	    return  "Opens jar/ear/zip/sda/sca archive files from the file system.\n" +
	            "This can be used when the system has no archiving utility capable to unpack formats like SDA and SCA.";
	}
	
	public boolean isStarted() {
	    return started;
	}
	
	public boolean needsConnection() {
	    return false;
	}
	
	/**
	 * connected() is called each time a connection opens
	 */
	public void connected() {
	}
	
	/**
	 * disconnected() is called when the connection closes
	 */
	public void disconnected() {
	}

	/*
	 * getProperties() gets called whenever this plugin has to save data
	 *
	 * @return Properties to be saved, null if nothing should be saved
	 */
	public Properties getProperties() {
	    // Nothing is saved for this plugin.
	    return null;
	}


	/*
	 * setProperties() gets loaded each time the plugin is started
	 *
	 * @param props loaded properties
	 * @return success of the operation
	 *
	 * @throws Exception in case of fail
	 */
	public boolean setProperties(Properties props) throws Exception {
	    // Stored properties are ignored and false is reported.
	    return false;
	}


	/**
	 * start() gets called when the plugin starts
	 *
	 * @param lightDebugger the calling debugger
	 *
	 * @throws Exception in case of fail
	 */
	public void start(LightDebugger lightDebugger) throws Exception {
	    main = lightDebugger;
        current = new JarFrame();
        current.init();
        // Requires the debugger's root frame; a null debugger fails here before the frame is
        // shown.
        current.setLocationRelativeTo(main.rootFrame.frame);
    	current.setVisible(true);
        // The listener is added after the frame is shown, so the plugin is notified when its
        // window closes.
        current.addWindowListener(new PluginWindowListener(this));
	    started = true;
	}

	
	/**
	 * stop() gets called when the plugin exits
	 *
	 * @throws Exception in case of fail
	 */
	public void stop() throws Exception {
	    started = false;
	    current.dispose(); 
		// Refreshes the debugger's plugin buttons after the started flag is cleared so they show
		// the stopped state.
		main.rootFrame.updatePluginButtons();
	}
}
