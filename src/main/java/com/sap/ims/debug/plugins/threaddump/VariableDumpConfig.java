package com.sap.ims.debug.plugins.threaddump;

import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * configuration dialog for the variables dump
 * 
 */
public class VariableDumpConfig {
    /**
     * reference to the main GUI
     */
    LightDebugger main;

    /**
     * if true contains additional field for breakpoint events for variables dump 
     */
    boolean asBreakpoint;

    /*
     * return constants
     */
    public static final int CANCEL = 1;
    public static final int OK = 2;
    public static final int WRONG_INPUT = 3;

    /**
     * the maximum dump depth
     */
    public int maxDepth = 0;
    
    /**
     * limit number of variables to be dumped
     */
    public int maxCount = 0;
    
    /**
     * max number of threads dump
     */
    public int maxThreadDumpEvents;

    public boolean showStatic = false;

    File file;

    public VariableDumpConfig(LightDebugger main) {
        this(main, false);
    }
    
    public VariableDumpConfig(LightDebugger main, boolean asBreakpoint) {
        this.main = main;
        this.asBreakpoint = asBreakpoint;
    }

    /**
     * get the configuration info
     * @param heading the dialog heading
     * @return the constant that depends on the configuration input
     */
    public int getInput(String heading) {
        // Fields are created anew on each call, so every retry shows the defaults again.
        final JTextField maxDepthField = new JTextField(6);
        final JTextField maxCountField = new JTextField(6);
        final JCheckBox showStaticField = new JCheckBox("list static fields");
        final JTextField maxThreadDumpEventsField = new JTextField(6);

        maxDepthField.setText("2");
        maxCountField.setText("1000");
        maxThreadDumpEventsField.setText("10");

        final String maxDepthLabel = "max variable depth (recommended small value) :";
        final String maxCountLabel = "max count variables to dump :";
        // The checkbox is always reset to unchecked, so showStatic stays false unless ticked on
        // each run.
        showStaticField.setSelected(false);

        final String maxThreadDumpEventsLabel = "max thread events :";
        
        final Object[] array;
        // Without breakpoint mode the max-events field is hidden but still parsed, so
        // maxThreadDumpEvents always ends up as 10.
        if (!asBreakpoint) {
            array = new Object[] { maxDepthLabel, maxDepthField, maxCountLabel, maxCountField, showStaticField };
        } else {
            array = new Object[] { maxDepthLabel, maxDepthField, maxCountLabel, maxCountField, showStaticField, maxThreadDumpEventsLabel,
                    maxThreadDumpEventsField };
        }

        final JOptionPane optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
        final JDialog dialog = optionPane.createDialog(MainFrame.frame, heading + "Variable dump configuration :");
        // show() blocks on the modal dialog, so the close operation and listener below apply only
        // after it has closed.
        dialog.show();
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new DisposeWindowAdapter(dialog));

        // A null value means the dialog was closed without a button; it is treated like Cancel.
        final Object o = optionPane.getValue();
        if (o == null)
            return CANCEL;
        final int optionValue = ((Integer) o).intValue();
        if (optionValue != JOptionPane.OK_OPTION)
            return CANCEL;

        try {
            // Fields are parsed in order and the first bad one returns WRONG_INPUT, leaving
            // earlier fields updated and later ones unchanged; zero or negative values are
            // accepted.
            maxDepth = Integer.parseInt(maxDepthField.getText());
        } catch (final NumberFormatException ex) {
            Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + maxDepthField.getText(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return WRONG_INPUT;
        }

        try {
            maxCount = Integer.parseInt(maxCountField.getText());
        } catch (final NumberFormatException ex) {
            Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + maxCountField.getText(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return WRONG_INPUT;
        }

        try {
            maxThreadDumpEvents = Integer.parseInt(maxThreadDumpEventsField.getText());
        } catch (final NumberFormatException ex) {
            Utility.showMessageDialog(MainFrame.frame, "incorrect int : " + maxThreadDumpEventsField.getText(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return WRONG_INPUT;
        }

        // showStatic is set only after all numbers parse, so a WRONG_INPUT keeps the previous
        // value.
        showStatic = showStaticField.isSelected();

        return OK;
    }

    /**
     * get the output file
     * @return the variables dump output file
     * @throws Exception
     */
    public File getFile() throws Exception {
        return file;
    }

    /**
     * dump all the variables
     * @param maxDepth max dump depth
     * @param maxCount limit number of variables to be dumped
     * @param inShowStatic if true lists also static fields
     * @param info the ThreadInfo
     * @return the info about the variable dump domain process
     * @throws Exception
     */
    public StringBuffer getDump(int maxDepth, int maxCount, boolean inShowStatic, ThreadInfo info) throws Exception {
        StringBuffer strBuf = new StringBuffer();

        final long starttime = System.currentTimeMillis();

        // The name uses the current time in ms, e.g. variables_1700000000000.trc; a second dump in
        // the same millisecond appends to the same file.
        file = new File(Utility.getLogDir(), "./variables_" + System.currentTimeMillis() + ".trc");
        final PrintStream out = new PrintStream(new FileOutputStream(file, true), true);
        final int total;
        try {
        Utility.dumpHeader(out, "SAP Light Debugger 1.0", file);
        // Variables are written straight into the file, unlike the thread dump, so if this throws
        // the file is partly written; the stream is closed either way.
        total = Utility.dumpVariables(main, out, maxDepth, maxCount, inShowStatic, info);
        // The stream is closed before the summary, so the summary lines go only to the console and
        // the returned buffer, never to the file.
        out.flush();
        } finally {
        out.close();
        }

        String msg = null;

        // the maximum depth
        msg = "maximum depth : " + maxDepth;
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);

        // the number of variables
        msg = "total number of variables : " + total;
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);

        msg = "limit variables to : " + maxCount;
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);

        // statics
        msg = "list static fields : " + inShowStatic;
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);

        // and the overall duration
        msg = "dump created for : " + (System.currentTimeMillis() - starttime) + " ms";
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);

        // file
        msg = file.getCanonicalPath();
        System.out.println(msg);
        strBuf.append(msg).append(Utility.NEW_LINE);

        return strBuf;
    }
}
