/*
 * Makes a variables dump of a debuggee that is stopped at a breakpoint. start refuses at once if
 * main.atBreakpoint is false, loops on the VariableDumpConfig dialog until OK or CANCEL, then
 * checks the flag again before calling getDump. A successful dump shows its summary and file in a
 * dialog, and any exception is shown as an error message instead. The started flag is true only
 * while start runs and is reset on every exit path.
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

public class VariableDumpPlugin implements PluginInterface {
    public static String PluginName = "Dump Variables";

    boolean started = false;
    PrintStream out = null;
    LightDebugger main;
    Properties props;

    public static String MAX_DEPTH = "MAX_DEPTH";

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
        return "Creates a variables dump in a text file, the debuggee should be at breakpoint";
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
        // Stores the reference unchanged and always reports false.
        return false;
    }

    public void start(LightDebugger main) throws Exception {

        this.main = main;
        started = true;
        // The same message is used for the check before the dialog and for the one after it.
        final String notAtBreakPointError = "debuggee is not at breakpoint, no variables could be traced";

        // No dump when the debuggee is not at breakpoint
        if (! main.atBreakpoint) {
            Utility.showMessageDialog(MainFrame.frame, notAtBreakPointError, "ERROR", JOptionPane.ERROR_MESSAGE);
            // Reset before returning so that isStarted reports false when no dump is made.
            started = false;
            return;
        }

        final VariableDumpConfig variableDumpConfig = new VariableDumpConfig(main);

        int res = 0;
        // WRONG_INPUT reopens the dialog with its defaults restored. Only CANCEL or OK leave the
        // loop.
        while (true) {
            res = variableDumpConfig.getInput("");
            if (res == VariableDumpConfig.CANCEL) {
                started = false;
                return;
            } else if (res == VariableDumpConfig.OK) {
                break;
            }
        }

        try {
            // The flag is read again after the modal dialog closes, so a change in breakpoint
            // state during input stops the dump.
            if (! main.atBreakpoint) {
                Utility.showMessageDialog(MainFrame.frame, notAtBreakPointError, "ERROR", JOptionPane.ERROR_MESSAGE);
            } else {
                StringBuffer strBuf = null;
                File file = null;
    
                // getDump writes the variables to a new file and returns only the summary lines.
                // getFile is valid only after this call.
                strBuf = variableDumpConfig.getDump(variableDumpConfig.maxDepth, variableDumpConfig.maxCount, variableDumpConfig.showStatic, null);
                file = variableDumpConfig.getFile();

                final String contents = strBuf.toString();
                Utility.createDialog("Variables", contents, file, null, MainFrame.frame, false);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            Utility.showMessageDialog(MainFrame.frame, ex.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (out != null) {
                out.close();
                out = null;
            }
            started = false;
        }
        
    }

    public void stop() throws Exception {
        started = false;
    }
}
