/*
 * Runs a thread dump when the plugin is started. start sets started, shows the ThreadDumpConfig
 * dialog until it returns OK or CANCEL, and then has the same config object write the dump to a
 * new file. The text summary that getDump returns is shown, with that file, in a result dialog.
 * started stays true only while start is running, or until stop is called.
 */
package com.sap.ims.debug.plugins.threaddump;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.utils.Utility;

import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.JOptionPane;

public class ThreadDumpPlugin implements PluginInterface {
    public static String PluginName = "Dump Threads";

    boolean started = false;
    PrintStream out = null;
    LightDebugger main;
    Properties props;

    public boolean helpInHTMLFormat() {
        return false;
    }

    public String getAuthor() {
        return "Jane Doe (D000000)";
    }

    public String getName() {
        return PluginName;
    }

    public String getHelp() {
        return "Creates a thread dump in a text file, should have connection to debuggee";
    }

    public boolean isStarted() {
        return started;
    }

    public boolean needsConnection() {
        return true;
    }

    public void connected() {
    }

    public void disconnected() {
    }

    public Properties getProperties() {
        return props;
    }

    public boolean setProperties(Properties inProperties) throws Exception {
        props = inProperties;
        // Keeps the given Properties object as it is and always returns false, whatever it holds.
        return false;
    }

    public void start(LightDebugger main) throws Exception {

        this.main = main;
        started = true;
        final ThreadDumpConfig threadDumpConfig = new ThreadDumpConfig(main);

        int res = 0;
        // WRONG_INPUT falls through both checks, so the dialog opens again; getInput resets every
        // field to its default each time, e.g. typing "abc" as the count brings the dialog back
        // showing "1".
        while (true) {
            res = threadDumpConfig.getInput("");
            if (res == ThreadDumpConfig.CANCEL) {
                started = false;
                return;
            } else if (res == ThreadDumpConfig.OK) {
                break;
            }
        }

        StringBuffer strBuf = null;
        File file = null;
        try {
            // getDump has to run before getFile, because getDump is what creates the file getFile
            // returns; called earlier, getFile gives null.
            strBuf = threadDumpConfig.getDump(threadDumpConfig.dumpCount, threadDumpConfig.dumpInterval, threadDumpConfig.dumpDelay);
            file = threadDumpConfig.getFile();
        } catch (Exception ex) {
            // the failure is shown instead of a dump
            ex.printStackTrace();
            Utility.showMessageDialog(MainFrame.frame, ex.toString(), "Threads", JOptionPane.ERROR_MESSAGE);
            // The finally block still runs after this return, so started is reset on failure too.
            return;
        } finally {
            if (out != null) {
                out.close();
                out = null;
            }
            // started is already false when the result dialog below opens.
            started = false;
        }

        // strBuf cannot be null here, because the exception path returned above.
        final String contents = strBuf.toString();
        Utility.createDialog("Threads", contents, file, null, MainFrame.frame, false);
    }

    public void stop() throws Exception {
        started = false;
    }
}
