/*
 * Makes the System Information window a debugger plugin. start builds a SystemInformation frame
 * from the debugger and its current connection, centres it on the main frame, shows it, adds a
 * PluginWindowListener and sets started. stop clears the flag, disposes the frame and refreshes
 * the main frame's plugin buttons.
 */
package com.sap.ims.debug.plugins.system_info;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.plugins.PluginWindowListener;

import java.util.Properties;

public class SystemInformationPlugin implements PluginInterface {

	  boolean                    started = false;
	  
	  /**
	   * Static, so every instance shares the last frame opened, and stop disposes that one.
	   */
	  static SystemInformation   systemInfo;
	  
	  static LightDebugger       main;
	  
  public String getName()      { return "System Information"; }

  public String getAuthor()    { return "John Doe(D000002)"; }

  public String getHelp()      { return "Extract the System Information from the jars MANIFEST.MF file"; }

  public boolean helpInHTMLFormat() { return false; }

  public boolean isStarted()   { return started;}
  
  public boolean needsConnection() { return false; }

  public void connected() {}

  public void disconnected() {}

  public Properties getProperties() { return null; }

  public boolean setProperties(Properties props) throws Exception { return false; }

  public void start(LightDebugger lightDebugger) throws Exception {
	  main = lightDebugger;		  
	  // The connection is read at start, so the frame lists the class path of whatever VM is
	  // connected at that moment.
	  systemInfo = new SystemInformation(main, main.connection);		  
	  systemInfo.setLocationRelativeTo(main.rootFrame.frame);
	  systemInfo.setVisible(true);
	  systemInfo.addWindowListener(new PluginWindowListener(this));
	  started=true;		  
  }

  public void stop() throws Exception {
	  started=false;
	  systemInfo.dispose();
	  main.rootFrame.updatePluginButtons();
  }
}
