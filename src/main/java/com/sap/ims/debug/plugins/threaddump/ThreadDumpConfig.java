package com.sap.ims.debug.plugins.threaddump;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * configuration dialog for the threads dump 
 * 
 */
public class ThreadDumpConfig {
    /**
     * reference to the main GUI
     */
    LightDebugger main;

    /**
     * if true contains additional field for breakpoint events for threads dump 
     */
    boolean asBreakpoint;
    /*
     * return constants
     */
    public static final int CANCEL = 1;
    public static final int OK = 2;
    public static final int WRONG_INPUT = 3;

    /**
     * number of dumps
     */
    public int dumpCount = 0;

    /**
     * dumps interval
     */
    public long dumpInterval = 0;

    /**
     * delay for the first dump
     */
    public long dumpDelay = 0;

    /**
     * max number of threads dump
     */
    public int maxThreadDumpEvents;
    
    /**
     * fields to hold the configuration info
     */
    final JTextField dumpCountField = new JTextField(6);
    final JTextField dumpIntervalField = new JTextField(6);
    final JTextField dumpDelayField = new JTextField(6);
    final JTextField maxThreadDumpEventsField = new JTextField(6);
    

    File file;

    public ThreadDumpConfig(LightDebugger main) {
        //default - not as breakpoint
        this(main, false);
    }
    
    public ThreadDumpConfig(LightDebugger main, boolean asBreakpoint) {
        this.main = main;
        this.asBreakpoint = asBreakpoint;
    }

    /**
     * get the configuration info
     * @param heading the dialog heading
     * @return the constant that depends on the configuration input
     */
    public int getInput(String heading) {
        // Defaults are written into the fields on every call, so a retry after WRONG_INPUT starts
        // again from these values and drops what the user typed.
        dumpCountField.setText("1");
        dumpIntervalField.setText("30000");
        dumpDelayField.setText("10000");
        maxThreadDumpEventsField.setText("10");

        final String dumpCountLabel = "dump count :";
        final String dumpIntervalLabel = "interval (ms) :";
        final String dumpDelayLabel = "delay for the first (ms) :";
        final String maxThreadDumpEventsLabel = "max thread events :";

        final Object[] array;
        // Without breakpoint mode the max-events field is not shown, but it is still parsed below,
        // so maxThreadDumpEvents always gets its default of 10.
        if (!asBreakpoint) {
            array = new Object[] { dumpCountLabel, dumpCountField, dumpIntervalLabel, dumpIntervalField, dumpDelayLabel, dumpDelayField };
        } else {
            array = new Object[] { dumpCountLabel, dumpCountField, dumpIntervalLabel, dumpIntervalField, dumpDelayLabel, dumpDelayField, maxThreadDumpEventsLabel,
                    maxThreadDumpEventsField };
        }

        final JOptionPane optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
        final JDialog dialog = optionPane.createDialog(MainFrame.frame, heading + "Thread dump configuration :");
        // show() blocks until the modal dialog is closed, so the listener and close operation set
        // after it apply only to the already finished dialog.
        dialog.show();
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new DisposeWindowAdapter(dialog));

        // The value is null when the dialog is closed without pressing a button; both that and
        // Cancel count as CANCEL.
        final Object o = optionPane.getValue();
        if (o == null) {
            return CANCEL;
        }
        final int optionValue = ((Integer) o).intValue();
        if (optionValue != JOptionPane.OK_OPTION) {
            return CANCEL;
        }

        try {
            // Fields are parsed in order and the first bad one returns WRONG_INPUT, so fields
            // parsed earlier keep their new values while later ones keep the old.
            dumpCount = Integer.parseInt(dumpCountField.getText());
        } catch (final NumberFormatException ex) {
            Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + dumpCountField.getText(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return WRONG_INPUT;
        }

        try {
            // Parsed as int, so an interval above Integer.MAX_VALUE (about 24.8 days in ms) is
            // rejected even though the field is a long; negative values pass.
            dumpInterval = Integer.parseInt(dumpIntervalField.getText());
        } catch (final NumberFormatException ex) {
            Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + dumpIntervalField.getText(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return WRONG_INPUT;
        }

        try {
            dumpDelay = Integer.parseInt(dumpDelayField.getText());
        } catch (final NumberFormatException ex) {
            Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + dumpDelayField.getText(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return WRONG_INPUT;
        }

        try {
            // Zero or negative counts and events are not rejected here.
            maxThreadDumpEvents = Integer.parseInt(maxThreadDumpEventsField.getText());
        } catch (final NumberFormatException ex) {
            Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + maxThreadDumpEventsField.getText(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return WRONG_INPUT;
        }

        return OK;
    }

    /**
     * get the output file
     * @return the threads dump output file
     * @throws Exception
     */
    public File getFile() throws Exception {
        return file;
    }

    /**
     * create a threads dump
     * @param dumpCount number of threads dump to be created
     * @param interval interval
     * @param firstDelay delay for the first one
     * @return the info about the threads dump domain process
     * @throws Exception
     */
    public StringBuffer getDump(int dumpCount, long interval, long firstDelay) throws Exception {
        StringBuffer strBuf = new StringBuffer();

        final long starttime = System.currentTimeMillis();

        // The name carries the current time in ms, e.g. threads_1700000000000.trc; two dumps in
        // the same millisecond share a file, and the append mode then adds to it.
        file = new File(Utility.getLogDir(), "./threads_" + System.currentTimeMillis() + ".trc");
        final PrintStream out = new PrintStream(new FileOutputStream(file, true), true);
        try {
        Utility.dumpHeader(out, "SAP Light Debugger 1.0", file);
        // The dump is built fully in memory before anything but the header is written, so the file
        // holds only the header until the dump call returns.
        final String dump = Utility.dumpThreads(main, dumpCount, interval, firstDelay);

        String msg = null;

        msg = "executing : " + dumpCount + " thread dump(s) with interval : " + interval + " delay for the first : " + firstDelay;
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);
        // The duration is measured from before file creation, so it includes the interval and
        // first delay spent waiting, e.g. 10000 + 30000 ms for two dumps with the defaults.
        msg = "thread dump(s) created for : " + (System.currentTimeMillis() - starttime) + " ms";
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);
        msg = "output file : " + file.getCanonicalPath();
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);

        // If dumpThreads throws, the file keeps only the header; the stream is closed either way.
        out.println(dump);
        out.flush();
        } finally {
        out.close();
        }
        
        return strBuf;
    }
}
