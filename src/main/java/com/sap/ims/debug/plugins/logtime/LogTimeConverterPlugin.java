/*
 * Wraps the log time converter window as a debugger plugin. start keeps the debugger, builds the
 * window through LogTimeConverter.createAndShowGUI, centres it on the main frame, shows it,
 * attaches a PluginWindowListener and then sets started. stop clears the flag, disposes the window
 * and has the main frame refresh its plugin buttons. stop relies on start having run, because only
 * start sets the window and the debugger.
 */
package com.sap.ims.debug.plugins.logtime;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.plugins.PluginWindowListener;

import java.util.Properties;

import javax.swing.JFrame;

public class LogTimeConverterPlugin implements PluginInterface
{

  boolean                          started = false;
  /**
   * Static, so all instances share one window and one debugger, and a later start replaces them
   * for every instance.
   */
  static JFrame                    current;
  static LightDebugger             main;

  public LogTimeConverterPlugin()
  {}

  public String getName()
  {
    return "Log Time Convert";
  }

  public boolean helpInHTMLFormat()
  {
    return false;
  }

  public String getAuthor()
  {
    return "Jane Doe(D000001)";
  }

  public String getHelp()
  {
    return "this plugin converts the time that is presented as integer in milliseconds to human readable date and time.\n"
    + "You can use dropdown list of time zones to convert your time in the appropriate time zone.\n"
    + "Converted files are stored in the same location as the original file, and .rd extension is added.\n"
    + "Wen you open a file for parsing you can parse it couple of times. All the files that are vidible in \"opnened files\" area will be parsed\n"
    + "every time you click on the parse button.\n"
    + "You should click on \"Clear Files\" if you want to parse new files.\n"
    + "You can drag&drop the files into \"opened Files\" area.";
  }

  public boolean isStarted()
  {
    return started;
  }

  public boolean needsConnection()
  {
    // No debugger connection is asked for before start.
    return false;
  }

  public void connected()
  {}

  public void disconnected()
  {}

  public Properties getProperties()
  {
    // There are no settings to keep; setProperties likewise takes none and returns false.
    return null;
  }

  public boolean setProperties(Properties props) throws Exception
  {
    return false;
  }

  public void start(LightDebugger lightDebugger) throws Exception
  {
    main = lightDebugger;
    current = LogTimeConverter.createAndShowGUI();
    current.setLocationRelativeTo(main.rootFrame.frame);
    current.setVisible(true);
    current.addWindowListener(new PluginWindowListener(this));
    started = true;
  }

  public void stop() throws Exception
  {
    started = false;
    current.dispose();
    main.rootFrame.updatePluginButtons();
  }
}
