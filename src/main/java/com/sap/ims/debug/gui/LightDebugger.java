/*
 * Implements a Swing front end for a JDI-based remote debugger, in which one ActionListener sends
 * every menu, button and command-line request to a workflow picked by its action-command string.
 * Breakpoints live in the static breakpoints list as BreakpointInfo entries whether or not a VM is
 * attached. createLineBreakpoint and deleteBreakpoint change that list first and pass the change
 * to connection.bm only while connected, and the connect workflow replays the list onto each new
 * VM. The break state (currentBreakThread, currentSuspendedThreads, atBreakpoint) is shared with
 * the step and resume actions, which hand control to another suspended thread and then redraw the
 * variable, thread and source views through the refresh methods. main sends standard output to a
 * log file, may relaunch the tool in a child JVM with an open JDWP port, and then builds the
 * singleton instance, whose constructor raises the GUI and usually opens the connect dialog.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.compile.Compile;
import com.sap.ims.debug.gui.decompile.DecompileInterface;
import com.sap.ims.debug.gui.find.FindCriteriaComboboxModel;
import com.sap.ims.debug.gui.handlers.ApplicationHandler;
import com.sap.ims.debug.gui.handlers.BreakpointHandler;
import com.sap.ims.debug.gui.handlers.ConditionalHandler;
import com.sap.ims.debug.gui.handlers.DefaultHandler;
import com.sap.ims.debug.gui.handlers.HeapHandler;
import com.sap.ims.debug.gui.handlers.SessionHandler;
import com.sap.ims.debug.gui.handlers.SuspendVMHandler;
import com.sap.ims.debug.gui.handlers.ThreadDumpHandler;
import com.sap.ims.debug.gui.handlers.TimestampHandler;
import com.sap.ims.debug.gui.handlers.UserHandler;
import com.sap.ims.debug.gui.handlers.VariableDumpHandler;
import com.sap.ims.debug.gui.hightlight.HightLightBreakPointLine;
import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.gui.statistics.StatManager;
import com.sap.ims.debug.jpda.BreakpointInfo;
import com.sap.ims.debug.jpda.ClassInfo;
import com.sap.ims.debug.jpda.ClassLoaderInfo;
import com.sap.ims.debug.jpda.ClassManager;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.jpda.ThreadManager;
import com.sap.ims.debug.jpda.VMConnection;
import com.sap.ims.debug.jpda.VariableInfo;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.plugins.threaddump.ThreadDumpConfig;
import com.sap.ims.debug.plugins.threaddump.VariableDumpConfig;
import com.sap.ims.debug.shell.CommandLine;
import com.sap.ims.debug.shell.CommandLineActionEvent;
import com.sap.ims.debug.utils.DoubleStream;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.BreakpointRequest;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Main class of the SAP Light Debugger 1.0 tool
 * - class holding all tool's workflows
 * - actionPerformed method handling event from tool's GUI
 * 
 */
public class LightDebugger implements ActionListener {

    /**
     * The debugged target source code path
     */
    String sourcePath = "C:\\tmp";
    /**
     * last class used for new breakpoint creation
     */
    String lastBreakpointClass = "com.sap.test.debuggedProgram";
    /** last line used for new breakpoint creation
     */
    String lastBreakpointLine = "57";
    /**
     * last host used for JPDA connection
     */
    public String lastHostname = "localhost";
    /** 
     * last port used for JPDA connection
     */
    public String lastHostport = "1024";
    /**
     * connection holding details about the JPDA connection and the debugged target
     */
    public VMConnection connection;
    /**
     * GUI command line
     */
    public CommandLine commandLine;
    /**
     * true if SAP Light Debugger 1.0 is working in console mode (flag set based on java.awt.GraphicsEnvironment.isHeadless())
     */
    public static boolean consoleMode = false;
    /**
     * list of breakpoint information (see BreakpointInfo)
     */
    public static ArrayList breakpoints = new ArrayList();
    /**
     * flag indicating if SAP Light Debugger 1.0 is connected to debugged target (set true after connect and false after disconnect performed)
     */    
    public boolean connected = false;    
    /**
     * if true a break point exists
     */
    public boolean atBreakpoint = false;
    /**
     * set thread information when a breakpoint occurs
     */
    public static ThreadInfo currentBreakThread = null;
    /**
     * set thread frame information when a breakpoint occurs
     */    
    public static int currentBreakThreadFrame = 0;
    /**
     * set thread information for all threads that are currently suspended
     */
    public static Set currentSuspendedThreads = new HashSet();
    /**
     * frame holding all the tool's GUI
     */
    public MainFrame rootFrame;
    /**
     * hash map hmBreakPointsInfoGroupByClassName
     * Key = [String] ,  Value = List of [Integer]
     */
    private HashMap hmBreakPointsInfoGroupByClassName = new HashMap();   
    /**
     * reference to the most recently created instance of this class
     */
    public static LightDebugger singleton;
    /**
     * true if SAP Light Debugger 1.0 is started as webstart (detected at startup by the presence of a security manager)
     */
    public static boolean WEBSTART_MODE = false;
    /**
     * developer mode (exit without asking to remove the tool)
     */
    public static final String DEV_MODE = "dev";
    /**
     * source mode (starts with the components import instead of the connection dialog)
     */
    public static final String SOURCE_MODE = "source";
    /**
     * script mode (no automatic connection at startup)
     */    
    public static final String SCRIPT_MODE = "script";    
    /**
     * current working mode
     */
    public static String WORKING_MODE = "standard";
    /**
     * properties flag that will be used to determine the working mode of the application
     */    
    public static String WORKING_MODE_FLAG = "mode";
    /**
     * find text combo box model that hold last search criteria
     * That is connected to the find text field used in the tool
     */
    private static FindCriteriaComboboxModel findCriteriasComboboxModel   = new FindCriteriaComboboxModel();  
    /**
     * stream writing to the current log file
     */
    public static PrintStream printToFile;
    /**
     * current logging file
     */
    public static File logFile;

    /**
     * Prefix of the argument that generateCommand gives a child process. When main sees it and no
     * security manager is installed, it sets WEBSTART_MODE to true and prints the text after the
     * prefix as the port; for example "WEBSTART_MODE_DEBUG=15000" prints port 15000.
     */
    static final String WEBSTART_MODE_DEBUG = "WEBSTART_MODE_DEBUG=";
    /**
     * Used to turn a dotted class name into a relative source path, so "com.x.Foo" becomes "com" +
     * separator + "x" + separator + "Foo.java", and back again when a tab is opened from a file
     * path.
     */
    static final char PATH_SEPARATOR = File.separatorChar;
    /**
     * First port that getDebugPort tries; it moves up by one from here until a ServerSocket can
     * bind.
     */
    static final int WEBSTART_START_DEBUG_PORT = 15000;
    static final int CONNECT_TIMEOUT = 100000;

    /**
     * Class object for this class, filled on first use through classForName by main and
     * getClassPath. Its class loader is used to list the visible manifests and to read the jar
     * paths for a relaunch.
     */
    static Class lightDebuggerClass;    

    /**
     * Constructor going up the GUI by to the following steps:
     * - init the MainFrame object references
     * - read the properties (tool options and saved configuration parameters)
     * - command line
     * - depending on the mode to go the corresponding GUI (source mode, script mode), otherwise open the connection dialog
     * - making the statistics update (the statistics is only called via webstart)
     * @see MainFrame#MainFrame(LightDebugger)
     * @see MainFrame#init()
     * @see MainFrame#initFrame()
     */
    public LightDebugger() {
        // Set before the frame is built, so singleton already refers to this instance while the
        // rest of the constructor runs, and refreshThreadsStatic can reach it.
        singleton = this;
        rootFrame = new MainFrame(this);
        rootFrame.init();
        // Runs after rootFrame.init() and before the working-mode checks below, so those checks
        // see any values this call loads.
        ConfigProperties.readProperties(this);

        // Created in console and GUI mode alike; connect, disconnect and ActionResume all call
        // into commandLine, so it has to exist before any of them can run.
        commandLine = new CommandLine(this);        
        // In console mode (main sets consoleMode when the graphics environment is headless) no
        // frame setup runs and no dialog opens on its own; only the command line above is built.
        if (!consoleMode) {
            // Both the JVM default locale and the default locale of new Swing components are
            // forced to US before the frame is shown.
            Locale.setDefault(Locale.US);
            JComponent.setDefaultLocale(Locale.US);
            // Clears any installed security manager, the same one whose presence main used to set
            // WEBSTART_MODE.
            System.setSecurityManager(null);                
            rootFrame.initFrame();
            // Source mode shrinks the dividers so the source area fills the window, then opens the
            // component import instead of the connect dialog.
            if ( WORKING_MODE.equalsIgnoreCase(SOURCE_MODE) ) {
                rootFrame.sourceSplit.setDividerLocation(0.2d);    
                rootFrame.verticalSplit.setDividerLocation(0.0d);                    
                // The start-up step goes through actionPerformed with a synthetic event, so it
                // runs the same import workflow as the menu item, including its file chooser and a
                // possible early return on cancel.
                actionPerformed(new ActionEvent(this, 0, "menuImportComponentInfo"));                
            } else if ( WORKING_MODE.equalsIgnoreCase(SCRIPT_MODE) ) {
                // script mode: no automatic connection
            } else {
                // Standard mode (any WORKING_MODE that is neither source nor script) opens the
                // connect dialog at once; the dialog loops until it connects or is cancelled.
                actionPerformed(new ActionEvent(this, 0, "connect"));    
            }              
        }
        
        // The usage report is sent only in web start mode, and it runs in console mode too because
        // it sits outside the consoleMode check.
        if ( WEBSTART_MODE ) {
            StatManager.sendUsage();    
        }
    }

    /**
     * The single listener for all GUI actions ( buttons, drop-boxes etc.)
     * Handling each of the SAP Light Debugger 1.0 features using the action command defined in each panel class
     */
    public void actionPerformed(ActionEvent event) {
        // Each command is matched by an exact string compare in one long if/else chain, so only
        // the first matching branch runs and an unknown command does nothing. Several branches end
        // with an early return when there is no selected tab or no connection.
        if ("disconnect".equals(event.getActionCommand())) {
            // false keeps the JVM running; only the exit command passes true.
            disconnect(false);
        }
        else if ("SourcePath".equals(event.getActionCommand())) {
            // The field is prefilled with the current semicolon-separated path list; getFile and
            // refreshSourceTree split the same string on spaces and semicolons.
            JTextField sourcePathField = new JTextField(50);
            String labelSource = "Source paths with delimiters \";\"";
            sourcePathField.setText(sourcePath);
            JOptionPane optionPane = new JOptionPane(sourcePathField, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
            JDialog dialog = optionPane.createDialog(rootFrame.frame, labelSource);
            // The dialog from createDialog is modal, so show() blocks until a button is pressed or
            // the window is closed; only then is the chosen value read.
            dialog.show();
            dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(new DisposeWindowAdapter(dialog));
            Object objValue = optionPane.getValue();
            // Starts at 1, which is not OK_OPTION (0), so a window closed without a button
            // (getValue returns null) counts as cancel.
            int value = 1;
            if (objValue != null) {
                value = ((Integer) objValue).intValue();
            }

            // Only OK stores the new text; on cancel sourcePath and the source tree stay as they
            // were.
            if (value == JOptionPane.OK_OPTION) {
                String newSourceValue = sourcePathField.getText();
                try {
                    sourcePath = newSourceValue;
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    Utility.showMessageDialog(rootFrame.frame, e.toString(), labelSource, JOptionPane.ERROR_MESSAGE);
                    this.connected = false;
                    return;
                }

                dialog.setVisible(false);
                dialog.dispose();
                // Rebuilds the file-system roots in the source tree from the new path list while
                // keeping imported package nodes.
                refreshSourceTree();
            }
        }

        else if ("Setframetitle".equals(event.getActionCommand())) {
            // Same dialog pattern as the source path: prefilled with the current title, and
            // applied only on OK.
            JTextField frameTitleField = new JTextField(50);
            String labelSource = "Set specific frame title according to the debugged target";
            frameTitleField.setText(rootFrame.frame.getTitle());
            JOptionPane optionPane = new JOptionPane(frameTitleField, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
            JDialog dialog = optionPane.createDialog(rootFrame.frame, labelSource);
            dialog.show();
            dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(new DisposeWindowAdapter(dialog));
            Object objValue = optionPane.getValue();
            int value = 1;
            if (objValue != null) {
                value = ((Integer) objValue).intValue();
            }

            // The new title is applied as typed, empty text included.
            if (value == JOptionPane.OK_OPTION) {
                String newTitleValue = frameTitleField.getText();
                rootFrame.frame.setTitle(newTitleValue);
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
        else if ("suspend".equals(event.getActionCommand())) {
            // suspending the VM is not supported
            return;
        } else if ("compile".equals(event.getActionCommand())) {
            // checkSelectedTabContent(true) has already shown a message when there is no open tab
            // or no connection and returned null, which ends the command here.
            TabContent selected = this.checkSelectedTabContent(true);
            if ( selected==null ) return;
            if ( connected ) {
                // An existing compile frame is brought to the front instead of building a second
                // one.
                JFrame frame = CompileFrame.getFrame();
                if ( frame==null ) {
                    try {
                        // The button is disabled while the compile setup runs; the finally block
                        // enables it again on every way out, including the early returns for
                        // missing tools or a cancelled prompt.
                        rootFrame.buttonCompile.setEnabled(false);
                        // Starts at NO_OPTION, so with no cached classpath the question is skipped
                        // and the classpath is read fresh (useCache false).
                        int result = JOptionPane.NO_OPTION;
                        boolean useCache = false;
                        Compile compile = new Compile();
                        // Without compile support, Compile.message (or a default text when it is
                        // null) is shown and nothing more happens.
                        if ( !compile.hasCompile(this) ) {
                            String message = Compile.message;
                            if ( message==null ) message = "no compilation tools.jar in the classpath, could not compile";
                            Utility.showMessageDialog(rootFrame.frame, message, "Could not use compile", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // A non-empty cache means a previous read exists. Yes reuses it, No reads
                        // it again, Cancel aborts; closing the window returns CLOSED_OPTION (-1),
                        // which matches none of the three checks and leaves useCache false.
                        if ( CompileFrame.cachedLoadersPath.size()>0 ) {
                            String text = "Do you want to reuse the classpath (or read it again) ?";
                            result = JOptionPane.showConfirmDialog(rootFrame.frame, text, "Compilation classpath", JOptionPane.YES_NO_CANCEL_OPTION);         
                        } 
                        if ( result==JOptionPane.CANCEL_OPTION ) {
                            return;
                        } else if ( result==JOptionPane.NO_OPTION ) {
                            useCache = false;
                        } else if ( result==JOptionPane.YES_OPTION ) {
                            useCache = true;
                        } 
                        CompileFrame cf = new CompileFrame(this.connection, this.rootFrame, this, useCache, true);
                        cf.setVisible(true);                    
                    } finally {
                        rootFrame.buttonCompile.setEnabled(true);
                    }
                } else {
                    // Also reached when the frame already exists; it is shown again as it was
                    // left.
                    frame.setVisible(true);         
                }
            }                
        } else if ("sourceCheck".equals(event.getActionCommand())) {
            // The class to compare is taken from the tab's tooltip, which addTab sets to the full
            // class name, and the source is whatever text the tab currently holds, edits included.
            TabContent selected = this.checkSelectedTabContent(true);
            if ( selected==null ) return;
            int tabId = rootFrame.tabbedSourcePane.getSelectedIndex();                   
            if ( tabId==-1 ) return;
            String className = rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);
            TabContent tabContent = (TabContent) rootFrame.tabbedSourcePane.getSelectedComponent();
            if ( tabContent==null ) return;
            String classSource = tabContent.source.getText();
            // extraInfo true makes the not-loaded, no-line-info and compatible outcomes appear as
            // message dialogs instead of console lines.
            sourceCheck(className, classSource, true);
        } else if ("metadataInfo".equals(event.getActionCommand())) {
            // Needs an open tab and a connection; both failures already showed their own message.
            TabContent tabContent = this.checkSelectedTabContent(true);
            if ( tabContent==null ) return;
            int tabId = rootFrame.tabbedSourcePane.getSelectedIndex();                   
            if ( tabId==-1 ) return;
            String className = rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);   
            String windowTitle = new StringBuffer().append("Information for : ").append(className).toString();
            MetaDataInfo info = new MetaDataInfo(this);
            // The window title built above names the class, and the dialog panel is only shown
            // when one was built.
            TextInfoDialog dialog = info.getMetaDataInfoPanel(className, true);
            JComponent panel = null;
            // A null dialog means the class is not loaded in the debuggee or, in console mode, that
            // its details were printed; the file path is set for a loaded class only.
            if ( dialog!=null ) panel = dialog.createPanel();
            if ( panel!=null ) {            
                TextInfoDialog.createDialog(rootFrame, panel, className, windowTitle);     
            } else if ( info.getFilePath()==null ) {
                String text = new StringBuffer().append(className).append("\n").append("This class is not loaded in debuggee, cound not give details!").toString();
                Utility.showMessageDialog(rootFrame.frame, text, windowTitle, JOptionPane.WARNING_MESSAGE);
            }
        } else
            if ("removesourcetab".equals(event.getActionCommand())) {
                // Nothing is removed when no tab is selected (index -1).
                if (rootFrame.tabbedSourcePane.getSelectedIndex()<0) return;
                rootFrame.tabbedSourcePane.remove(rootFrame.tabbedSourcePane.getSelectedIndex());
                // Tabs after the removed one move down by one, so each TabContent is given its new
                // index; for example, removing tab 1 of 3 turns the old tab 2 into tab 1.
                for (int i = 0; i < rootFrame.tabbedSourcePane.getTabCount(); i++) {
                    ((TabContent) rootFrame.tabbedSourcePane.getComponentAt(i)).setTabNumber(i);
                }
            }
        
        else if ("Perforce".equals(event.getActionCommand())) {                
            // Needs an open tab and a connection before either path below runs.
            TabContent selected = this.checkSelectedTabContent(true);
            if ( selected==null ) return;
            // With PerforceInterface available the lookup runs in the background for the selected
            // tab; otherwise the class fingerprint text is shown so it can be copied out.
            if ( PerforceInterface.hasPerforce() ) {
                // non-automatic perforce lookup
                perforce(null, null, false);
            } else {
                // Without a selected tab index there is no class name to look up.
                int tabId = rootFrame.tabbedSourcePane.getSelectedIndex();                   
                if ( tabId==-1 ) return;
                String className = rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);        
                String TAB_LABEL = "Class Fingerprint";
                TextInfoDialog infoDialog = new MetaDataInfo(this).getMetaDataInfoPanel(className, true);
                if ( infoDialog!=null ) {
                    TabContent[] tabs = infoDialog.showContent;
                    TabContent found = null;
                    // The first tab whose tooltip equals TAB_LABEL is used; when none matches, a
                    // warning is shown and the command ends.
                    for (int i=0; i<tabs.length; i++) {
                        TabContent tab = tabs[i]; 
                        if ( tab.getToolTipText().equals(TAB_LABEL) ) {
                            found = tab;
                            break;
                        }
                    }
                    if ( found==null ) {
                        String text = new StringBuffer().append(className).append("\n").append("not found jar entry in classpath : ").append(TAB_LABEL).toString();
                        Utility.showMessageDialog(rootFrame.frame, text, className, JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // The fingerprint tab's text is shown in a copyable dialog under a title that
                    // points to instructions.
                    String contentString = found.source.getText();
                    String s = new StringBuffer().append(TAB_LABEL).append(" - use the SAP Light Debugger wiki page for instructions...").toString();
                    Utility.createDialog(s, contentString, rootFrame.frame, false);                         
                } else {
                    Utility.showMessageDialog(rootFrame.frame, new StringBuffer().append(className).append("\n").append("not found in classpath").toString(), className, JOptionPane.WARNING_MESSAGE);
                }
            }
        }  

        else if ("Decompile".equals(event.getActionCommand())) {
            // Needs an open tab and a connection; the warning dialog then appears on every run,
            // before either path below.
            TabContent selected = this.checkSelectedTabContent(true);
            if ( selected==null ) return;            
            Utility.showMessageDialog(rootFrame.frame, "Note: The SAP Light Debugger decompile feature should be used only by SAP Employees for decompiling a SAP Java Source Code for troubleshooting purposes.", "Warning !!!", JOptionPane.WARNING_MESSAGE);
            if ( DecompileInterface.hasDecompile() ) {
                decompile(this);
            } else {
                // A null map means no bytecode could be collected, and nothing further is shown.
                HashMap bytecodeMap = DecompileInterface.getBytecode(this);
                if (bytecodeMap != null) {
                    byte[] array = null;
                    try {
                        // The map is serialized with ObjectOutputStream into memory, then
                        // Utility.compressToText turns those bytes into text for a dialog.
                        ByteArrayOutputStream outByte = new ByteArrayOutputStream();
                        ObjectOutputStream out = new ObjectOutputStream(outByte);
                        out.writeObject(bytecodeMap);
                        out.flush();
                        array = outByte.toByteArray();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }                
                    String stringContent = Utility.compressToText(array, false);
                    Utility.createDialog("ByteCode - use the wiki page for instructions...", stringContent, rootFrame.frame, false);
                }            
            }
        }
        
        else if ("Save All".equals(event.getActionCommand())) {
            // Every open tab is saved in turn, each under a file name built from its tooltip class
            // name.
            int count = rootFrame.tabbedSourcePane.getTabCount();
            for (int i=0; i<count; i++) {
                int tabId = i; 
                TabContent tabContent = (TabContent) rootFrame.tabbedSourcePane.getComponentAt(tabId);
                String className = rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);
                // For example "com.x.Foo" becomes "com/x/Foo.java" with a slash separator or
                // "com\x\Foo.java" with a backslash separator.
                String fileName = new StringBuffer().append(className.replace('.', PATH_SEPARATOR)).append(".java").toString();
                // getFile returns the first existing file on the search path, or null when none
                // exists, and that result is passed on to Utility.saveFile.
                File fileToSave = this.getFile(fileName);
                File savedFile = Utility.saveFile(tabContent.source.getText(), className, fileToSave);
                try {
                    System.out.println(new StringBuffer().append("saved file : ").append(savedFile.getCanonicalPath()).toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }                
            }            
        }
        
        else if ("save".equals(event.getActionCommand())) {
            // Only the selected tab is saved; with no selection the command does nothing.
            int tabId = rootFrame.tabbedSourcePane.getSelectedIndex();                   
            if ( tabId==-1 ) return;
            TabContent tabContent = (TabContent) rootFrame.tabbedSourcePane.getSelectedComponent();
            String className = rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);
            String fileName = new StringBuffer().append(className.replace('.', PATH_SEPARATOR)).append(".java").toString();
            File fileToSave = this.getFile(fileName);
            File savedFile = Utility.saveFile(tabContent.source.getText(), className, fileToSave);
            try {
                System.out.println(new StringBuffer().append("saved file : ").append(savedFile.getCanonicalPath()).toString());
            } catch (IOException e) {
                e.printStackTrace();
            }            
        } else if ("refreshbreacks".equals(event.getActionCommand())) {
            // Rebuilds the breakpoint list and the gutter markers of every open tab from the
            // breakpoints list.
            refreshBreakPoints();
        } else if ("RefreshClassLoaders".equals(event.getActionCommand())) {
            // The class loader tree is rebuilt under a progress panel; any exception from the run
            // is caught and printed here.
            try {
                ProgressBarPanel.execute(new ProgressBarPanel.Runnable() {
                    public Object run() throws Exception {
                        refreshClassloaders();
                        return "";
                    }            
                }, rootFrame, 150);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } 
        else if (event.getActionCommand().startsWith("plugin_")) {
            // Any command with the plugin_ prefix is handed to the main frame; being checked here,
            // it never reaches the branches below.
            rootFrame.actionPerformed(event);           
        } else
            if ("GoToLine".equals(event.getActionCommand())) {
                // No connection is required; only an open tab.
                TabContent tabContent = this.checkSelectedTabContent();
                if (tabContent != null) {
                    tabContent.showGoToLineDialog();
                }
            } else
                if ("openjars".equals(event.getActionCommand())) {
                    // Opens the jar view only while connected and only when no such frame is open,
                    // so a second request while one is shown does nothing.
                    if (connected) {
                        if ( JarsFrame.getFrameCount()==0 ) {
                            new JarsFrame(connection, rootFrame, this);   
                        }
                    }
                } else
                    if ("openclass".equals(event.getActionCommand())) {
                        if (connected) {
                            // Same single-frame rule as the jar view, here for the class view.
                            if ( ClassFrame.getFrameCount()==0 ) {
                                new ClassFrame(connection, rootFrame, this);
                            }
                        }
                    } else
                        if ("opensource".equals(event.getActionCommand())) {
                             // Works without a connection, and each request opens a new frame.
                             new SourceFrame(rootFrame, this);
                        } else if ("menuCleanComponentInfo".equals(event.getActionCommand())) {
                            // true removes every node, imported packages included, before the file
                            // roots are added again.
                            refreshSourceTree(true);
                        } else if ("menuImportComponentInfo".equals(event.getActionCommand())) {
                            // The chooser starts in CompileFrame.lastPath, which this command and
                            // the compile frame share.
                            UseFileDialog fd = new UseFileDialog();
                            fd.FileSelectionMode = 0;
                            String filepath = fd.loadFile(rootFrame.frame, "Import Components Info Form", CompileFrame.lastPath, "");
                            // Cancelling the chooser returns null and leaves the tree untouched.
                            if ( filepath==null ) return;
                            CompileFrame.lastPath = filepath;
                            // The tree is cleared before the import, so imported packages are
                            // added to a fresh tree instead of being merged into earlier ones.
                            refreshSourceTree(true);                            
                            importComponentIndex(filepath);    
                        } else if ("menuExportComponentInfo".equals(event.getActionCommand())) {
                            if (connected) {
                                // Export needs a live VM, so it is skipped silently when
                                // disconnected.
                                exportComponentIndex();        
                            }
                        }

                        else if ("Find".equals(event.getActionCommand())) {
                            // Needs an open tab only; an exception from the find dialog is printed
                            // and the command ends.
                            TabContent tabContent = this.checkSelectedTabContent();
                            if (tabContent == null) return;
                            try {
                                    tabContent.showFindDialog();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

            else if ("addexpr".equals(event.getActionCommand())) {
                // A command-line event supplies the expression as param0; a GUI event gets it from
                // a dialog prefilled with the last expression.
                String expressionString = null;                
                {
                    JTextField expressionField = new JTextField(50);

                    expressionField.setText(rootFrame.lastSelectedExpression);
                    String host = "Expression:";
                    Object[] array = { host, expressionField };
                    JOptionPane optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null);
                    int value = JOptionPane.OK_OPTION;
                    // On the console path value stays OK_OPTION, so the expression is taken
                    // without any prompt.
                    if ( LightDebugger.consoleMode && event instanceof CommandLineActionEvent ) {
                        CommandLineActionEvent commandLineEvent = (CommandLineActionEvent) event;
                        expressionString = (String) commandLineEvent.getParam("param0");
                    } else {
                        // YES_NO_OPTION is used, and Yes returns 0, the same value as OK_OPTION,
                        // so Yes accepts the expression.
                        JDialog dialog = optionPane.createDialog(rootFrame.frame, "Create expression :");
                        dialog.show();

                        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        dialog.addWindowListener(new DisposeWindowAdapter(dialog));
                        Object objValue = optionPane.getValue();
                        if (objValue != null) {
                            value = ((Integer) objValue).intValue();
                        }
                        dialog.setVisible(false);
                        dialog.dispose();
                        expressionString = expressionField.getText();
                    }
                    // On acceptance an empty or null expression only shows a message; a non-empty
                    // one becomes a new child of the expression tree root.
                    if (value == JOptionPane.OK_OPTION) {
                        if ((expressionString == null) || (expressionString.length() == 0)) {
                            Utility.showMessageDialog(rootFrame.frame, "Incorrect values, no expression");
                        } else {
                            // The expression text goes into both name and value;
                            // refreshExpressions later rewrites name as "expression=result" and
                            // keeps value as the text to evaluate.
                            UserObject uo = new UserObject();
                            uo.name = expressionString;
                            uo.value = expressionString;
                            DefaultMutableTreeNode root = (DefaultMutableTreeNode) rootFrame.expressionsList.getModel().getRoot();
                            DefaultMutableTreeNode node = new DefaultMutableTreeNode(uo);
                            root.add(node);
                            rootFrame.expressionsList.repaint();
                        }
                        // Remembered even when empty, so the next dialog opens with exactly what
                        // was last accepted.
                        rootFrame.lastSelectedExpression = expressionString;
                    }

                }

                // Runs whether or not anything was added; refreshExpressions itself returns at
                // once unless the Expressions tab is selected.
                refreshExpressions();
            }

            else if ("removeexpr".equals(event.getActionCommand())) {
                // getSelectionPaths returns null when nothing is selected, which ends the command.
                TreePath[] treePaths = rootFrame.expressionsList.getSelectionModel().getSelectionPaths();
                if ( treePaths==null ) return;
                for (int i=0; i<treePaths.length; i++) {
                    TreePath treePath = treePaths[i];
                    DefaultMutableTreeNode nodeToRemove = (DefaultMutableTreeNode) treePath.getLastPathComponent();
                    if (nodeToRemove != null) {
                        // Each selected node is removed from the root's children; the tree is then
                        // repainted and the results evaluated again.
                        DefaultMutableTreeNode root = (DefaultMutableTreeNode) rootFrame.expressionsList.getModel().getRoot();
                        root.remove(nodeToRemove);
                    }
                }
                rootFrame.expressionsList.repaint();
                refreshExpressions();
            }

            else if ("removeallexpr".equals(event.getActionCommand())) {
                // Clears every expression; refreshExpressions then disables the remove-all button
                // because no children are left.
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) rootFrame.expressionsList.getModel().getRoot();
                root.removeAllChildren();
                rootFrame.expressionsList.repaint();
                refreshExpressions();
            }

            else if ("refreshexpr".equals(event.getActionCommand())) {
                refreshExpressions();
            }

            else if ("Deactivate".equals(event.getActionCommand())) {
                // Changing breakpoint state needs the VM's breakpoint requests, so nothing happens
                // while disconnected.
                if (!connected) return;
                // Each selected row of the breakpoint list is handed to deactivate by its list
                // index.
                int[] indexes = rootFrame.breakpointsList.getSelectedIndices();
                if ( indexes==null ) return;
                for (int i=0; i<indexes.length; i++) {
                    int index = indexes[i];
                    deactivate(index);
                }
            }

            else if ("Deactivate All".equals(event.getActionCommand())) {
                // Runs over every row of the list model, not over the breakpoints list itself, so
                // it covers exactly what the list currently shows.
                if (!connected) return;
                for (int i=0; i<rootFrame.breakpointsList.getModel().getSize(); i++) {
                    deactivate(i);
                }
            }

            else if ("Activate".equals(event.getActionCommand())) {
                // Mirror of Deactivate: each selected row is enabled again on the VM.
                if (!connected) return;
                int[] indexes = rootFrame.breakpointsList.getSelectedIndices();
                if ( indexes==null ) return;
                for (int i=0; i<indexes.length; i++) {
                    int index = indexes[i];
                    activate(index);
                }

            }
            
        else if ("deleteallbreaks".equals(event.getActionCommand())) {
            // Clears the VM requests (when connected) and the local list, then redraws.
            deleteAllBreakPoints();
        }
        else if ("about".equals(event.getActionCommand())) {
            // The about text comes from the main frame.
            String s = rootFrame.createAuthorsPane();
            Utility.createAboutDialog("SAP Light Debugger 1.0", s, rootFrame.frame, "1.0");
        }
        else if ("exit".equals(event.getActionCommand())) {
            // true asks about removing the tool and ends the JVM unless the user cancels.
            disconnect(true);
        } else if ("ShowStatic".equals(event.getActionCommand())) {
            // The thread to redraw is the current break thread, if any; with none,
            // refreshVariables only resets the variable tree to an empty root.
            ThreadReference thread = null;
            if (currentBreakThread!=null) {
                thread = currentBreakThread.inner;
            } 
            // Toggles the global static-field flag and labels the button with the state a further
            // click would give.
            if ( VariableInfo.showStatic ) {
                VariableInfo.showStatic = false;
                rootFrame.buttonShowStatic.setText("Show Static");
                refreshVariables(thread, currentBreakThreadFrame);
            } else {
                VariableInfo.showStatic = true;
                rootFrame.buttonShowStatic.setText("Hide Static");
                refreshVariables(thread, currentBreakThreadFrame);
            }            
        } else if ("Filters".equals(event.getActionCommand()) || "FiltersFull".equals(event.getActionCommand())) {
            {            
                ThreadReference thread = null;
                if (currentBreakThread!=null) {
                    thread = currentBreakThread.inner;
                }                     
                // FiltersFull opens the dialog with its argument set to true; plain Filters passes
                // false.
                VariableConfDialog configDialog = new VariableConfDialog("FiltersFull".equals(event.getActionCommand()));
                // 1 = cancel, 2 = ok, anything else asks again
                while (true) {
                    // 1 cancels the whole command, 2 accepts, and any other result shows the
                    // dialog again.
                    int inputResult = configDialog.getInput(this);
                    if (inputResult == 1) return;
                    if (inputResult == 2) break;
                }
                // The accepted settings become the shared VariableInfo.confDialog, which
                // getHandlers also writes to (showUser) when user, session or application handlers
                // are chosen.
                VariableInfo.confDialog = configDialog;
                VariableInfo.showStatic = configDialog.showStatic;
                // Only the visible left tab is redrawn: index 0 the variable tree, 2 the class
                // loader tree, 3 the expressions; any other index redraws nothing.
                int index = rootFrame.leftTopTabs.getSelectedIndex();
                if (index == 0) {
                    refreshVariables(thread, currentBreakThreadFrame);
                } else {
                    if (index == 2) {
                        refreshClassloaders();
                    } else if (index == 3) {
                        refreshExpressions();
                    }
                }
            } } else if ("ShowThread".equals(event.getActionCommand())) {
            // The label names the mode a further click would switch to, and the thread tree is
            // rebuilt with the new filter.
            if ( ThreadManager.showOnlySuspended ) {
                ThreadManager.showOnlySuspended = false;
                rootFrame.buttonShowThreads.setText("Show Suspended");
            } else {
                ThreadManager.showOnlySuspended = true;
                rootFrame.buttonShowThreads.setText("Show All");
            }
            refreshThreads();
        } else
            if ("removebreak".equals(event.getActionCommand())) {
                // All selected entries are read and type-checked before any is deleted, so a row
                // that is not a BreakpointInfo throws before anything has been removed.
                try {
                        int[] indexes = rootFrame.breakpointsList.getSelectedIndices();                
                        if ( indexes==null ) return;
                        Object[] values = new Object[indexes.length];
                        for (int i=0; i<indexes.length; i++) {
                            int index = indexes[i];                        
                            Object value = ((DefaultListModel) rootFrame.breakpointsList.getModel()).get(index);
                            // The thrown exception is caught below and printed, and the list is
                            // redrawn anyway.
                            if (!(value instanceof BreakpointInfo)) {
                                throw new Exception(" value type is not BreakpointInfo it is " + value);
                            }   
                            values[i] = value;
                        }                    
                        // A null slot is skipped, though every slot was filled by the loop above.
                        for (int i=0; i<values.length; i++) {
                            Object value = values[i];
                            if ( value==null ) continue;
                            BreakpointInfo breakpointInfo = (BreakpointInfo) value;
                            String className = breakpointInfo.className;
                            int breakRow = breakpointInfo.lineNumber;
                            // The method name is passed so that method breakpoints are found on
                            // the VM side as well as line breakpoints.
                            deleteBreakpoint(className, breakpointInfo.methodName, breakRow);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after an exception, so the list always matches the breakpoints list
                // afterwards.
                refreshBreakPoints();
            } else
                if ("addbreak".equals(event.getActionCommand())) {
                    // 0 equals OK_OPTION, so the command-line path, which never shows a dialog,
                    // goes straight on to creation.
                    int value = 0;
                    String className = null;
                    String lineNumber = null;
                    String methodName = null;
                    BreakpointHandler handlers = null;
                    BreakpointDialog dialog = null;        
                     // for script mode we will pass a simple string as command
                    if ( LightDebugger.consoleMode || event instanceof CommandLineActionEvent ) {
                        CommandLineActionEvent commandLineEvent = (CommandLineActionEvent) event;
                        className = (String) commandLineEvent.getParam("param0");
                        lineNumber = (String) commandLineEvent.getParam("param1");
                    } else {                    
                        // The dialog is prefilled with the class and line of the last breakpoint
                        // created.
                        dialog = new BreakpointDialog(this, lastBreakpointClass, lastBreakpointLine);
                        // force stop the progress bar
                        ProgressBarPanel.forceStop();
                        // A null value (window closed) counts as cancel.
                        if (dialog.optionPane.getValue() != null) {
                            value = ((Integer) dialog.optionPane.getValue()).intValue();
                        } else {
                            // select cancel
                            value = 1;
                        }
                        className = dialog.getClassName();
                        lineNumber = dialog.getLineNumber();
                        methodName = dialog.getMethodName();
        
                    }
                    // The class and line are remembered before validation, so even rejected values
                    // prefill the next dialog.
                    if (value == JOptionPane.OK_OPTION) {
                        lastBreakpointClass = className;
                        lastBreakpointLine = lineNumber;
                        int breakPointRow = 0;
                        try {
                            // A line field that does not parse (a method name, empty text or null)
                            // throws here and is handled by the catch below as a possible method
                            // breakpoint.
                            breakPointRow = Integer.parseInt(lineNumber);
                            // Accepts only a line of 1 or more and a non-empty class name; the
                            // else branch below explains which of these failed.
                            if (checkBreakPoint(className, breakPointRow)) {
                                try {
                                    if ( dialog!=null ) {
                                        // getHandlers returns null when the user cancels any
                                        // handler dialog; then no breakpoint is created, though
                                        // the source tab is still opened.
                                        handlers = getHandlers(dialog);
                                    } else {
                                        // A command-line breakpoint always gets a plain
                                        // DefaultHandler.
                                        BreakpointHandler next = new DefaultHandler(this);
                                        handlers = next;
                                    }
                                    if (handlers != null) {
                                        // childsAlso can only be set from the dialog; the command
                                        // line passes false.
                                        createLineBreakpoint(className, breakPointRow, handlers, dialog != null && dialog.getChildsAlso());
                                        System.out.println("breakpoint handlers : " + handlers);
                                    }
                                    // Opens or selects the class's source tab, marks the
                                    // breakpoint row and refreshes its gutter markers.
                                    refreshSourceTab(className, breakPointRow, true);
        
                                } catch (Exception e1) {
                                    Utility.showMessageDialog(rootFrame.frame,
                                            "Problem occured during creation of break point :\n" + e1.getMessage(), null,
                                            JOptionPane.ERROR_MESSAGE);
                                }
                            } else {
                                // The order of the checks picks the message: missing class first,
                                // then a line below 1, else a general message with both values.
                                if ((className == null) || (className.length() == 0)) {
                                    Utility.showMessageDialog(rootFrame.frame, "Incorrect values, no class name ");
                                } else {
                                    if (breakPointRow < 1) {
                                        Utility.showMessageDialog(rootFrame.frame,
                                                "Incorrect values, line value not specified (or incorrect) : \"" + lineNumber + "\"");                                    
                                    } else {
                                        Utility.showMessageDialog(rootFrame.frame, "Incorrect values, class : "
                                                + className + " line : " + lineNumber);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // From the GUI with no method name, a non-numeric line is only
                            // reported. From the command line, or when the dialog holds a method
                            // name, a method breakpoint is tried instead.
                            if ( (!LightDebugger.consoleMode && !(event instanceof CommandLineActionEvent)) && methodName==null ) {
                                Utility.showMessageDialog(rootFrame.frame,
                                        "Incorrect values, line value not specified (or incorrect) : \"" + lineNumber + "\"");
                            } else {
                                // Method breakpoints are only made while connected; otherwise the
                                // command ends with the list unchanged.
                                if ( connected ) {
                                    try {
                                        // The method name takes the place of the line text, and
                                        // handlers are built now because the number parse failed
                                        // before handlers were set. On the command-line path
                                        // handlers stays null.
                                        if ( methodName!=null ) {
                                            lineNumber = methodName;
                                            handlers = getHandlers(dialog);
                                        }
                                        // Only the dialog can ask for child classes too;
                                        // command-line breakpoints use false.
                                        boolean withChilds = false;
                                        if ( dialog!=null ) {
                                            withChilds = dialog.getChildsAlso();
                                        }    
                                        final String lineNumberFinal = lineNumber;
                                        final BreakpointHandler handlersFinal = handlers;
                                        final String classNameFinal = className;
                                        final boolean withChildsFinal = withChilds;
                                        // Creation runs later on the event thread, so the
                                        // refreshBreakPoints at the end of this command runs
                                        // first, and the task refreshes the list again once its
                                        // entries are added.
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                try {
                                                    // One request comes back for each matched location,
                                                    // and each becomes its own BreakpointInfo.
                                                    BreakpointRequest[] infos = connection.bm.createMethodBreakpoint(classNameFinal, lineNumberFinal, withChildsFinal);
                                                    for (int i=0; i<infos.length; i++) {
                                                        BreakpointRequest breakpointRequest = infos[i];
                                                        BreakpointInfo info = new BreakpointInfo();
                                                        info.className = breakpointRequest.location().declaringType().name();
                                                        info.methodName = breakpointRequest.location().method().name();
                                                        // A location without line data reports -1, so the
                                                        // hash of the requested method text is used as the
                                                        // line number and the entry still gets a number tied
                                                        // to that method text.
                                                        if ( breakpointRequest.location().lineNumber()==-1 ) info.lineNumber = lineNumberFinal.hashCode();
                                                        else info.lineNumber = breakpointRequest.location().lineNumber();
                                                        // Status 1 is the same value activate sets on an
                                                        // enabled request.
                                                        info.status = 1;
                                                        info.setBreakpointHandler(handlersFinal);
                                                        // indexOf relies on BreakpointInfo.equals, so an
                                                        // equal entry is replaced, handler included, instead
                                                        // of being listed twice.
                                                        int index = breakpoints.indexOf(info);
                                                        if (index == -1) {
                                                             breakpoints.add(info);
                                                        } else {
                                                             breakpoints.set(index, info);
                                                        }
                                                    }
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                                refreshBreakPoints();                                        
                                            }
                                        });
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Runs on every path of this command, including cancel.
                    refreshBreakPoints();
                }

                else
                    if ("connect".equals(event.getActionCommand())) {
        
                        {
                            // The fields start with the last host and port used, which this dialog
                            // updates on each attempt.
                            JTextField hostField = new JTextField(50);
                            JTextField portField = new JTextField(6);
                            hostField.setText(lastHostname);
                            portField.setText(lastHostport);
                            // Only digit keys, backspace and delete are let through; any other
                            // typed key beeps and is consumed.
                            portField.addKeyListener(new KeyAdapter() {
                                public void keyTyped(KeyEvent e) {
                                    char c = e.getKeyChar();
                                    if (!((c >= '0') && (c <= '9') || (c == KeyEvent.VK_BACK_SPACE) || (c == KeyEvent.VK_DELETE))) {
                                        Toolkit.getDefaultToolkit().beep();
                                        e.consume();
                                    }
                                }
                            });
            
                            String host = "Host:";
                            String port = "Port:";
                            // The loop retries after a bad port or a failed connection and ends
                            // through a break on success or cancel.
                            while (true) {
                                Object[] array = { host, hostField, port, portField };
                                // YES_NO_OPTION gives Yes the value 0, equal to OK_OPTION, so Yes
                                // means connect.
                                JOptionPane optionPane = new JOptionPane(array, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null);
                                // Starts as OK so the command-line path, which shows no dialog,
                                // goes on to connect.
                                int value = JOptionPane.OK_OPTION;
                                JTabbedPane tabs = null;
                                JComboBox comboVMs = null;
                                // The command-line host and port replace the field texts only when
                                // both are given; otherwise the last values are used.
                                if ( LightDebugger.consoleMode && event instanceof CommandLineActionEvent ) {
                                    CommandLineActionEvent commandLineEvent = (CommandLineActionEvent) event;
                                    host = (String) commandLineEvent.getParam("param0");
                                    port = (String) commandLineEvent.getParam("param1");                                    
                                    if ( host!=null && port!=null ) {
                                        hostField.setText(host);
                                        portField.setText(port);
                                    }
                                } else {
                                    // The dialog is created before its message is replaced with
                                    // the tabbed panel below; if building that panel throws, the
                                    // plain host and port array is shown instead.
                                    JDialog dialog = optionPane.createDialog(rootFrame.frame, "Connect to :");
                                    try {
                                            JPanel manual = new JPanel(new GridLayout(2,2));
                                            manual.add(new JLabel(host));
                                            manual.add(hostField);
                                            manual.add(new JLabel(port));
                                            manual.add(portField);
                                            // The second tab lists local VMs from SapJvmProxy when
                                            // it reports them monitorable, and shows a hint label
                                            // otherwise.
                                            JPanel sapJVM = new JPanel(new FlowLayout());       
                                            comboVMs = new JComboBox();
                                            comboVMs.setMaximumRowCount(10);
                                            comboVMs.setEditable(false);
                                            // Shows each UserObject by its name, with its
                                            // secondValue as the tooltip; other items keep the
                                            // default rendering.
                                            comboVMs.setRenderer(new ListCellRenderer() {
                                                    private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

                                                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                                                        JLabel lblItem = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                                                        if ( value instanceof UserObject ) {
                                                            UserObject uo = (UserObject) value;
                                                            lblItem.setText(uo.name);
                                                            lblItem.setToolTipText((String) uo.secondValue);
                                                        }        
                                                        return lblItem;
                                                    }
                                                });
                                            if ( SapJvmProxy.isLocalSapJvmMonitorable() ) {
                                                UserObject[] objects = SapJvmProxy.getVms();
                                                for (int i=0; i<objects.length; i++) {
                                                    UserObject object = objects[i];
                                                    comboVMs.addItem(object);
                                                    // The combo tooltip is reset for every VM added, so
                                                    // it ends up showing the last one's secondValue.
                                                    comboVMs.setToolTipText(object.secondValue.toString());                        
                                                }
                                                sapJVM.add(new JLabel("localhost"));
                                                sapJVM.add(comboVMs);
                                            } else {
                                                // display not working message here
                                                sapJVM.add(new JLabel("The tool must be started with SAP JVM and jvmx.jar in classpath"));
                                            }
                                            // Tab 0 is the manual host and port form; any other
                                            // selected tab means a VM was picked from the combo.
                                            tabs = new JTabbedPane();
                                            tabs.addTab("Manual", null, manual, "");
                                            tabs.addTab("Sap JVM", null, sapJVM, "");
                                            tabs.setBorder(BorderFactory.createEtchedBorder());
                                            optionPane.setMessage(tabs);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }                
                                    dialog.show();
                                    dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                                    dialog.addWindowListener(new DisposeWindowAdapter(dialog));
                                    Object objValue = optionPane.getValue();
                                    // Reset to 1 (not OK) so a dialog closed without a button
                                    // leaves the loop through the final break.
                                    value = 1;
                                    if (objValue != null) {
                                        value = ((Integer) objValue).intValue();
                                    }
                                    dialog.setVisible(false);
                                    dialog.dispose();
                                }
                                if (value == JOptionPane.OK_OPTION) {
                                    // For a picked VM, SapJvmProxy.connect returns the port to use
                                    // and the host becomes localhost; a failure shows a message
                                    // and the dialog is shown again.
                                    if ( tabs!=null && tabs.getSelectedIndex()!=0 ) {
                                        UserObject objuo = (UserObject) comboVMs.getSelectedItem();
                                        hostField.setText("localhost");
                                        try {
                                            portField.setText(new StringBuffer().append(SapJvmProxy.connect(objuo)).append("").toString());
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            Utility.showMessageDialog(rootFrame.frame, e1.toString(), e1.getMessage(), JOptionPane.ERROR_MESSAGE);
                                            continue;
                                        }                                        
                                    }
                                    // Trimmed so that stray spaces neither fail the port check nor
                                    // reach the connection.
                                    String hostText = hostField.getText().trim();
                                    final String portText = portField.getText().trim();
                                    
                                    // Stored before validation, so the next prompt shows exactly
                                    // what was entered, even a rejected value.
                                    lastHostname = hostText;
                                    lastHostport = portText;
                                    boolean correctPort = false;
                                    // Valid ports run from 1 to 65535; for example "0" or "70000"
                                    // fail the range test, and text that does not parse leaves
                                    // correctPort false.
                                    int maxValue = 65535;
                                    try {
                                        int candidate = Integer.parseInt(portText);
                                        if (candidate > 0 && candidate <= maxValue) correctPort = true;
                                    } catch (NumberFormatException e1) {

                                    }
                                    if (!correctPort) {
                                        Utility.showMessageDialog(rootFrame.frame, "Port value : " + portText
                                                + " while it must be between 1 and " + maxValue, "Incorrect port value !",
                                                JOptionPane.ERROR_MESSAGE);
                                        // The console has no dialog to show again, so a bad port
                                        // ends the command instead of looping.
                                        if ( LightDebugger.consoleMode && event instanceof CommandLineActionEvent ) {
                                            return;
                                        }
                                        continue;
                                    } else {
                                        try
                                        {
                                                final String hostTextFinal = hostText;
                                                final String portTextFinal = portText;
                                                // The connection is built and connected inside
                                                // ProgressBarPanel.execute, which returns the
                                                // VMConnection; an exception raised during connect
                                                // lands in the catch below.
                                                connection = (VMConnection) ProgressBarPanel.execute(new ProgressBarPanel.Runnable() {
                                                        public Object run() throws Exception {
                                                            VMConnection tempConnection = new VMConnection(hostTextFinal, portTextFinal, null);
                                                            tempConnection.connect();
                                                            return tempConnection;
                                                        }
                                                        }, rootFrame, 100);
                                                // The event notifier is registered before connected
                                                // turns true, so breakpoint events from the new VM
                                                // reach this instance.
                                                connection.bm.addNotifier(new EventNotifierImpl(this));
                                                // The rest of this branch runs only after a
                                                // successful connect; failures go to the catch and
                                                // either return or retry.
                                                connected = true;
                                       } catch (Exception e1) {
                                            // The connect menu is enabled again after a failure so
                                            // another attempt can be started.
                                            rootFrame.menuItemConnect.setEnabled(true);
                                            String target = new StringBuffer().append(hostText).append(":").append(portText).toString();
                                            String message = new StringBuffer().append(e1.toString()).append(" \"").append(target).append("\"").toString();                                        
                                            System.out.println(message);
                                            Utility.showMessageDialog(rootFrame.frame, message, target, JOptionPane.ERROR_MESSAGE);
                                            connected = false;
                                            // In console mode a failed connect returns; in the GUI
                                            // the dialog is shown again.
                                            if ( LightDebugger.consoleMode ) {
                                                return;
                                            } 
                                            continue;
                                        }                                    
                                        // Menu items are switched to the connected state before
                                        // breakpoints are replayed and the views rebuilt.
                                        rootFrame.menuItemConnect.setEnabled(false);
                                        rootFrame.updatePluginButtons();                                        
                                        rootFrame.menuItemDisconnect.setEnabled(true);
                                        rootFrame.menuItemVMDetails.setEnabled(true);
                                        rootFrame.menuItemDebuggeeTrace.setEnabled(true);
                                        // Breakpoints kept while disconnected are sent to the
                                        // newly connected VM with their handlers; any that cannot
                                        // be created get status 2 and stay in the list.
                                        for (int i = 0; i < breakpoints.size(); i++) {
                                            BreakpointInfo next = (BreakpointInfo) breakpoints.get(i);
                                            try {
                                                    // createLineBreakpoint finds this same entry through
                                                    // indexOf and replaces it in place, so the list
                                                    // keeps its size while this loop walks it; the
                                                    // entry's handler and childsAlso flag are reused.
                                                    createLineBreakpoint(next.className, next.lineNumber, next.getBreakpointHandler(), next.childsAlso);
                                            } catch (Exception e1) {
                                                System.out.println("could not create breakpoint : " + e1.getMessage());
                                                next.status = 2;
                                            }
                                        }
                                        // The views are rebuilt for the new VM; refreshSourceTab
                                        // with a null class only clears highlights and the status
                                        // bar.
                                        refreshThreads();
                                        refreshBreakPoints();
                                        refreshExpressions();
                                        refreshSourceTab(null, 0, false);
                                        // The command line is told about the connection after the
                                        // GUI views are up to date.
                                        commandLine.connect();
                                        // Every registered plugin gets connected().
                                        Enumeration enumeration = rootFrame.plugins.keys();
                                        PluginInterface pluginInterface = null;
                                        while(enumeration.hasMoreElements()) {
                                            String key = (String) enumeration.nextElement();
                                            pluginInterface = (PluginInterface) rootFrame.plugins.get(key);
                                            // Each plugin call is wrapped on its own, so one
                                            // failing plugin does not stop the others or undo the
                                            // connection.
                                            try {
                                                pluginInterface.connected();
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }                                   
                                        // After connecting, the left tab at index 1 is selected.
                                        if ( rootFrame.leftTopTabs.getSelectedIndex()!=1 ) {
                                            rootFrame.leftTopTabs.setSelectedIndex(1);
                                        }
                                        // Leaves the retry loop after a successful connect.
                                        break;
                                    }                                
                                }
                                // Reached when the dialog was not accepted, which ends the loop
                                // without connecting.
                                break;
                            }
                        }

                    }

                    else
                        if ("Logs and Traces".equals(event.getActionCommand())) {
                            // The whole log file is read into memory and decoded with the platform
                            // default charset before being shown.
                            StringBuffer buffer = new StringBuffer();
                            byte[] array = Utility.readFile(logFile);
                            buffer.append(new String(array, 0, array.length)).append(Utility.NEW_LINE);
                            String s = buffer.toString();
                            Utility.createDialog("SAP Light Debugger 1.0", s, rootFrame.frame, false); 
                        }
                            else if ("P4 Logs and Traces".equals(event.getActionCommand())) {
                                // Shows the main frame's console panel in a non-modal dialog, so
                                // the tool stays usable while it is open.
                                JPanel consolePanel = rootFrame.consolePanel;
                                Utility.createDialogNonModal("SAP Light Debugger 1.0", 1, consolePanel, rootFrame.frame); 
                            }
                           
                        else
                             if ("Options".equals(event.getActionCommand())) {
                                  // The current tool options prefill the dialog; they are saved
                                  // back only on OK.
                                  Properties defaultProps = Utility.getToolOptions();
                                  PluginConfigDialog configDialog = new PluginConfigDialog("SAP Light Debugger 1.0 options", defaultProps);
                                  configDialog.createDialog(this);
                                  int result = configDialog.getInputOption();
                                  // Any other result, including a closed window, leaves the stored
                                  // options unchanged.
                                  if (result == JOptionPane.OK_OPTION) {
                                      Utility.setToolOptions(configDialog.getProperties());
                                  }
                        
                              }                         
                                else
                                    if ("Debuggee Trace".equals(event.getActionCommand())) {
                                        // Each check box stands for one JDI trace flag;
                                        // "everything" adds VirtualMachine.TRACE_ALL.
                                        JPanel panel = new JPanel();
                                        JCheckBox TRACE_RECEIVES = new JCheckBox("receive");
                                        panel.add(TRACE_RECEIVES);
                                        JCheckBox TRACE_SENDS = new JCheckBox("send");
                                        panel.add(TRACE_SENDS);
                                        JCheckBox TRACE_REFTYPES = new JCheckBox("types");
                                        panel.add(TRACE_REFTYPES);
                                        JCheckBox TRACE_OBJREFS = new JCheckBox("objects");
                                        panel.add(TRACE_OBJREFS);
                                        JCheckBox TRACE_EVENTS = new JCheckBox("events");
                                        panel.add(TRACE_EVENTS);
                            
                                        JCheckBox TRACE_ALL = new JCheckBox("everything");
                                        panel.add(TRACE_ALL);
                            
                                        // OK_CANCEL dialog; the result is read only after it has
                                        // been closed and disposed.
                                        JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
                                        JDialog dialog = optionPane.createDialog(rootFrame.frame, "Debug protocol tracing");
                                        dialog.show();
                                        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                                        dialog.addWindowListener(new DisposeWindowAdapter(dialog));
                                        dialog.setVisible(false);
                                        dialog.dispose();
                            
                                        // A null value (window closed) leaves the current trace
                                        // mode alone.
                                        Object objValue = optionPane.getValue();
                                        if (objValue != null) {
                                            int value = ((Integer) objValue).intValue();
                                            if (value == JOptionPane.OK_OPTION) {
                                                // The ticked flags are combined; boxes left
                                                // unchecked switch their trace off.
                                                int traceMode = 0;
                                                if (TRACE_EVENTS.isSelected()) traceMode |= VirtualMachine.TRACE_EVENTS;
                                                if (TRACE_OBJREFS.isSelected()) traceMode |= VirtualMachine.TRACE_OBJREFS;
                                                if (TRACE_RECEIVES.isSelected()) traceMode |= VirtualMachine.TRACE_RECEIVES;
                                                if (TRACE_REFTYPES.isSelected()) traceMode |= VirtualMachine.TRACE_REFTYPES;
                                                if (TRACE_SENDS.isSelected()) traceMode |= VirtualMachine.TRACE_SENDS;
                                                if (TRACE_ALL.isSelected()) traceMode |= VirtualMachine.TRACE_ALL;
                                                // connection.vm is used directly; the menu item for
                                                // this command is enabled only after a connection
                                                // and disabled again on disconnect.
                                                connection.vm.setDebugTraceMode(traceMode);
                                            }
                                        }
                                    }

                                    else
                                        if ("VMDetails".equals(event.getActionCommand())) {
                                            // The details text is built once and either shown in a
                                            // read-only scroll dialog or printed to the console.
                                            String buffer = Utility.getDebuggeeDetails(this);                                        
                                            // setCaretPosition(0) below keeps the view at the top
                                            // of the text instead of its end.
                                            if ( !LightDebugger.consoleMode ) {
                                                JTextArea textArea = new JTextArea(15, 50);    
                                                textArea.setEditable(false);        
                                                textArea.setText(buffer);
                                                textArea.setCaretPosition(0);
                                                JScrollPane scrollPane = new JScrollPane();
                                                scrollPane.getViewport().add(textArea);
                                                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                                                JOptionPane optionPane = new JOptionPane(scrollPane, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
                                                JDialog dialog = optionPane.createDialog(rootFrame.frame, "VM details");
                                                dialog.show();
                                                dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                                                dialog.addWindowListener(new DisposeWindowAdapter(dialog));
                                                dialog.setVisible(false);
                                                dialog.dispose();
                                            } else {
                                                System.out.println(buffer);
                                            }                                        
                                            
                                        }
            
                                        else
                                            if ("security".equals(event.getActionCommand())) {
                                                // Shows a fixed terms-of-use text, read-only,
                                                // scrolled to its start.
                                                JTextArea textArea = new JTextArea(15, 50);
                                                String securityText = 
                                                "                                                                                  \n" +
                                                "                                                                                  \n" +
                                                " Security Standards and Data Protection                                           \n" +
                                                "                                                                                  \n" +
                                                "   SAP attaches the greatest importance to applying the highest security          \n" +
                                                "   standards to both customer data access and customer data protection. We        \n" +
                                                "   are obligated to maintain secrecy with regard to confidential data, in         \n" +
                                                "   particular with regard to all personal data and trade secrets. SAP             \n" +
                                                "   Support staff act on the customer's instructions only, and the company         \n" +
                                                "   must abide by the legal regulations relating to the processing of              \n" +
                                                "   personal data at the customer's request.                                       \n" +
                                                "                                                                                  \n" +
                                                "   Please remember that our customers are legally responsible for access to       \n" +
                                                "   their systems and for any changes that are made to their systems. This         \n" +
                                                "   means that we access customer systems and make changes to them on the          \n" +
                                                "   customer's instructions only.                                                  \n" +
                                                "                                                                                  \n" +
                                                "   We would like to draw your attention to the fact that you are not              \n" +
                                                "   permitted to extract, process, or use personal data without consent and        \n" +
                                                "   to remind you that you have signed a written undertaking to observe a          \n" +
                                                "   duty of confidentiality under the German Data Protection Act which             \n" +
                                                "   remains in force after termination of your employment with SAP. For            \n" +
                                                "   further information please refer to /dataprotection.                           \n" +
                                                "                                                                                  \n" +
                                                "   The following security standards are mandatory for remote access to live       \n" +
                                                "   customer systems:                                                              \n" +
                                                "   Never store logon data in CS* message notes etc. - store logon data in         \n" +
                                                "   the designated logon data memory only (message menu: Goto  -> Customer         \n" +
                                                "   Logon Data, see SAP Note 508140).                                              \n" +
                                                "                                                                                  \n" +
                                                "   o   Never store confidential customer system data in CS* messages, SAP         \n" +
                                                "       systems, on your own PC, or on any other media                             \n" +
                                                "                                                                                  \n" +
                                                "   o   Never make changes to the customer system (with the exception of           \n" +
                                                "       logs, trace activation, debugging, etc.) without the customer's            \n" +
                                                "       prior agreement. Be sure to document any changes you make to the           \n" +
                                                "       system in the customer message so that the customer can trace them         \n" +
                                                "       and check them.                                                            \n" +
                                                "                                                                                  \n" +
                                                "   o   If a customer offers to give you access to a live system, only             \n" +
                                                "       accept the offer if there are no alternatives. Your main focus must        \n" +
                                                "       be on reproducing errors in systems that do not contain any                \n" +
                                                "       confidential or personal data.                                             \n" +
                                                "                                                                                  \n" +
                                                "   o   Never request SAP_ALL authorization, but ask only for those                \n" +
                                                "       authorizations that will enable you to perform your Support tasks.         \n" +
                                                "       If a customer offers you SAP_ALL, make it clear to them that the           \n" +
                                                "       allocation of authorizations lies within their sphere of                   \n" +
                                                "       responsibility.                                                            \n" +
                                                "                                                                                  \n" +
                                                "   o   Never make printouts or screenshots without first obtaining the            \n" +
                                                "       customer's permission.                                                     \n" +
                                                "                                                                                  \n" +
                                                "   You will find further recommendations and guidelines under the following       \n" +
                                                "   quicklinks in the portal:                                                      \n" +
                                                "                                                                                  \n" +
                                                "   -   /remote-access                                                             \n" +
                                                "                                                                                  \n" +
                                                "   -   /securitypolicy                                                            \n" +
                                                "                                                                                  \n" +
                                                "   -   /security@sap                                                              \n" +
                                                "                                                                                  \n" +
                                                "   -   /dataprotection                                                            \n" +
                                                "                                                                                  \n" +
                                                "   You are obligated to observe the above procedures whenever you set up a        \n" +
                                                "   remote connection.                                                             " +
                                                "";        
                                                textArea.setText(securityText);
                                                textArea.setEditable(false);  
                                                textArea.setCaretPosition(0);                                                 
                                                JScrollPane scrollPane = new JScrollPane();
                                                scrollPane.getViewport().add(textArea);
                                                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                                                // In console mode the same text is printed instead
                                                // of being shown in a dialog.
                                                if ( !LightDebugger.consoleMode ) {
                                                    JOptionPane optionPane = new JOptionPane(scrollPane, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                                                    JDialog dialog = optionPane.createDialog(rootFrame.frame, "Terms of use");
                                                    // Sized to half the screen, capped at the main
                                                    // frame's size, and centred on the main frame.
                                                    dialog.setSize(getFrameDimensionH2());
                                                    dialog.setLocationRelativeTo(rootFrame.frame);
                                                    dialog.show();
                                                    dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                                                    dialog.addWindowListener(new DisposeWindowAdapter(dialog));
                                                    dialog.setVisible(false);
                                                    dialog.dispose();
                                                } else {
                                                    System.out.println(textArea.getText());
                                                }
            
                                            }
            
                                            else
                                                if ("DebugParameters".equals(event.getActionCommand())) {
                                                    // Shows the fixed help text from
                                                    // Constants.HELP_TOPICS.
                                                    String s = Constants.HELP_TOPICS; 
                                                    Utility.createDialog("Short Help Content", s, rootFrame.frame, false); 
                                                } else
                                                    if ("Send your feeback to us".equals(event.getActionCommand())) {
                                                        // Same survey dialog that the web start exit prompt
                                                        // offers.
                                                        makeSurvey();
                                                    }
                                            
    }

    /**
     * shows the feedback survey dialog
     */
    void makeSurvey() {
        // A new StatManager is made for each survey.
        StatManager statManager = new StatManager(this);
        statManager.showDialog();
    }
    
    /**
     * delete all breakpoints (on the vm and in our GUI state)
     */ 
    void deleteAllBreakpoints() {
        // VM requests are removed only while connected; the local list is cleared in every case,
        // so nothing is replayed on the next connect.
        if (connected) {
            connection.bm.deleteAllBreakpoints();
        }
        // refreshBreakPoints is not called here; deleteAllBreakPoints does that after this method.
        breakpoints.clear();
    }

    /**
     * delete the breakpoint (on the vm and in our GUI state)
     * 
     * @param className
     * @param row
     * @throws Exception
     */
    void deleteBreakpoint(String className, int row) throws Exception {
        // Delegates with a null method, which marks a line breakpoint on the VM side.
        deleteBreakpoint(className, null, row);
    }

    /**
     * delete the breakpoint (on the vm and in our GUI state)
     * 
     * @param className
     * @param row
     * @throws Exception
     */ 
    void deleteBreakpoint(String className, String method, int row) throws Exception {
        // Removal from the list goes through BreakpointInfo.equals, using a probe that carries
        // only the class name and line number.
        BreakpointInfo info = new BreakpointInfo();
        info.className = className;
        info.lineNumber = row;
        // The local entry goes first, so it is removed even when disconnected or when the VM call
        // below throws.
        breakpoints.remove(info);
        // While disconnected only the local list changes.
        if (connected) {
            connection.bm.deleteBreakpoint(className, method, row);
        }
    }

    /**
     * restore breakpoints after class reloading
     * 
     * @param className
     * @param breakpoints
     */
    void restoreBreakpoints(String className, ArrayList breakpoints) {
        // Each saved line is recreated for className with a fresh default handler, not the saved
        // one; a failure is printed and the loop goes on with the next entry.
        for (int i = 0; i < breakpoints.size(); i++) {
            BreakpointInfo next = (BreakpointInfo) breakpoints.get(i);
            try {
                createLineBreakpoint(className, next.lineNumber);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * get breakpoints for update (after class reloading), the returned breakpoints are deleted
     * 
     * @param className
     * 
     * @return list of BreakpointInfo
     */
    ArrayList getBreakpoints(String className) {
        // Returns an empty list and removes nothing while disconnected.
        ArrayList result = new ArrayList();
        if (!connected) {
            return result;
        }
        for (int i = 0; i < breakpoints.size(); i++) {
            BreakpointInfo next = (BreakpointInfo) breakpoints.get(i);
            // Matches on the exact class name only, so entries of an inner class such as "a.B$C"
            // are not taken for "a.B".
            if (next.className.equals(className)) {
                try {
                    // Removes the entry from the list that is being walked, so the element that
                    // moves into this index is examined next.
                    deleteBreakpoint(className, next.methodName, next.lineNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For example with [A:10, A:20, B:5] and class A, index 0 removes A:10, i falls to
                // -1 and the loop increment brings it back to 0, where A:20 now sits.
                i--;
                result.add(next);
            }
        }
        // The removed entries come back in list order, ready for restoreBreakpoints.
        return result;
    }
    
    /**
     * get breakpoint handlers using the breakpoint dialog
     * (for each config dialog: 1 = cancel, 2 = ok, anything else asks again)
     * 
     * @return BreakpointHandler
     */    
    BreakpointHandler getHandlers(BreakpointDialog dialog) {
        // totalCount counts only the choices that open a config dialog, and currentCount numbers
        // those dialogs; for example, application and condition selected give the prefixes "(1
        // from 2) " and "(2 from 2) ".
        int totalCount = 0;
        int currentCount = 1;
        
        // Thread suspend, VM suspend and timestamp are not counted because they need no dialog.
        if ( dialog.conditional.isSelected() ) {
            totalCount++;
        }
        if ( dialog.appName.isSelected() ) {
            totalCount++;
        }
        if ( dialog.sessionId.isSelected() ) {
            totalCount++;
        }        
        if ( dialog.userName.isSelected() ) {
            totalCount++;
        }    
        if ( dialog.threadDump.isSelected() ) {
            totalCount++;
        } 
        if ( dialog.variableDump.isSelected() ) {
            totalCount++;
        }    
        if ( dialog.heapDump.isSelected() ) {
            totalCount++;
        }          
        if ( dialog.expressionDump.isSelected() ) {
            totalCount++;
        }          
        // The chain is built in a fixed order: application, session, user, condition, expression,
        // thread suspend, VM suspend, timestamp, variable dump, thread dump, heap dump.
        BreakpointHandler result = null;
        String dialogPrefix = "";
        // Each dialog loop below treats 1 as cancel, 2 as OK, and shows the dialog again for any
        // other result.
        if ( dialog.appName.isSelected() ) {
            ApplicationHandler configDialog = new ApplicationHandler(this);
            boolean createThisHandler = true;            
            String app = "";
            // The prefix is built before the loop, so every repeated showing of the same dialog
            // keeps the same number.
            dialogPrefix = new StringBuffer().append("(").append(currentCount++).append(" from ").append(totalCount).append(") ").toString();
            configLoop:  while (true) {
                // The prefix is shown with the dialog so the user can see which of the counted
                // dialogs this is.
                int inputResult = configDialog.getInput(dialogPrefix);
                if (inputResult == 1) {
                    createThisHandler = false;
                    break configLoop;
                } else if (inputResult == 2) {
                    // apply selected application name    
                    app = configDialog.getApplicationName();
                    // Also turns on the shared showUser variable filter.
                    VariableInfo.confDialog.showUser = true;
                    break;
                }
            }
            // Cancelling any dialog returns null and drops every handler configured so far, so no
            // breakpoint is created.
            if ( !createThisHandler ) return null; 
            // The accepted application name is applied to the handler only after its dialog loop
            // ends.
            configDialog.setApplicationName(app);
            result = addHandler(result, configDialog);            
        }    
        if ( dialog.sessionId.isSelected() ) {
            SessionHandler configDialog = new SessionHandler(this);
            boolean createThisHandler = true;            
            String session = "";
            dialogPrefix = new StringBuffer().append("(").append(currentCount++).append(" from ").append(totalCount).append(") ").toString();
            configLoop:  while (true) {
                int inputResult = configDialog.getInput(dialogPrefix);
                if (inputResult == 1) {
                    createThisHandler = false;
                    break configLoop;
                } else if (inputResult == 2) {
                    // apply selected session id    
                    session = configDialog.getSessionId();
                    VariableInfo.confDialog.showUser = true;
                    break;
                }
            }
            if ( !createThisHandler ) return null; 
            configDialog.setSessionId(session);
            result = addHandler(result, configDialog);            
        }
        if ( dialog.userName.isSelected() ) {
            UserHandler configDialog = new UserHandler(this);
            boolean createThisHandler = true;            
            String user = "";
            dialogPrefix = new StringBuffer().append("(").append(currentCount++).append(" from ").append(totalCount).append(") ").toString();
            configLoop:  while (true) {
                int inputResult = configDialog.getInput(dialogPrefix);
                if (inputResult == 1) {
                    createThisHandler = false;
                    break configLoop;
                } else if (inputResult == 2) {
                    // apply selected user name    
                    user = configDialog.getUserName();
                    VariableInfo.confDialog.showUser = true;
                    break;
                }
            }
            if ( !createThisHandler ) return null; 
            configDialog.setUserName(user);
            result = addHandler(result, configDialog);            
        }      
        // The same ConditionalHandler class serves both the condition and the expression dump; the
        // second constructor argument is false here and true below.
        if ( dialog.conditional.isSelected() ) {
            // false here; the expression dump below builds the same class with true.
            ConditionalHandler configDialog = new ConditionalHandler(this, false);
            boolean createThisHandler = true;
            String condition = "";
            dialogPrefix = new StringBuffer().append("(").append(currentCount++).append(" from ").append(totalCount).append(") ").toString();
            configLoop:  while (true) {
                int inputResult = configDialog.getInput(dialogPrefix);
                if (inputResult == 1) {
                    createThisHandler = false;
                    break configLoop;
                } else if (inputResult == 2) {
                    // apply entered condition    
                    condition = configDialog.getInputCondition();
                    break;
                }
            }
            if ( !createThisHandler ) return null; 
            configDialog.setCondition(condition);
            result = addHandler(result, configDialog);            
        }
        // Same flow as the condition, with the handler built with true.
        if ( dialog.expressionDump.isSelected() ) {
            ConditionalHandler configDialog = new ConditionalHandler(this, true);
            boolean createThisHandler = true;
            String condition = "";
            dialogPrefix = new StringBuffer().append("(").append(currentCount++).append(" from ").append(totalCount).append(") ").toString();
            configLoop:  while (true) {
                int inputResult = configDialog.getInput(dialogPrefix);
                if (inputResult == 1) {
                    createThisHandler = false;
                    break configLoop;
                } else if (inputResult == 2) {
                    // apply entered expression    
                    condition = configDialog.getInputCondition();
                    break;
                }
            }
            if ( !createThisHandler ) return null; 
            configDialog.setCondition(condition);
            result = addHandler(result, configDialog);            
        }        
        // These three handlers need no input and are appended as they are.
        if ( dialog.threadSuspend.isSelected() ) {   
            BreakpointHandler next = new DefaultHandler(this);
            result = addHandler(result, next);
        }
        // Appended right after the thread-suspend handler when both are chosen.
        if ( dialog.vmSuspend.isSelected() ) {
            BreakpointHandler next = new SuspendVMHandler(this);
            result = addHandler(result, next);            
        }
        // Needs no owner reference, unlike the other handlers built here.
        if ( dialog.timestampDump.isSelected() ) {
            BreakpointHandler next = new TimestampHandler();
            result = addHandler(result, next);            
        }        
        // The config object only gathers settings; a separate VariableDumpHandler gets its depth,
        // count, static flag and event limit below.
        if ( dialog.variableDump.isSelected() ) {
            VariableDumpConfig variableDumpConfig = new VariableDumpConfig(this, true); 
            boolean createThisHandler = true;
            dialogPrefix = new StringBuffer().append("(").append(currentCount++).append(" from ").append(totalCount).append(") ").toString();
            // Same 1 cancel, 2 OK, otherwise repeat rule as the other dialogs.
            dialogLoop: do {
                int inputResult = variableDumpConfig.getInput(dialogPrefix);
                if (inputResult == 1) {
                    createThisHandler = false;
                    break dialogLoop;
                } else if (inputResult == 2) {
                    break dialogLoop;
                }
            } while (true);
            if ( !createThisHandler ) return null; 
            // The handler gets a copy of each limit from the config, so changing the config later
            // does not change the handler.
            VariableDumpHandler next = new VariableDumpHandler(this);
            next.maxDepth = variableDumpConfig.maxDepth;
            next.maxCount = variableDumpConfig.maxCount;
            next.showStatic = variableDumpConfig.showStatic;
            next.maxEvents = variableDumpConfig.maxThreadDumpEvents;
            result = addHandler(result, next);            
        }
        // The thread-dump settings (count, delay, interval, event limit) are copied into a new
        // ThreadDumpHandler in the same way.
        if ( dialog.threadDump.isSelected() ) {
            ThreadDumpConfig threadDumpConfig = new ThreadDumpConfig(this, true); 
            boolean createThisHandler = true;
            dialogPrefix = new StringBuffer().append("(").append(currentCount++).append(" from ").append(totalCount).append(") ").toString();
            dialogLoop: do {
                int inputResult = threadDumpConfig.getInput(dialogPrefix);
                if (inputResult == 1) {
                    createThisHandler = false;
                    break dialogLoop;
                } else if (inputResult == 2) {
                    break dialogLoop;
                }
            } while (true);
            if ( !createThisHandler ) return null; 
            // The new handler receives every setting read from the dialog.
            ThreadDumpHandler next = new ThreadDumpHandler(this);
            next.dumpCount = threadDumpConfig.dumpCount;
            next.dumpDelay = threadDumpConfig.dumpDelay;
            next.dumpInterval = threadDumpConfig.dumpInterval;
            next.maxThreadDumpEvents = threadDumpConfig.maxThreadDumpEvents;
            result = addHandler(result, next);            
        }     
        // One HeapHandler instance is used as the dialog, and a second, fresh one receives its max
        // count and is added to the chain.
        if ( dialog.heapDump.isSelected() ) {
            HeapHandler heapDumpConfig = new HeapHandler(this); 
            boolean createThisHandler = true;
            dialogPrefix = new StringBuffer().append("(").append(currentCount++).append(" from ").append(totalCount).append(") ").toString();
            dialogLoop: do {
                int inputResult = heapDumpConfig.getInput(dialogPrefix);
                if (inputResult == 1) {
                    createThisHandler = false;
                    break dialogLoop;
                } else if (inputResult == 2) {
                    break dialogLoop;
                }
            } while (true);
            if ( !createThisHandler ) return null; 
            // Only the max count is copied from the dialog instance.
            HeapHandler next = new HeapHandler(this);
            next.setMaxCount(heapDumpConfig.getMaxCount());
            result = addHandler(result, next);                        
        }              
        // null when nothing at all was selected; createLineBreakpoint then falls back to a
        // DefaultHandler.
        return result;
    }    
    
    /**
     * add new handler to the end of the list
     * @return BreakpointHandler
     */  
    BreakpointHandler addHandler(BreakpointHandler root, BreakpointHandler last) {
        // With an empty chain the new handler becomes the head.
        if ( root==null ) {
            return last;
        }
        BreakpointHandler pointer = root;
        // Walks getNext links to the tail, so adding takes time in proportion to the chain length.
        pointer_loop: for (;;) {
            BreakpointHandler next = pointer.getNext();
            if ( next==null ) break pointer_loop;
            pointer = next;
        }
        // For example with A→B, adding C gives A→B→C and A is returned as the head.
        pointer.setNext(last);
        return root;
    }

    /**
     * set break point
     * @param className
     * @param row
     * @throws Exception
     */  
    public void createLineBreakpoint(String className, int row) throws Exception {
        // Line breakpoint with the default handler and no child classes.
        createLineBreakpoint(className, row, null);
    }    
    
    /**
     * set break point with handler
     * @param className
     * @param row
     * @param handler
     * @throws Exception
     */  
    public void createLineBreakpoint(String className, int row, BreakpointHandler handler) throws Exception {
        // No child classes.
        createLineBreakpoint(className, row, handler, false);
    }    
    
    /**
     * set break point with handler
     * @param className
     * @param row
     * @param handler
     * @param childsAlso
     * @throws Exception
     */  
    public void createLineBreakpoint(String className, int row, BreakpointHandler handler, boolean childsAlso) throws Exception {
        
        // The entry is stored with status 0 before the VM is asked, so it is listed and replayed
        // on connect even when creation fails.
        BreakpointInfo info = new BreakpointInfo();
        info.className = className;
        info.lineNumber = row;
        // Stays 0 while disconnected; when connected it is overwritten with the status from
        // connection.bm.
        info.status = 0;
        info.childsAlso = childsAlso;
        // Every stored breakpoint carries at least a DefaultHandler.
        if (handler == null) {
            handler = new DefaultHandler(this);
        }
        info.setBreakpointHandler(handler);
        // An equal entry is replaced, so re-creating a breakpoint swaps in the new handler and
        // flags.
        int index = breakpoints.indexOf(info);
        if (index == -1) {
            breakpoints.add(info);
        } else {
            breakpoints.set(index, info);
        }
        // When the VM call throws, the entry stays in the list with status 0 and the exception
        // goes to the caller.
        if (connected) {
            BreakpointInfo created = connection.bm.createLineBreakpoint(className, row, info);
            info.status = created.status;
        }
    }

    /**
     * perform complete disconnect of the tool from the target
     * 
     * @param exit if true then step-by-step we will also remove the tool and then exit
     */
    public void disconnect(boolean exit) {
        // Set only when the user confirms removal; it decides whether ConfigProperties.cleanUp
        // runs before exit.
        boolean removeTheTool = false;
        // Without exit this is a plain disconnect with no prompts.
        if (exit) {
            // YES_OPTION at the end means the tool is removed
            int result = JOptionPane.YES_OPTION;
            // Developer mode, and source mode outside web start, exit without asking and keep the
            // tool. Other non-web start runs get the two-step removal prompt, and web start runs
            // get the exit prompt.
            if ( WORKING_MODE.equalsIgnoreCase(DEV_MODE) ) {
                result = JOptionPane.NO_OPTION;    
            } else if ( WORKING_MODE.equalsIgnoreCase(SOURCE_MODE) && !WEBSTART_MODE ) {
                result = JOptionPane.NO_OPTION;
            } else if ( !WEBSTART_MODE ) {
                // First question: Yes goes on to the removal warning, No exits keeping the tool,
                // Cancel aborts everything.
                String text = "When you end up with the investigation, the tool should be entirely removed from the host. \nDo you want to remove the tool now ?";
                // Starts as CANCEL, so a console answer that matches none of yes, no or abort on
                // the first question aborts the disconnect.
                result = JOptionPane.CANCEL_OPTION;
                do {
                    if ( !LightDebugger.consoleMode ) {
                        result = JOptionPane.showConfirmDialog(rootFrame.frame, text, "SAP Light Debugger 1.0", JOptionPane.YES_NO_CANCEL_OPTION);                
                    } else {
                            // The console shows the question as a message and then reads the
                            // answer from the command line.
                            Utility.showMessageDialog(rootFrame.frame, text, "SAP Light Debugger 1.0", JOptionPane.ERROR_MESSAGE);
                        int input = commandLine.getYesNoAbortInput();
                        if ( input==CommandLine.INPUT_YES ) {
                            result = JOptionPane.YES_OPTION;
                        } else if ( input==CommandLine.INPUT_NO ) {
                            result = JOptionPane.NO_OPTION;
                        } else if ( input==CommandLine.INPUT_ABORT ) {
                            result = JOptionPane.CANCEL_OPTION;
                        }
                    } 
                    // Cancel returns before anything is disconnected, so the session stays as it
                    // was.
                    if ( result==JOptionPane.CANCEL_OPTION ) {
                        return;
                    }
                    // No leaves the loop with NO_OPTION, so the tool exits but is not removed.
                    if ( result==JOptionPane.NO_OPTION ) {
                        break;
                    }
                    // Second question: Yes ends the loop with removal; No shows the first question
                    // again.
                    String textSecondPrompt = "\"Warning : The whole tool will be uninstalled with breakpoints/logs/classes/sources !\nContinue ?\nThis will remove all tool's data !";
                    if ( !LightDebugger.consoleMode ) {
                        result = JOptionPane.showConfirmDialog(rootFrame.frame, textSecondPrompt, "SAP Light Debugger 1.0", JOptionPane.YES_NO_OPTION);
                    } else {
                            Utility.showMessageDialog(rootFrame.frame, textSecondPrompt, "SAP Light Debugger 1.0", JOptionPane.ERROR_MESSAGE);
                        boolean yes = commandLine.getYesNoInput();
                        if ( yes ) {
                            result = JOptionPane.YES_OPTION;
                        } else {
                            result = JOptionPane.NO_OPTION;
                        }
                    }                     
                } while (result!=JOptionPane.YES_OPTION);
            } else {
                // Web start runs get Yes, No and Send Feedback; choosing feedback shows the survey
                // and then asks again.
                String text = "Are you sure you want to exit the tool ?";
                Object[] options = {"Yes","No","Send Feedback"};                    
                // Repeats for as long as Send Feedback is picked.
                do {
                    result = JOptionPane.showOptionDialog(rootFrame.frame,
                        text, "SAP Light Debugger 1.0",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[2]);                
                    // 2 is the index of "Send Feedback" in options.
                    if ( result==2 ) {
                        makeSurvey();
                    }
                } while ( result==2 );
                // No, or a closed dialog (-1), returns without disconnecting.
                if ( result!=JOptionPane.YES_OPTION ) {
                    return;
                }
                // A confirmed web start exit never removes the tool.
                result = JOptionPane.NO_OPTION;
            }
            // Only a confirmed second question reaches this with YES_OPTION.
            if ( result==JOptionPane.YES_OPTION ) {                
                removeTheTool = true;
            } 
        }
        
        // Every plugin is told about the disconnect before the connection state is reset.
        Enumeration enumeration = rootFrame.plugins.keys();
        PluginInterface pluginInterface = null;
        while(enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            pluginInterface = (PluginInterface) rootFrame.plugins.get(key);
            // Throwables are caught per plugin so the disconnect always completes.
            try {
                pluginInterface.disconnected();
            } catch (Throwable e) {
                e.printStackTrace();        
            }
        }                
       
               
        // Properties are written on every disconnect, with or without exit.
        BreakpointDialog.clear();
        ConfigProperties.writeProperties(this);
        // The flags are reset before the views are refreshed, so the refreshes below draw the
        // disconnected state.
        connected = false;
        atBreakpoint = false;
        currentBreakThread = null;
        currentSuspendedThreads.clear();
        // A reference is kept for the deferred call because the field is set to null right away;
        // the VM disconnect itself runs later on the event thread.
        if (connection != null) {
            final VMConnection toDisconnect = connection;
            // The GUI is reset at once, without waiting for the VM disconnect to finish.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {                   
                    toDisconnect.disconnect();
                }            
            });
            connection = null;
        }
        // Breakpoints are kept with status 0, ready to be replayed on the next connect.
        for (int i = 0; i < breakpoints.size(); i++) {
            BreakpointInfo next = (BreakpointInfo) breakpoints.get(i);
            next.status = 0;
        }
        // With connected false these show empty trees, placeholder expression results and no
        // highlights.
        refreshThreads();
        refreshBreakPoints();
        refreshExpressions();
        refreshVariables(null);
        refreshSourceTab(null, 0, false);
        rootFrame.menuItemConnect.setEnabled(true);
        rootFrame.menuItemDisconnect.setEnabled(false);
        rootFrame.menuItemVMDetails.setEnabled(false);
        rootFrame.menuItemDebuggeeTrace.setEnabled(false);
        rootFrame.updatePluginButtons();
        rootFrame.threadStatusBar.setText("");
        // Resets the breakpoint line marker of the selected tab.
        initBreakPointLine();
        // The command line is told after the GUI has been reset.
        commandLine.disconnect();
        // The cached compile classpath belongs to the old VM, so the next compile or export has to
        // read it again.
        CompileFrame.cachedLoadersPath.clear();
        // Removal, when confirmed, happens just before the JVM ends.
        if (exit) {
            if ( removeTheTool ) {
                ConfigProperties.cleanUp();                
            }
            System.exit(0);
        }
    }

    /**
     * Exceptions from deletion or redraw are printed here instead of reaching the caller.
     */
    public void deleteAllBreakPoints() {
        try {
                deleteAllBreakpoints();
                refreshBreakPoints();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * For example ("a.B", 12) is valid, while ("a.B", 0), (null, 5) and ("", 5) are not.
     */
    public boolean checkBreakPoint(String className, int row) {
            try {
                if (row < 1) return false;
                if ((className == null) || (className.length() == 0)) return false;
                return true;
            } catch (Exception e) {
                return false;
           }
    }

    /**
     * Tab tooltips hold full class names, so this is the lookup from class name to tab index; the
     * first match wins, and -1 means no tab is open for the class.
     */
    int getTabIndex(String fullClassName) {
        int count = rootFrame.tabbedSourcePane.getTabCount();
        for (int i=0; i<count; i++) {
           if (fullClassName.equals(rootFrame.tabbedSourcePane.getToolTipTextAt(i))) return i;
        }
        return -1;
    }

    /**
     * The next appended tab gets this index, which equals the current tab count.
     */
    protected int getNextTabContentNumber() {
        return rootFrame.tabbedSourcePane.getTabCount();
    }

    /**
     * The tab shows the short class name, and its tooltip holds the full name that getTabIndex and
     * the other lookups compare against.
     */
    void addTab(String fullClassName, String content, int number) {
        String className = getClassName(fullClassName);
        JPanel panel = makeClassTab(fullClassName, content, number);
        // The tab index passed in must equal the position where addTab appends, because
        // setSelectedIndex uses it right away.
        rootFrame.tabbedSourcePane.addTab(className, null, panel, fullClassName);
        rootFrame.tabbedSourcePane.setSelectedIndex(number);
    }

    /**
     * Searches Utility.getSrcDir() first, then each sourcePath entry, and returns the first file
     * that exists.
     */
    public File getFile(String fileName) {
        String fullPath = new StringBuffer().append(Utility.getSrcDir()).append(";").append(sourcePath).toString();
        // Splits on spaces as well as semicolons, so a directory whose name contains a space is
        // split into two tokens.
        StringTokenizer st = new StringTokenizer(fullPath, " ;");
        // For example a source dir "src", sourcePath "C:\tmp;D:\x" and file name "a/B.java" are
        // checked in the order src/a/B.java, C:\tmp/a/B.java, D:\x/a/B.java.
        while (st.hasMoreTokens()) {
            String next = st.nextToken();
            File result = new File(next, fileName);
            if ( result.exists() ) {
                return result;
            }
        }   
        // null when no candidate exists; callers pass it on to saving or fall back to a tab
        // without content.
        return null;
    }    
    
    private JPanel makeClassTab(String fullClassName, String content, int number) {
        TabContent sourcePanel = new TabContent(this, number, true);
        sourcePanel.setClassName(fullClassName);
        // Given text always wins, even when automatic lookups are enabled.
        if ( content!=null ) {
            sourcePanel.source.setText(content);
        } else if (connected && DecompileInterface.AUTO_DECOMPILE && DecompileInterface.hasDecompile()) {
            // The placeholder shows until the background thread fills the tab; autoSaveFile skips
            // it because it is shorter than 200 characters.
            sourcePanel.source.setText("DECOMPILING : " + fullClassName);
            decompile(sourcePanel, fullClassName, this, true);
        } else if ( connected && PerforceInterface.AUTO_PERFORCE && PerforceInterface.hasPerforce() ) {
            // Same pattern for the PerforceInterface lookup, which runs on its own thread.
            sourcePanel.source.setText("Perforce lookup : " + fullClassName);
            perforce(sourcePanel, fullClassName, true);
        } else {
            // Without content or automatic lookup, the tab asks the user to paste the source.
            sourcePanel.source.setText("COPY PASTE THE SOURCE FOR CLASS : " + fullClassName);
        } 
        
        return sourcePanel;
    }

    /**
     * Returns the selected tab's component cast to TabContent, or null when no tab is selected.
     */
    public TabContent getSelectedTabContent() {
        TabContent tabContent = (TabContent) rootFrame.tabbedSourcePane.getSelectedComponent();
        if (tabContent == null)
            return null;
        else
            return tabContent;
    }

    private TabContent checkSelectedTabContent() {
        return checkSelectedTabContent(false);
    }

    /**
     * Returns null after showing a message when no tab is open, or when a connection is required
     * and missing; otherwise returns the selected tab.
     */
    public TabContent checkSelectedTabContent(boolean shouldBeConnected) {
        TabContent tabContent = getSelectedTabContent();
        if (tabContent == null) {
            Utility.showMessageDialog(rootFrame.frame, "There is no opened source file.", "SAP Light Debugger 1.0", JOptionPane.PLAIN_MESSAGE);
        } else {
            // The connection is checked only once a tab exists, so a missing tab is reported
            // first.
            if (shouldBeConnected && !connected) {
                Utility.showMessageDialog(rootFrame.frame, "There is no debug session.", "SAP Light Debugger 1.0", JOptionPane.PLAIN_MESSAGE);
                return null;
            }
        }
        return tabContent;
    }


    /**
     * For example "a.b.C" gives "C", and a name with no dot is returned unchanged.
     */
    private static String getClassName(String classPath) {
        int index = classPath.lastIndexOf('.');
        if (index == -1)
            return classPath;
        else
            return classPath.substring(index + 1);
    }


    /**
     * Keeps the imported package nodes and only renews the file-system roots.
     */
    public void refreshSourceTree() {
        refreshSourceTree(false);
    }
    
    /**
     * With clean true every node goes; otherwise only file-system roots and nodes without a
     * UserObject are removed, leaving imported packages in place.
     */
    public void refreshSourceTree(boolean clean) {
        
        DefaultMutableTreeNode sourceRoot = (DefaultMutableTreeNode) rootFrame.sourceTree.getModel().getRoot();
        
        // Clearing here makes the removal loop below find nothing to do.
        if ( clean ) {
            sourceRoot.removeAllChildren();    
        }
        // The index steps back after each removal so the child that moves into that slot is
        // checked too.
        for (int i=0; i<sourceRoot.getChildCount(); i++) {
            DefaultMutableTreeNode next = (DefaultMutableTreeNode) sourceRoot.getChildAt(i);                        
            if ( !(next.getUserObject() instanceof UserObject) ) {
                sourceRoot.remove(i); i--;
                continue;    
            }
            // File-system roots are the nodes whose value is a File; they are rebuilt below from
            // the current path.
            if ( ((UserObject) next.getUserObject()).value instanceof File ) {
                sourceRoot.remove(i); i--;
                continue;
            }
        }
        // "src" always comes first, followed by each sourcePath entry split on spaces and
        // semicolons.
        String fullPath = new StringBuffer().append("src;").append(sourcePath).toString();        
        // The same delimiters as getFile, so the tree and the file search agree on which
        // directories are searched.
        StringTokenizer st = new StringTokenizer(fullPath, " ;");
        while (st.hasMoreTokens()) {
            String next = st.nextToken();
            File f = new File(next);
            UserObject uo = new UserObject();
            try {
                uo.name = f.getCanonicalPath();
            } catch (IOException e) {
                uo.name = next;
            }
            uo.value = f;
            // Only directories may have children; a plain file or a missing path becomes a leaf.
            DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode(uo, f.isDirectory());
            sourceRoot.add(fileNode);
        }        
        ((DefaultTreeModel) rootFrame.sourceTree.getModel()).setRoot(sourceRoot);
        // Expands the root so the new entries are visible at once.
        rootFrame.sourceTree.expandRow(0);        
    }
    

    /**
     * Opens or selects the tab for a class or a .java path, then marks lineNumber and refreshes
     * that tab's breakpoint gutter.
     */
    public void refreshSourceTab(String fullClassName, int lineNumber, boolean makeHighlight) {

        // A null class only clears highlights in the selected tab and the status bar; it is how
        // step, resume and disconnect reset the source view.
        if (fullClassName == null) {
            TabContent tabContent = (TabContent) rootFrame.tabbedSourcePane.getSelectedComponent();
            if (tabContent == null)
                return;
            else {
                // Highlights are removed only when there are any.
                if (tabContent.source.getHighlighter().getHighlights().length > 0) {
                    tabContent.source.getHighlighter().removeAllHighlights();
                }
            }
            rootFrame.threadStatusBar.setText("");
            return;
        }
        // A name ending in ".java" is treated as a file path; anything else is a class name.
        boolean fromFS = fullClassName.endsWith(".java");
        String fileName = null;
        if ( !fromFS ) {
            // Inner classes share the outer class's source, so "a.B$C" becomes "a.B" and the file
            // "a/B.java".
            int index = fullClassName.indexOf('$');
            if ( index!=-1 ) {
                fullClassName = fullClassName.substring(0, index);
            }
            fileName = new StringBuffer().append(fullClassName.replace('.', PATH_SEPARATOR)).append(".java").toString();
        } else {
            // A path is turned into a dotted name without the suffix; for example "x/a/B.java"
            // becomes "x.a.B" with a slash separator.
            fileName = fullClassName;
            fullClassName = fullClassName.replace(PATH_SEPARATOR, '.');
            if ( fullClassName.endsWith(".java") ) {
                fullClassName = fullClassName.substring(0, fullClassName.length() - ".java".length());    
            }
        }
        // When a tab for the name is already open, none of the file reading below runs.
        int tabIndex = getTabIndex(fullClassName);
        try {
         // Only a new tab needs the file read and the package name worked out.
         if (tabIndex == -1) {
            File file;
            // Class names are searched on the source path; file paths are used as given.
            if ( !fromFS ) {
                file = getFile(fileName);
            } else {
                file = new File(fileName);
            }    
            // A file that exists is read, and its package line may correct the class name used as
            // the tab key.
            if ( file!=null && file.exists() ) { 
                String path = file.getCanonicalPath();
                String content = null;
                if ( path!=null ) {
                    // The file is read through its canonical path.
                    content = TabContent.readSourceFile(path);
                    if ( content!=null ) {
                        // take the package name from the source file                            
                        String packageKeyword = "package ";
                        // Takes the text from the first "package " up to the next ';'. For example
                        // a path "C:\tmp\x\Foo.java" gives "C:.tmp.x.Foo", and a package "com.a"
                        // turns it into "com.a.Foo".
                        int start = content.indexOf(packageKeyword);
                        if ( start!=-1 ) {
                            int end = content.indexOf(';', start);
                            if ( end!=-1 ) {
                                String packageName = content.substring(start + packageKeyword.length(), end).trim();
                                // A name that is empty or contains a space is ignored and the
                                // derived name is kept.
                                if ( packageName.length()>0 && packageName.indexOf(' ')==-1 ) {
                                    String className = getClassName(fullClassName);
                                    fullClassName = new StringBuffer().append(packageName).append(".").append(className).toString();
                                }
                            }
                        }
                    }
                }
                // Looked up again because the package may have changed the name to one whose tab
                // is already open.
                tabIndex = getTabIndex(fullClassName);
                if ( tabIndex==-1 ) {
                    tabIndex = getNextTabContentNumber();
                    addTab(fullClassName, content, tabIndex);
                }                
            } else {
                // When no file is found, the tab is still added and makeClassTab picks its
                // content.
                tabIndex = getNextTabContentNumber();
                addTab(fullClassName, null, tabIndex);
            }
         }
         // Selected before the highlight is queued, so the highlight applies to the tab now shown.
         rootFrame.tabbedSourcePane.setSelectedIndex(tabIndex);
         TabContent tabContent = (TabContent) rootFrame.tabbedSourcePane.getComponentAt(tabIndex);
         // The highlight runs later on the event thread, after the selection change has been
         // handled.
         SwingUtilities.invokeLater(new HightLightBreakPointLine(tabContent, lineNumber, true));
         // Uses the class-to-lines map built by the last refreshBreakPoints, so a newly opened tab
         // gets its markers at once.
         refreshBreakPointLinesForTab(tabContent, tabIndex);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * For callers without an instance; it relies on singleton, which the constructor sets.
     */
    public static void refreshThreadsStatic() {
        singleton.refreshThreads();
    }

    public void refreshThreads() {
        // While disconnected the trees are reset to placeholder roots and every step, resume and
        // class loader button is disabled.
        if ( !connected ) {
            DefaultMutableTreeNode threadRoot = new DefaultMutableTreeNode("Debugee");
            ((DefaultTreeModel) rootFrame.threadTree.getModel()).setRoot(threadRoot);        
            rootFrame.buttonResume.setEnabled(false);
            rootFrame.buttonStepInto.setEnabled(false);
            rootFrame.buttonStepOver.setEnabled(false);        
            rootFrame.buttonStepOut.setEnabled(false);
            rootFrame.buttonRefreshClassLoaders.setEnabled(false);        
            DefaultMutableTreeNode classloadersRoot = new DefaultMutableTreeNode("Classloaders");
            ((DefaultTreeModel) rootFrame.classloadersTree.getModel()).setRoot(classloadersRoot); 
            return;
        }
        rootFrame.buttonRefreshClassLoaders.setEnabled(true);        
        // The root is labelled with the VM's connection details, name and version.
        DefaultMutableTreeNode threadRoot = new DefaultMutableTreeNode(getConnectionAbbreviation());
        ((DefaultTreeModel) rootFrame.threadTree.getModel()).setRoot(threadRoot);
        // Each ThreadInfo becomes a tree entry whose value and secondValue both hold the thread.
        List threads = connection.tm.allThreads();
        for (int i = 0; i < threads.size(); i++) {
            UserObject uo = new UserObject();
            uo.name = ((ThreadInfo) threads.get(i)).getDisplayName();
            uo.value = threads.get(i);
            uo.secondValue = uo.value;
            ThreadInfo next = ((ThreadInfo) threads.get(i));
            // Threads already collected by the VM are left out.
            if ( !next.inner.isCollected() ) {
                // A thread is shown with its stack when it is at a breakpoint or suspended, and
                // either the whole VM is suspended or the thread is not waiting. Other threads are
                // listed without a stack, and only when not showing suspended threads alone.
                if ( (connection.vmSuspended || next.inner.status()!=ThreadReference.THREAD_STATUS_WAIT) && (next.inner.isAtBreakpoint() || next.inner.isSuspended()) ) {
                    DefaultMutableTreeNode thread = new DefaultMutableTreeNode(uo);
                    threadRoot.add(thread);        
                    // add stack trace here
                    UserObject[] stack = Utility.getStackTrace(next);
                    // Each frame node records its depth and its thread so that selecting it can
                    // find both.
                    for (int j=0; j<stack.length; j++) {
                        stack[j].index = j;
                        stack[j].secondValue = next;
                        DefaultMutableTreeNode stacktrace = new DefaultMutableTreeNode(stack[j], false);
                        thread.add(stacktrace);
                    }
                } else  if ( !ThreadManager.showOnlySuspended ) {
                    DefaultMutableTreeNode thread = new DefaultMutableTreeNode(uo);
                    threadRoot.add(thread);        
                }    
            }
        }                
        // getRowCount grows as rows expand, so the loop reaches the children of rows it has just
        // opened.
        for (int i = 0; i < rootFrame.threadTree.getRowCount(); i++) {
            rootFrame.threadTree.expandRow(i);
        }
        // set info relative to the selected breakpoint and selected thread         
        if (atBreakpoint) {
            // At a breakpoint every step button and resume are enabled; otherwise only resume, and
            // only when the whole VM is suspended.
            rootFrame.buttonResume.setEnabled(true);
            rootFrame.buttonStepInto.setEnabled(true);
            rootFrame.buttonStepOver.setEnabled(true);        
            rootFrame.buttonStepOut.setEnabled(true);
        } else {
            // if the VM is suspended we can perform resume on each thread
            rootFrame.buttonResume.setEnabled(connection.vmSuspended);
            rootFrame.buttonStepInto.setEnabled(false);
            rootFrame.buttonStepOver.setEnabled(false);        
            rootFrame.buttonStepOut.setEnabled(false);          
        }
        rootFrame.threadTree.repaint();
    }
    
    /**
     * Runs on a new thread so the reuse prompt and the frame setup do not block the caller.
     */
    void exportComponentIndex() {
        final LightDebugger thisObject = this; 
        // The prompt has the same meaning as in the compile command: Yes reuses, No reads again,
        // Cancel aborts, and a closed dialog counts as a fresh read.
        new Thread(new Runnable() {
                public void run() {
                    int result = JOptionPane.NO_OPTION;
                    boolean useCache = false;
                    // The question is asked only when a cached classpath exists.
                    if ( CompileFrame.cachedLoadersPath.size()>0 ) {
                        String text = "Do you want to reuse the classpath (or read it again) ?";
                        result = JOptionPane.showConfirmDialog(rootFrame.frame, text, "Compilation classpath", JOptionPane.YES_NO_CANCEL_OPTION);
                    } 
                    if ( result==JOptionPane.CANCEL_OPTION ) {
                        return;
                    } else if ( result==JOptionPane.NO_OPTION ) {
                        useCache = false;
                    } else if ( result==JOptionPane.YES_OPTION ) {
                        useCache = true;
                    } 
                    // The same frame as the compile command, with the last argument false instead
                    // of true.
                    CompileFrame cf = new CompileFrame(connection, rootFrame, thisObject, useCache, false);
                    cf.setVisible(true);                    
                    
                }
            
            }).start();
        
    }
    
    /**
     * Reads the component index on a new thread, builds the imported package tree, and always
     * writes a timestamped import log.
     */
    void importComponentIndex(String filepath) {
        // importIndex fills jars (jar path to a UserObject whose name is its location) and
        // classesHash (class name to jar path).
        final Hashtable jars = new Hashtable();
        final Hashtable classesHash = new Hashtable();
        final String finalFilePath = filepath;
        
        // The whole import runs off the caller's thread, under a progress panel.
        new Thread(new Runnable() {
            public void run() {     
                // Collects timings and the list of jars without a location; the finally block
                // writes it out even when the import fails.
                final StringBuffer importLog = new StringBuffer();
                try {                
                    try {
                            ProgressBarPanel.execute(new ProgressBarPanel.Runnable() {
                                public Object run() throws Exception {
                                    File file = new File(finalFilePath);
                                    long start = System.currentTimeMillis();
                                    importLog.append("using component index file ").append(file.getCanonicalPath()).append("\n");
                    
                                    // Both tables are filled before the tree is built from them.
                                    CompileFrame.importIndex(jars, classesHash, rootFrame, finalFilePath);                             
                                    importLog.append("import finished for ").append((System.currentTimeMillis() - start) + "ms").append("\n");
                        
                                    // now fill the tree from the component index for sources files
                                    int withoutPerforce = 0;
                                    importLog.append("\n");
                                    // A jar whose UserObject has no name is counted and listed as
                                    // having no location.
                                    Enumeration jarsEnum = jars.keys();
                                    ArrayList list = new ArrayList();
                                    while ( jarsEnum.hasMoreElements() ) {
                                        String jarPath = (String) jarsEnum.nextElement();
                                        UserObject perforceNode = (UserObject) jars.get(jarPath);
                                        String perforce = perforceNode.name;
                                        // These are gathered only for the log; their classes are
                                        // still placed in the tree below.
                                        if ( perforce==null ) {
                                            list.add(jarPath);
                                        }
                                    }
                                    // Sorted so the log lists the jar paths in order.
                                    Object[] paths = list.toArray();
                                    Arrays.sort(paths);
                                    withoutPerforce = paths.length;                        
                                    importLog.append(withoutPerforce + " jars without perforce location : ").append("\n");
                                    for (int i=0; i<paths.length; i++) {
                                        Object path = paths[i];
                                        importLog.append(path).append("\n");
                                    }
                                    importLog.append("\n");
                                    // The tree is built only when the index held at least one jar.
                                    if ( jars.size()>0 ) {        
                                        importLog.append(jars.size() - withoutPerforce + " jars with perforce location").append("\n");                        
                                        start = System.currentTimeMillis();
                                        rootFrame.sourceSplit.setDividerLocation(0.2d);
                                        // Each class is placed under a chain of package nodes made
                                        // from its dotted name.
                                        Enumeration classEnum = classesHash.keys();
                                        while ( classEnum.hasMoreElements() ) {
                                            String fullClassName = (String) classEnum.nextElement();
                                            String jarPath = (String) classesHash.get(fullClassName);
                                            UserObject perforceNode = (UserObject) jars.get(jarPath);
                                            // Classes whose jar is missing from the jar table are
                                            // skipped.
                                            if ( perforceNode==null ) continue;
                                        
                                            int indexStart = 0;
                                            int indexEnd = 0;
                                            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) rootFrame.sourceTree.getModel().getRoot();
                                        
                                            // Walks one package segment per pass; for example
                                            // "a.b.C" finds or creates "a", then "b", then places
                                            // the leaf "C".
                                            for (;;) {      
                                                // -1 means the rest of the name is the class itself.
                                                indexEnd = fullClassName.indexOf('.', indexStart);
                                                if ( indexEnd==-1 ) {
                                                    // last node
                                                    String className = fullClassName.substring(indexStart);
                                                    int count = parent.getChildCount();
                                                    DefaultMutableTreeNode found = null;
                                                    for (int i=0; i<count; i++) {
                                                        DefaultMutableTreeNode next = (DefaultMutableTreeNode) parent.getChildAt(i); 
                                                        // On a match parent moves to the existing node, so
                                                        // its user object is the one replaced below.
                                                        if (next.getUserObject().toString().equals(className)) {
                                                            found = next;
                                                            parent = next;
                                                            break;
                                                        }                                    
                                                    }
                                                    // The leaf holds the jar's UserObject as value and
                                                    // the full class name as secondValue.
                                                    UserObject uo = new UserObject();
                                                    uo.name = className;
                                                    uo.value = perforceNode;
                                                    uo.secondValue = fullClassName;                        
                                                    // A new leaf is inserted in sorted order, and only
                                                    // under a node that allows children.
                                                    if ( found==null ) {
                                                        found = new DefaultMutableTreeNode(uo, false);
                                                        if (parent.getAllowsChildren()) {
                                                            insert(parent, found);
                                                        }                                
                                                    } else {
                                                        // An existing node with the same name gets the new
                                                        // data, so importing a class twice leaves one node.
                                                        parent.setUserObject(uo);                                            
                                                    }
                                                    break;
                                                } 
                                                // Package nodes are matched by their displayed text.
                                                String nextPackage = fullClassName.substring(indexStart, indexEnd);
                                                int count = parent.getChildCount();
                                                boolean found = false;
                                                for (int i=0; i<count; i++) {
                                                    DefaultMutableTreeNode next = (DefaultMutableTreeNode) parent.getChildAt(i); 
                                                    if (next.getUserObject().toString().equals(nextPackage)) {
                                                        found = true;
                                                        parent = next;
                                                        break;
                                                    }                                    
                                                }
                                                // A missing package node is created and inserted in
                                                // sorted order among its siblings.
                                                if ( !found ) {
                                                    UserObject uo = new UserObject();
                                                    uo.name = nextPackage;
                                                    DefaultMutableTreeNode nextSubNode = new DefaultMutableTreeNode(uo, true);
                                                    insert(parent, nextSubNode);
                                                    parent = nextSubNode;        
                                                }
                                                // Moves past the dot to the next segment.
                                                indexStart = indexEnd + 1;
                                            }
                                        }
                                        importLog.append("generating the ui tree finished for ").append((System.currentTimeMillis() - start) + "ms").append("\n");                            
                                        // The index file's directory becomes the source directory
                                        // that getFile searches first.
                                        Utility.setSrcPath(file.getParentFile().getCanonicalPath());                                         
                                        ((DefaultTreeModel) rootFrame.sourceTree.getModel()).setRoot((DefaultMutableTreeNode) rootFrame.sourceTree.getModel().getRoot());
                                        rootFrame.sourceTree.expandRow(0);
                                        rootFrame.sourcePanel.repaint();
                                    }                        
                                    return null;
                                }
                            }, rootFrame, 150);
                    } catch (Exception e1) {
                        e1.printStackTrace();    
                    }
                } finally {
                    try {
                        // The log file gets a timestamp in its name, so each import writes a new
                        // file.
                        File file = new File(Utility.getLogDir(), new StringBuffer().append("./std_import_components_").append(System.currentTimeMillis()).append(".trc").toString());
                        System.out.println("import log file written to : " + file.getCanonicalPath());
                        final PrintStream out = new PrintStream(new FileOutputStream(file, true), true);
                        out.println(importLog);
                        out.flush();
                        out.close();                        
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }            
            }
        }).start();
    }
    

    /**
     * Rebuilds the list model from a snapshot of breakpoints, then every tab's gutter markers,
     * then the button states.
     */
    public void refreshBreakPoints() {
        ((DefaultListModel) rootFrame.breakpointsList.getModel()).clear();
        rootFrame.breakpointsList.repaint();
        // An array copy, so the list model is filled from a fixed snapshot of the list.
        BreakpointInfo[] breakPoints = (BreakpointInfo[]) breakpoints.toArray(new BreakpointInfo[breakpoints.size()]);
        for (int i = 0; i < breakPoints.length; i++) {            
            ((DefaultListModel) rootFrame.breakpointsList.getModel()).addElement(breakPoints[i]);
        }
        try {
            // Gutter problems, such as an invalid class name, are printed here without stopping
            // the button updates.
            refreshBreakPointLines();
        }
        catch (Exception e) {
            e.printStackTrace();
        }    
        rootFrame.buttonAdd.setEnabled(true);
        rootFrame.buttonRefresh.setEnabled(true);
        // With breakpoints only remove-all is enabled here; with none, remove, remove-all,
        // activate and deactivate are all disabled.
        if (breakPoints.length != 0) {
            rootFrame.buttonRemoveAll.setEnabled(true);            
        } else {
            rootFrame.buttonRemove.setEnabled(false);
            rootFrame.buttonRemoveAll.setEnabled(false);            
            rootFrame.buttonActivate.setEnabled(false);
            rootFrame.buttonDeactivate.setEnabled(false);            
        } 
    }
    

    /**
     * Rebuilds the expression tree only while the Expressions tab is selected, keeping each
     * expression's text and recomputing its shown result.
     */
    public void refreshExpressions() {
        int selectedTab = rootFrame.leftTopTabs.getSelectedIndex();
        // Other tabs leave the tree as it is until the Expressions tab is shown and refreshed
        // again.
        if ( !rootFrame.leftTopTabs.getTitleAt(selectedTab).equals("Expressions") ) return;
        DefaultMutableTreeNode newRoot = new DefaultMutableTreeNode("Expressions");
        rootFrame.expressionsTextArea.setText("");
        // The old nodes' UserObjects are reused, so their value (the expression text) is kept and
        // only name and secondValue change.
        DefaultMutableTreeNode oldRoot = (DefaultMutableTreeNode) rootFrame.expressionsList.getModel().getRoot();
        int expressions = oldRoot.getChildCount();
        if ( expressions!=0 ) {
            rootFrame.buttonExpressionsRemoveAll.setEnabled(true);
        } else {
            rootFrame.buttonExpressionsRemoveAll.setEnabled(false);
        }
        // For example "x" shows "x=<not connected>", "x=<not at breakpoint>", or "x=" followed by
        // its result at a breakpoint.
        for (int i=0; i<expressions; i++) {
            UserObject uo = (UserObject) ((DefaultMutableTreeNode) oldRoot.getChildAt(i)).getUserObject();
            boolean allowsChildren = true;
            // The order of the checks means the connection state is reported before the breakpoint
            // state.
            if (!connected) {
                uo.name = new StringBuffer().append(uo.value).append("=").append("<not connected>").toString();
            } else if (!atBreakpoint) {
                uo.name = new StringBuffer().append(uo.value).append("=").append("<not at breakpoint>").toString();
            } else {
                // Evaluated in the current break thread; the result object is also kept in
                // secondValue.
                Object resultObject = Utility.evaluate((String) uo.value, currentBreakThread.inner, this);
                uo.name = new StringBuffer().append(uo.value).append("=").append(resultObject).toString();
                    uo.secondValue = resultObject;
            }
            // Every node may have children, so results can be expanded.
            DefaultMutableTreeNode next = new DefaultMutableTreeNode(uo, allowsChildren);
            newRoot.add(next);
        }
        ((DefaultTreeModel) rootFrame.expressionsList.getModel()).setRoot(newRoot);        
        rootFrame.expressionsList.expandRow(0);         
        // The repaint of the tab container is deferred to the event thread.
        updateLeftTopTabsParent();        
    }

    /**
     * The root is replaced first, so a disconnected VM or a failure shows an empty tree.
     */
    void refreshClassloaders() {
        DefaultMutableTreeNode classloadersRoot = new DefaultMutableTreeNode("Classloaders");
        ((DefaultTreeModel) rootFrame.classloadersTree.getModel()).setRoot(classloadersRoot);
        // Nothing else to show without a connection.
        if (!connected) return; 
        try {
            ClassLoaderInfo[] loaders = connection.cm.getLoaderInfos();
            // Loaders are sorted by their toString text so the tree order stays stable between
            // refreshes.
            Arrays.sort(loaders, new Comparator() {
                public int compare(Object o1, Object o2) {
                    ClassLoaderInfo c1 = (ClassLoaderInfo) o1;
                    ClassLoaderInfo c2 = (ClassLoaderInfo) o2;
                    return c1.toString().compareTo(c2.toString());
                }                
            });
            for (int i=0; i<loaders.length; i++) {
                ClassLoaderInfo loader = loaders[i];
                ClassLoaderReference next = loader.inner;
                // Each loader becomes an expandable VariableInfo node built from its type
                // signature, type name and text.
                VariableInfo nextInfo = new VariableInfo(next.referenceType().signature(), next.referenceType().name(),next.toString(), next, true);
                DefaultMutableTreeNode nextNode = new DefaultMutableTreeNode(nextInfo, true);
                classloadersRoot.add(nextNode);                                  
            }
        } catch (Exception e1) {            
            e1.printStackTrace();
        }
        rootFrame.classloadersTree.expandRow(0);                
        
    }

    /**
     * Shows the top frame of the thread.
     */
    public void refreshVariables(ThreadReference threadReference) {
        refreshVariables(threadReference, 0);    
    }

    /**
     * Rebuilds the variable tree for one frame of a thread; it only fills the tree at a breakpoint
     * with a non-null thread.
     */
    void refreshVariables(ThreadReference threadReference, int frame) {
        // The frame index is stored even when nothing is shown, so ShowStatic and the filters
        // later redraw that same frame.
        currentBreakThreadFrame = frame;
        DefaultMutableTreeNode variableRoot = new DefaultMutableTreeNode("Variables");
        ((DefaultTreeModel) rootFrame.variableTree.getModel()).setRoot(variableRoot);
        rootFrame.variableTextArea.setText("");        
        // The reset tree stays empty when disconnected.
        if (!connected) return;
        // Outside a breakpoint, or with a null thread, the tree stays empty.
        if (atBreakpoint) {        
            if ( threadReference!=null ) {             
                TreePath expandPath = null;
                int expandIndex = -1;                            
                try {
                    VariableInfo[] variables = Utility.printLocalVariables(threadReference, frame, this);
                    for (int i=0; i<variables.length; i++) {
                        DefaultMutableTreeNode nextNode = new DefaultMutableTreeNode(variables[i], variables[i].complexType());                                
                        variableRoot.add(nextNode);
                        // With fewer than three variables the path of the last one is kept for
                        // expansion.
                        if ( variables.length<3 ) {
                            expandPath = new TreePath(nextNode.getPath());
                        }
                    }
                    // One variable selects and expands that variable; two select and expand the
                    // second; three or more expand only the root.
                    if ( variables.length==1 ) {
                        expandIndex = 0;
                    } else if ( variables.length==2 ) {
                        expandIndex = 1;
                    }                
                } catch (Exception e1) {            
                    e1.printStackTrace();
                }                    
                rootFrame.variableTree.expandRow(0);        
                // The selection and expansion happen only in the one and two variable cases.
                if ( expandIndex!=-1 ) {
                    rootFrame.variableTree.setSelectionPath(expandPath);            
                    rootFrame.variableTree.expandPath(expandPath);
                }               
                updateLeftTopTabsParent();
            }                    
        } 
    }

    /**
     * Acts only on the selected tab; with none open it does nothing.
     */
    private void initBreakPointLine() {
        TabContent tabContent = (TabContent) rootFrame.tabbedSourcePane.getSelectedComponent();
        if (tabContent == null)
            return;
        else {
            tabContent.initBreakPointLine();
        }
    }
    
    /**
     * anyInfo true shows the missing-lines report when the source is incompatible.
     */
    public int sourceCheck(String className, String classSource, boolean extraInfo) {
        return sourceCheck(className, classSource, extraInfo, true);    
    }
    
    /**
     * check java source vs executable values
     * @param className
     * @param classSource
     * @param extraInfo
     * @param anyInfo
     * @return int the number of missing executable lines
     */    
    public int sourceCheck(String className, String classSource, boolean extraInfo, boolean anyInfo) {
        // Compares the executable lines of the loaded class, and of its inner classes, with the
        // given source and returns how many executable lines the source lacks.
        long start = System.currentTimeMillis();
        ClassManager classManager = new ClassManager(connection);
        // Every loaded class with this name is found, one per class loader.
        ClassInfo[] loadedClasses = classManager.findClasses(className);
        int loadedClassesCount = loadedClasses.length;
        int lineNumbers = 0;
        List missingLines = new ArrayList();
        // With several loaders each one is printed, but only the first is compared.
        if (loadedClasses.length > 1) {
            System.out.println("Warning : more than one class found with name : " + className);
            for (int i = 0; i < loadedClasses.length; i++) {
                ClassInfo next = loadedClasses[i];
                System.out.println(className + " loaded from : " + next.classLoader());
            }
        }
        if (loadedClasses.length > 0) {   
            // missingLines collects the lines the source lacks; the return value counts the
            // executable lines checked.
            lineNumbers = Utility.checkSourceVsExecutable(loadedClasses[0], classSource, missingLines);
            // look for inner classes
            String pattern = new StringBuffer().append(className).append("$").toString();
            // Every loaded class is scanned for the "className$" pattern.
            ClassInfo[] infos = connection.cm.allClasses();
            for (int i=0; i<infos.length; i++) {                
                ClassInfo info = infos[i];
                if ( info==null ) {
                    continue;    
                }
                // Matches by containment, so for "a.B" classes such as "a.B$1" and "a.B$Inner" are
                // checked too and their counts are added.
                if ( info.name().indexOf(pattern)!=-1 ) {
                    lineNumbers = lineNumbers + Utility.checkSourceVsExecutable(info, classSource, missingLines);
                }                
            }
        }
        String dialogTitle="Checking form - ";            
        String classInfo = new StringBuffer().append("source").append(" : ").append(className).append("\n").toString();
        String message = null;
        // The outcomes in order: not loaded, no line data (zero lines checked), or compatible
        // (nothing missing). A null message means lines are missing.
        if (loadedClassesCount == 0) {
            dialogTitle = dialogTitle + "not loaded !";
            message = classInfo + "This class is not loaded in debuggee, count not compare!";
        } else if (lineNumbers == 0) {
                dialogTitle = dialogTitle + "no line information !";
                message = classInfo + "This class was compiled with no line number information, count not compare!";
            } else if (missingLines.size() == 0) {
                    dialogTitle = dialogTitle + "compatible !";
                    message = classInfo + "Checks made for " + lineNumbers + " executable lines.\nSources are compatible !";
            }
        long end = System.currentTimeMillis();
        System.out.println("comparing source file with debuggee file took " + (end - start) + " ms");
        // The plain outcomes become a warning dialog when extraInfo is set and a console line
        // otherwise.
        if ( message!=null ) {
            if ( extraInfo ) { // extra info will fire just a message dialog
                Utility.showMessageDialog(rootFrame.frame, message, dialogTitle, JOptionPane.WARNING_MESSAGE);
            } else {
                System.out.println(dialogTitle+" : "+message);
            }        
        } else {
            // A mismatch opens the report with the source and its missing lines only when anyInfo
            // is set.
            if ( anyInfo ) { // any info will fire just a report dialog with the missing lines
                dialogTitle = dialogTitle + "checks made for " + lineNumbers + " executable lines - incompatible !";
                TextCheckResultDialog dialog = new TextCheckResultDialog(dialogTitle, classSource, missingLines);
                dialog.createDialog(this.rootFrame);                                
            }
        }        
        // 0 also when the class is not loaded or has no line data, so 0 does not by itself mean
        // the sources match.
        return missingLines.size();
    }
        
    /**
     * Rebuilds the class-to-lines map from breakpoints on every call, then updates the gutter of
     * each open tab.
     */
    private void refreshBreakPointLines() throws Exception {
        int openSourcePanesCount = rootFrame.tabbedSourcePane.getComponentCount();
        // When building the map throws, the field keeps its previous contents and the exception
        // goes to refreshBreakPoints.
        hmBreakPointsInfoGroupByClassName = getBreakPointsInfoGroupByClassName();
        if(openSourcePanesCount > 0) {           
            if(hmBreakPointsInfoGroupByClassName == null)
                throw new Exception( "hmBreakPointsInfoGroupByClassName is null");
            for(int tabIndex = 0; tabIndex < openSourcePanesCount;tabIndex++) {
                Component tabbedSourcePaneComponent = rootFrame.tabbedSourcePane.getComponentAt(tabIndex);        
                if (tabbedSourcePaneComponent instanceof TabContent) {
                    TabContent tabContent = (TabContent) tabbedSourcePaneComponent;
                    refreshBreakPointLinesForTab(tabContent, tabIndex );
                }
            }
        }
    }
    /**
     * The tab's tooltip class name is the key into the map.
     */
    private void refreshBreakPointLinesForTab(TabContent tabContent, int tabIndex ) throws Exception {        
            String tabContentClassName = rootFrame.tabbedSourcePane.getToolTipTextAt(tabIndex);            
            List lstBreakPointLinesForTab = getBreakPointLinesForTab(tabContent, tabIndex, tabContentClassName);
            // getBreakPointLinesForTab always returns a list, so the clearing branch is reached
            // only if that changes.
            if(lstBreakPointLinesForTab == null){
                tabContent.lineNumbers.clearBreakpointLines();
                tabContent.lineNumbers.repaint();
            }else{
                tabContent.lineNumbers.setBreakpointLines(lstBreakPointLinesForTab);
                tabContent.lineNumbers.repaint();
            }
    }
                    
    /**
     * Returns the map's own list for the class, or a new empty list when the class has no
     * breakpoints.
     */
    private List getBreakPointLinesForTab(TabContent tabContent, int tabIndex, String tabContentClassName )throws Exception {
            List lstBreakPointLinesForTab = new ArrayList();
            if (hmBreakPointsInfoGroupByClassName.containsKey(tabContentClassName) ) {
                Object objBreakPointsList = hmBreakPointsInfoGroupByClassName.get(tabContentClassName);
                // The returned list is the one held in the map, not a copy.
                if( !(objBreakPointsList == null) && (objBreakPointsList instanceof List)) {                                        
                    lstBreakPointLinesForTab = (List) objBreakPointsList;
                }else if ( !(objBreakPointsList == null) && !(objBreakPointsList instanceof List)) {
                    throw new Exception( "breakPointLinesForClass must be from type 'List'. The current type of the container is different from list It is " + objBreakPointsList.getClass().getName() );
                }
            }
            // An empty list means no markers for the tab.
            return lstBreakPointLinesForTab;
    }
        
    /**
     * Linear search of the class's line list for lineNumber; false when the class has no
     * breakpoints.
     */
    public boolean isBreakPointExist(TabContent tabContent, int tabIndex, int lineNumber ) throws Exception {
            boolean isBreakPointExist = false;
            String tabContentClassName = rootFrame.tabbedSourcePane.getToolTipTextAt(tabIndex);            
            List lstBreakPointLinesForTab = getBreakPointLinesForTab(tabContent, tabIndex, tabContentClassName);
            if(lstBreakPointLinesForTab == null || lstBreakPointLinesForTab.size() <= 0) {
                return isBreakPointExist;
            }
            // Each entry is an Integer line number added by getBreakPointsInfoGroupByClassName.
            for(int i=0;i < lstBreakPointLinesForTab.size();i++) {
               int currentLine = ((Integer)lstBreakPointLinesForTab.get(i)).intValue();
               if(currentLine == lineNumber) {
                   isBreakPointExist =  true;
                   return isBreakPointExist;
               } 
            }
            return isBreakPointExist;  
    }
    
    /**
     * Groups line numbers by class name in breakpoints order; for example [A:10, B:5, A:20] gives
     * {A=[10, 20], B=[5]}.
     */
    private HashMap getBreakPointsInfoGroupByClassName() throws Exception {
        HashMap hmBreakPointsInfo = new HashMap();
        BreakpointInfo[] breakPointsInfo = (BreakpointInfo[]) breakpoints.toArray(new BreakpointInfo[breakpoints.size()]);
        if(breakPointsInfo == null)
            throw new Exception( "breakPointsInfo is null");
        for(int i=0; i < breakPointsInfo.length;i++) {            
            String brClassName = breakPointsInfo[i].className;
            // An empty, single-space or null class name stops the grouping with an exception.
            if( brClassName == null || brClassName.equals("") || brClassName.equals(" ")) {
                throw new Exception(  "Invalide ClassName recived from breakpoint information. Class name is  " + brClassName );
            }
            if(hmBreakPointsInfo == null){
                throw new Exception(  "breakPointsInfo map is null" );
            }
            // A new list is created for the first breakpoint of each class.
            if(hmBreakPointsInfo.containsKey(brClassName)) {
                ArrayList arrBreakPoints = (ArrayList) hmBreakPointsInfo.get(brClassName);
                arrBreakPoints.add(new Integer(breakPointsInfo[i].lineNumber)); 
            }else{
                ArrayList arrBreakPoints = new ArrayList();
                arrBreakPoints.add(new Integer(breakPointsInfo[i].lineNumber));   
                hmBreakPointsInfo.put(brClassName, arrBreakPoints);
            }
         }
        return hmBreakPointsInfo;
    }
    
    /**
     * Does nothing unless PerforceInterface is available; the lookup itself runs on a background
     * thread.
     */
    private void perforce(final TabContent tabContent, final String className, boolean suppressMessages) {
        if ( PerforceInterface.hasPerforce() ) {
            final TabContent innerTabContent;
            final String innerClassName;
            // A null tab means the selected tab and its tooltip class name.
            if ( tabContent==null ) {
                int tabId = rootFrame.tabbedSourcePane.getSelectedIndex();                   
                if ( tabId==-1 ) return;
                innerTabContent = (TabContent) rootFrame.tabbedSourcePane.getSelectedComponent();                
                innerClassName = rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);                            
            } else {
                innerTabContent = tabContent;
                innerClassName = className;
            }
            final LightDebugger thisObject = this;            
            // The button stays disabled while the lookup runs, so a second lookup cannot start
            // from it.
            new Thread(new Runnable() {
                public void run() {
                    rootFrame.perforceButton.setEnabled(false);
                    try {
                        PerforceInterface.getPerforceInterface(thisObject).findSource(innerTabContent, innerClassName);
                    } finally {
                        // The tab's text is saved and the button enabled again even when the
                        // lookup throws.
                        autoSaveFile(innerTabContent, innerClassName);
                        rootFrame.perforceButton.setEnabled(true);
                    } 
                }            
            }).start();            
        }
    }
    
    /**
     * Saves a tab's text to the file that getFile finds for the class name.
     */
    public void autoSaveFile(TabContent tabContent, String className) {
        String content = tabContent.source.getText();
        // Texts under 200 characters are skipped, which covers the short placeholders makeClassTab
        // puts in new tabs.
        if ( content.length()<200 ) {
            // too short to be a real source
            return;
        }
        String fileName = new StringBuffer().append(className.replace('.', PATH_SEPARATOR)).append(".java").toString(); 
        // The file comes from the same search order as getFile.
        File fileToSave = this.getFile(fileName);
        Utility.saveFile(content, className, fileToSave);            
    }        
    
    /**
     * Enables every VM request whose location matches a location of the entry's class and line,
     * and sets the entry's status to 1.
     */
    private void activate(int index) {        
        Object value = ((DefaultListModel) rootFrame.breakpointsList.getModel()).get(index);
        if (value instanceof BreakpointInfo) {
            BreakpointInfo breakpointInfo = (BreakpointInfo) value;
            String className = breakpointInfo.className;
            int lineNumber = breakpointInfo.lineNumber;
            try {    
                // Utility.location may return several locations for one line; each is checked
                // against every request.
                List locations = Utility.location(className, lineNumber);
                for (int k=0; k<locations.size(); k++) {
                    Location location = (Location) locations.get(k);
                    // The full request list is fetched again for each location.
                    BreakpointRequest[] all = connection.bm.listBreakpoints();
                    for (int i=0; i<all.length; i++) {
                        BreakpointRequest next = all[i];
                        // If no request matches, the status and buttons stay as they were.
                        if (next.location().equals(location)) {
                            next.enable();                        
                            breakpointInfo.status = 1;
                            rootFrame.buttonActivate.setEnabled(false);
                            rootFrame.buttonDeactivate.setEnabled(true);                                
                            rootFrame.breakpointsList.repaint();                                                            
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }            
    }
    
    /**
     * Mirror of activate: matching requests are disabled and the status becomes 4.
     */
    private void deactivate(int index) {        
        Object value = ((DefaultListModel) rootFrame.breakpointsList.getModel()).get(index);
        if (value instanceof BreakpointInfo) {
            BreakpointInfo breakpointInfo = (BreakpointInfo) value;
            String className = breakpointInfo.className;
            int lineNumber = breakpointInfo.lineNumber;
            try {
                List locations = Utility.location(className, lineNumber);
                for (int k=0; k<locations.size(); k++) {
                    Location location = (Location) locations.get(k);
                    BreakpointRequest[] all = connection.bm.listBreakpoints();
                    for (int i=0; i<all.length; i++) {
                        BreakpointRequest next = all[i];
                        if (next.location().equals(location)) {
                            next.disable();                        
                            // Status 4 is the value activate changes back to 1.
                            breakpointInfo.status = 4;
                            rootFrame.buttonActivate.setEnabled(true);
                            rootFrame.buttonDeactivate.setEnabled(false);                                
                            rootFrame.breakpointsList.repaint();                                                            
                        }
                    }                
                }                                
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }        
    }    
    
    /**
     * decompile the class of the selected tab
     */
    private void decompile(LightDebugger thisObject) {
        // null tab and class mean the selected tab.
        decompile(null, null, thisObject, false);    
    }

    private void decompile(TabContent tabContent, String className, final LightDebugger thisObject, final boolean suppressMessages) {        
        final TabContent innerTabContent;
        final String innerClassName;
        if ( tabContent==null ) {
            int tabId = rootFrame.tabbedSourcePane.getSelectedIndex();                   
            if ( tabId==-1 ) return;
            innerTabContent = (TabContent) rootFrame.tabbedSourcePane.getSelectedComponent();                
            innerClassName = rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);                            
        } else {
            innerTabContent = tabContent;
            innerClassName = className;
        }
        // The tab is saved afterwards even when the call throws.
        new Thread(new Runnable() {
            public void run() {
                try {                    
                    DecompileInterface.decompile(thisObject, innerTabContent, innerClassName, suppressMessages);
                } finally {
                    autoSaveFile(innerTabContent, innerClassName);
                } 
            }            
        }).start();
    }
 
    /**
     * The repaint is queued on the event thread, so this can be called from any thread.
     */
    private void updateLeftTopTabsParent() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                rootFrame.leftTopTabs.getParent().repaint();
            }
        
        });
    }
    

    /**
     * One shared model, so every find dialog offers the same recent search texts.
     */
    public static FindCriteriaComboboxModel getFindCriteriaComboboxModel() {
        return findCriteriasComboboxModel;
    }

    /**
     * Runs only after the optional look and feel was installed; several entries copy colors from
     * keys set earlier in this method.
     */
    private static void redefineUIDefaults() {
        UIManager.put("List.selectionBackground", UIManager.getColor("Menu.selectionBackground"));
        UIManager.put("Tree.selectionBackground", UIManager.getColor("Menu.selectionBackground"));
        UIManager.put("Table.selectionBackground", UIManager.getColor("Menu.selectionBackground"));
        UIManager.put("ComboBox.selectionBackground", UIManager.getColor("Menu.selectionBackground"));
        UIManager.put("ComboBox.selectionForeground", UIManager.getColor("Menu.selectionForeground"));
        UIManager.put("ToolTip.background", new ColorUIResource(Color.white));
        UIManager.put("Table.gridColor", new ColorUIResource(new Color(14476268)));
        UIManager.put("TableHeader.background", new ColorUIResource(new Color(220, 227, 236)));
        UIManager.put("Table.background", new ColorUIResource(new Color(238, 238, 238)));
        UIManager.put("TableHeader.cellBorder", new LineBorder((Color) UIManager.get("textActive")));
        UIManager.put("Textfield.InputBackEnabledFocus", new ColorUIResource(Color.white));
        UIManager.put("Textfield.InputBackSelectFocusTable", new ColorUIResource(Color.white));
        UIManager.put("Textfield.OutputBackSelectFocusTable", new ColorUIResource(Color.white));
        UIManager.put("focusDisabledText", new ColorUIResource(Color.white));
        UIManager.put("focusEnabledText", new ColorUIResource(Color.white));
        UIManager.put("ToolBar.background", new ColorUIResource(new Color(203, 213, 225)));
        // Reads ToolBar.background, which the line above has just set.
        UIManager.put("ToolBar.controlbackground", UIManager.getColor("ToolBar.background"));
        // Copies TableHeader.background, set a few lines above.
        UIManager.put("ScrollPane.background", UIManager.getColor("TableHeader.background"));
        UIManager.put("Table.focusCellHighlightBorder",
                new LineBorder((Color) UIManager.get("Menu.selectionBackground")));
        UIManager.put("SplitPane.dividerSize", new Integer(12));
        UIManager.put("Table.editableBackground", UIManager.get("TextField.background"));
        UIManager.put("Table.errorForeground", new ColorUIResource(Color.red));
        UIManager.put("Table.errorFont", UIManager.getFont("Table.font").deriveFont(Font.ITALIC));
    }

    /**
     * Steps into the next call in the current break thread, then hands the break to another
     * suspended thread if one is left.
     */
    public static class ActionStepInto extends AbstractAction {
        private final LightDebugger owner;

        public ActionStepInto(LightDebugger owner) {
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent e) {
            // Locks on the owner so the step and resume actions cannot change the shared break
            // state at the same moment.
            synchronized (owner) {
                owner.atBreakpoint = false;
                ThreadInfo selectedThread = currentBreakThread;
                if ( selectedThread!=null ) {
                    // currentBreakThread is cleared and removed from the suspended set after the
                    // step.
                    selectedThread.stepIn();
                    currentBreakThread = null;
                    currentSuspendedThreads.remove(selectedThread);
                    // The next thread is the first element of a HashSet array, so which one is
                    // picked is not defined.
                    if ( currentSuspendedThreads.size()>0 ) {
                        owner.atBreakpoint = true;
                        currentBreakThread = (ThreadInfo) currentSuspendedThreads.toArray()[0];
                    } 
                }
                // A null thread only resets the variable tree, which stays empty until the next
                // break fills it.
                owner.refreshVariables(null);
                owner.refreshThreads();
                owner.refreshSourceTab(null, 0, false);
            }
        }
    }

    /**
     * Same flow as step into, calling next() to step over.
     */
    public static class ActionStepOver extends AbstractAction {
        private final LightDebugger owner;

        public ActionStepOver(LightDebugger owner) {
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent e) {
            synchronized (owner) {
                owner.atBreakpoint = false;
                ThreadInfo selectedThread = currentBreakThread;
                if ( selectedThread!=null ) {
                    // The thread is removed from the suspended set before the break thread is
                    // cleared here; the end result is the same as in the other actions.
                    selectedThread.next();
                    currentSuspendedThreads.remove(selectedThread);
                    currentBreakThread = null;
                    if ( currentSuspendedThreads.size()>0 ) {
                        // continue with another suspended thread
                        owner.atBreakpoint = true;
                        currentBreakThread = (ThreadInfo) currentSuspendedThreads.toArray()[0];
                    }                
                }
                owner.refreshVariables(null);
                owner.refreshThreads();
                owner.refreshSourceTab(null, 0, false);
            }
        }
    }

    /**
     * Same flow as step into, calling stepOut().
     */
    public static class ActionStepOut extends AbstractAction {
        private final LightDebugger owner;

        public ActionStepOut(LightDebugger owner) {
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent e) {
            synchronized (owner) {
                owner.atBreakpoint = false;
                ThreadInfo selectedThread = currentBreakThread;
                if ( selectedThread!=null ) {
                    selectedThread.stepOut();
                    currentBreakThread = null;
                    currentSuspendedThreads.remove(selectedThread);
                    if ( currentSuspendedThreads.size()>0 ) {
                        // continue with another suspended thread
                        owner.atBreakpoint = true;
                        currentBreakThread = (ThreadInfo) currentSuspendedThreads.toArray()[0];
                    }                                
                }
                owner.refreshVariables(null);
                owner.refreshThreads();
                owner.refreshSourceTab(null, 0, false);
                
            }
        }
    }

    /**
     * Resumes the whole VM if it was suspended, then the current break thread, and redraws every
     * view.
     */
    public static class ActionResume extends AbstractAction {
        private final LightDebugger owner;

        public ActionResume(LightDebugger owner) {
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent e) {
            // The flag is cleared before the VM resumes, so a refresh does not show the VM as
            // suspended.
            if ( owner.connection.vmSuspended ) {
                owner.connection.vmSuspended = false;
                owner.connection.vm.resume();
            }
            // Runs even when no break thread is set, so the views are redrawn in every case.
            synchronized (owner) {
                owner.atBreakpoint = false;
                ThreadInfo selectedThread = currentBreakThread;
                if ( selectedThread!=null ) {
                    selectedThread.resume();
                    currentBreakThread = null;
                    currentSuspendedThreads.remove(selectedThread);
                    if ( currentSuspendedThreads.size()>0 ) {
                        owner.atBreakpoint = true;
                        currentBreakThread = (ThreadInfo) currentSuspendedThreads.toArray()[0];
                    }              
                }
                owner.refreshVariables(null);
                owner.refreshThreads();
                owner.refreshSourceTab(null, 0, false);
                // Unlike the step actions, resume also refreshes expressions and tells the command
                // line.
                owner.refreshExpressions();
                owner.commandLine.resume();
            }
        }
    }

    /**
     * Copies one byte at a time from in to out until end of stream; neither stream is closed here.
     */
    static class PipeStreamReader implements Runnable {
        InputStream in;
        OutputStream out;

        public PipeStreamReader(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public void run() {
            try {
                int k = 0;
                // read() returns -1 at end of stream, which ends the copy.
                while ((k = in.read()) != -1) {
                    out.write(k);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints every byte of a stream to System.out until end of stream; startNewProcess uses it to
     * drain the child's output.
     */
    static class InputStreamReader implements Runnable {
        InputStream in;

        public InputStreamReader(InputStream in) {
            this.in = in;
        }

        public void run() {
            int k = 0;
            try {
                // Each byte is printed as one char, so multi-byte characters show as several
                // characters.
                while ((k = in.read()) != -1) {
                    System.out.print((char) k);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The main entry point 
     * - creates the log file, redirects the standard streams to it and dumps the system details
     * - lists the manifests visible to the tool's class loader
     * - in web start mode restarts the tool in a new process with an open debug port
     * - sets the SAP look and feel if available and starts the tool
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // A new log file is made for each start, with a timestamp in its name, inside
        // Utility.getLogDir().
        logFile = new File(Utility.getLogDir(), new StringBuffer().append("std_debugger_").append(System.currentTimeMillis()).append(".out").toString());
        // Opened for appending with auto-flush, so each line reaches the file at once.
        printToFile = new PrintStream(new FileOutputStream(logFile.getCanonicalPath(), true), true);
        // Standard output is replaced by a DoubleStream built from the original System.out and the
        // log file stream.
        PrintStream p1 = DoubleStream.getDoubleStream(System.out, printToFile, null);
        System.setOut(p1);
        // Errors go to the same stream, so stack traces printed anywhere in the tool are captured
        // too.
        System.setErr(System.out);
        Utility.dumpHeader(System.out, "SAP Light Debugger 1.0", logFile);
        // The class loader of this class is the one whose manifests are listed below.
        ClassLoader loader = (lightDebuggerClass == null ? (lightDebuggerClass = classForName("com.sap.ims.debug.gui.LightDebugger")) : lightDebuggerClass).getClassLoader();
        System.out.println("<classpath>");
        try {
            // Every manifest visible to the loader is printed between the classpath tags as a
            // record of the loaded jars.
            Enumeration en = loader.getResources("META-INF/MANIFEST.MF");
            while (en.hasMoreElements()) System.out.println("  " + en.nextElement());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        System.out.println("</classpath>");
        // A security manager is present under web start, and that decides the relaunch below.
        WEBSTART_MODE = System.getSecurityManager()!=null;
        // Start debuger in new JVM
        if (WEBSTART_MODE) {
            // A free port is found first and then given to the child as its JDWP port.
            int debugPort = getDebugPort();
            // When the child starts successfully this JVM exits and the child runs the tool;
            // otherwise the tool goes on in this JVM.
            if (startNewProcess(debugPort, args)) {    
                System.exit(0);
            } else {
                System.out.println("Could not start child process");    
            }
        } else {
            // Outside web start the arguments are scanned for the debug-port marker and the
            // working mode.
            for (int i=0; i<args.length; i++) {
                String arg = args[i];
                if ( arg.startsWith(WEBSTART_MODE_DEBUG) ) {
                    WEBSTART_MODE = true;
                    // The marker sets WEBSTART_MODE, so the child acts in web start mode even
                    // though no security manager runs in it.
                    String port = arg.substring(WEBSTART_MODE_DEBUG.length());
                    System.out.println("Opened debug port : " + port);
                } else if ( arg.startsWith(WORKING_MODE_FLAG) ) {
                    // pass the working mode as system property
                    System.setProperty(WORKING_MODE_FLAG, arg.substring(WORKING_MODE_FLAG.length()+("=").length()));
                }
            }
        }
        // remove the tool's own source file if present
        File sourceFile = new File(".", "LightDebugger.java");
        // The file is only removed when it exists; a failed delete is reported but does not stop
        // start-up.
        if (sourceFile.exists() && !sourceFile.delete()) System.out.println("Can't remove source code : " + sourceFile.getCanonicalPath());
        // Must be set before the constructor, which skips all frame work in console mode.
        if ( GraphicsEnvironment.isHeadless() ) {
            consoleMode = true;
        }
        try {
            // The look and feel class is loaded by name; if it is missing or fails, the Throwable
            // is ignored and the default look stays.
            String FROG_LF_CLASS = "com.sap.plaf.frog.FrogLookAndFeel";
            Class frogClass = Class.forName(FROG_LF_CLASS);
            long start = System.currentTimeMillis();
            UIManager.put("ClassLoader", frogClass.getClassLoader());
            UIManager.setLookAndFeel((LookAndFeel) frogClass.newInstance());
            // The UI defaults are adjusted only after that look and feel was set.
            redefineUIDefaults();
            long end = System.currentTimeMillis();
            System.out.println(new StringBuffer().append("setting SAP look and feel took : ").append((end - start)).append(" ms").toString());
        } catch (Throwable e) {
           // the SAP look and feel is optional
        }
        // The constructor stores itself in singleton and raises the GUI.
        new LightDebugger();
    }

    /**
     * Starts new process, starting debugger with specified port for connection
     * 
     * @param debugPort
     */
    public static boolean startNewProcess(int debugPort, String[] args) {
        // Starts a child JVM running this tool with a JDWP port, and reports true when the child
        // is still running after 1.5 seconds or has exited with 0.
        try {
            File sapJvm = null;
            // sapJvm is null, so the class path gets no jvmx.jar from a found JVM folder, and
            // generateCommand uses the running JVM's library path for the executable.
            List classPath = getClassPath(sapJvm);
            String[] commandOptions = generateCommand(sapJvm, classPath, debugPort, args);
            System.out.println("Starting new process with command line : ");
            for (int i=0; i<commandOptions.length; i++) {
                String commandOption = commandOptions[i];
                System.out.print(commandOption + " ");
            }
            System.out.println();
            // The command is passed as an array, so each option is one argument.
            Process process = Runtime.getRuntime().exec(commandOptions);
            InputStream in = process.getInputStream();
            InputStream err = process.getErrorStream();
            process.getOutputStream();
            // Dump process output
            new Thread(new InputStreamReader(in)).start();
            // Both output pipes are drained on their own threads, so the child cannot block on a
            // full pipe.
            new Thread(new InputStreamReader(err)).start();            
            // try to give time for checking if the process stopped
            Thread.sleep(1500);
            // exitValue throws while the child runs; for example a child that failed with code 1
            // inside 1.5 seconds gives false, and main stays in this JVM.
            try {
                return  (process.exitValue()==0);
            } catch (IllegalThreadStateException e	) {
                // process still running
            }
            // A child that is still running counts as started.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the child command: quoted java.exe path, JDWP server options, heap size, quoted class
     * path, main class, the port marker, the working mode and the original arguments.
     */
    private static String[] generateCommand(File sapJvm, List loadersPath, int debugPort, String[] args) {
        String pathSeparator = File.pathSeparator;
        List options = new ArrayList();
        // With no JVM folder the executable is taken from the running JVM's sun.boot.library.path
        // with "\java.exe" appended.
        if ( sapJvm==null ) {          
            options.add(new StringBuffer().append("\"").append(System.getProperty("sun.boot.library.path")).append("\\java.exe\"").toString());
        } else {
            try {
                options.add(new StringBuffer().append("\"").append(sapJvm.getCanonicalPath()).append("\\java.exe\"").toString());            
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        options.add("-Xdebug");
        options.add("-Djava.compiler=NONE");        
        // suspend=n lets the child run at once instead of waiting for a debugger; for port 15000
        // the option ends with address=15000.
        options.add(new StringBuffer().append("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=").append(debugPort).toString());
        options.add("-Xmx1000m");
        options.add("-showversion");        
        options.add("-cp");
        // Entries are quoted and joined with File.pathSeparator; an empty list makes the class
        // path ".".
        if (loadersPath.size()>0) {
            Iterator it = loadersPath.iterator(); 
            String path = null;
            while (it.hasNext()) {
                String lp = (String) it.next();
                if (path != null) {
                    path = new StringBuffer().append(path).append(pathSeparator).append("\"").append(lp).append("\"").toString();     
                } else {
                    path = new StringBuffer().append("\"").append(lp).append("\"").toString();     
                }
            }
            options.add(path);
        } else {
            options.add(".");
        }
        // The main class comes next, followed by WEBSTART_MODE_DEBUG and the port, which the
        // child's main reads back.
        options.add("com.sap.ims.debug.gui.LightDebugger");
        options.add(new StringBuffer().append(WEBSTART_MODE_DEBUG).append(debugPort).toString());
        // add the working mode
        String value = System.getProperty(WORKING_MODE_FLAG);
        if ( value!=null ) {
            options.add(new StringBuffer().append(WORKING_MODE_FLAG).append("=").append(value).toString());    
        }
        // The original arguments follow the tool's own ones unchanged.
        for (int i=0; i<args.length; i++) {
            String arg = args[i];
            options.add(arg);
        }
        return (String[]) options.toArray(new String[options.size()]);
    }

    /**
     * Reads the jar paths of a web start class loader through reflection on its private fields,
     * then appends a jvmx.jar when one is found.
     */
    private static List getClassPath(File sapJvm) {
        List result = new ArrayList();
        Object object = (lightDebuggerClass == null ? (lightDebuggerClass = classForName("com.sap.ims.debug.gui.LightDebugger")) : lightDebuggerClass).getClassLoader();
    
        // The reflection runs only when the loader's class text names
        // com.sun.jnlp.JNLPClassLoader; other loaders give just the jvmx.jar lookup.
        Class clazz = object.getClass();
        // read the jar paths from the web start class loader internals
        if ( clazz.toString().indexOf("com.sun.jnlp.JNLPClassLoader")!=-1 ) {
            // First try: the keys of the _fileToUrls map inside the loader's _jcp field, each
            // turned into a canonical file path.
            try {
                Field f = clazz.getDeclaredField("_jcp");
                f.setAccessible(true);
                object = f.get(object);
                clazz = object.getClass();
                f = clazz.getDeclaredField("_fileToUrls");            
                f.setAccessible(true);              
                HashMap map = (HashMap) f.get(object);
                Iterator iter = map.keySet().iterator();
                while ( iter.hasNext() ) {
                    String next = iter.next().toString();
                    // Each key text is parsed as a URL and its path made canonical.
                    String path = new File(new URL(next).getPath()).getCanonicalPath();
                    // A "%20" left in a path is turned back into a space.
                    path = path.replaceAll("%20", " ");
                    result.add(path);
                }                  
            } catch (Throwable e1) {
                System.out.println(e1);
            }            
            // Second try, only when the first found nothing: the superclass's ucp field, its lmap
            // values, and the name field of each value's jar.
            if ( result.size()==0 ) {
                try {
                    // The loop variables are reused, so each step reads the next object in the
                    // chain.
                    clazz = clazz.getSuperclass();
                    Field f = clazz.getDeclaredField("ucp");
                    f.setAccessible(true);
                    object = f.get(object);
                    clazz = object.getClass();
                    f = clazz.getDeclaredField("lmap");            
                    f.setAccessible(true);              
                    HashMap map = (HashMap) f.get(object);
                    Iterator iter = map.values().iterator();
                    while ( iter.hasNext() ) {
                        object = iter.next();
                        clazz = object.getClass();
                        f = clazz.getDeclaredField("jar");
                        f.setAccessible(true);
                        object = f.get(object);
                        clazz = object.getClass();
                        clazz = clazz.getSuperclass().getSuperclass();
                        f = clazz.getDeclaredField("name");
                        f.setAccessible(true);
                        object = f.get(object);
                        result.add(object);
                    }
                } catch (Throwable e1) {
                    System.out.println(e1);
                } 
            }
        }
        // A jvmx.jar under lib, or else under tools/lib, of the given folder (the current
        // directory when null) is added to the path.
        try {
           File file = new File(System.getProperty("sun.boot.library.path"));
           file = file.getParentFile();
           // With no folder the current directory is searched.
           if ( sapJvm==null ) sapJvm = new File(".");
           File jvm5 = new File(sapJvm, "lib/jvmx.jar");
           File jvm4 = new File(sapJvm, "tools/lib/jvmx.jar");
           // lib/jvmx.jar is preferred; tools/lib/jvmx.jar is used only when the first is missing.
           if ( jvm5.exists() ) {                             
               result.add(jvm5.getCanonicalPath());
           } else if ( jvm4.exists() ) {
               result.add(jvm4.getCanonicalPath());        
           }
        } catch (IOException e) {
           e.printStackTrace();
        }
        return result;
    }

    private static File getSapJvm() {
        File result = null;
        File[] roots = File.listRoots();
        for (int i=0; i<roots.length; i++) {
            File root = roots[i];
            // Only roots 0 to 3 are searched.
            if ( i==4 ) break;
            File usr_sap = new File(root, "usr/sap");
            if ( usr_sap.exists() ) {
                File[] instances = usr_sap.listFiles();
                for (int j=0; j<instances.length; j++) {                
                    File instance = instances[j];
                    // Only folder names exactly three characters long are searched further.
                    if ( instance.getName().length()==3 ) {
                        File[] sids = instance.listFiles();
                        for (int k=0; k<sids.length; k++) {
                            File sid = sids[k];
                            File exe = new File(sid, "exe");
                            if ( exe.exists() ) {
                                File[] jdks = exe.listFiles();
                                for (int l=0; l<jdks.length; l++) {
                                    File jdk = jdks[l];
                                    // The first sapjvm_ folder that has a bin folder ends the
                                    // whole search.
                                    if ( jdk.getName().startsWith("sapjvm_") ) {
                                        File bin = new File(jdk, "bin");
                                        if ( bin.exists() ) {
                                            return bin;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }                
            }
        }
        return result;
    }    

    /**
     * Get next free port for debugger
     * 
     * @return int port
     */
    public static int getDebugPort() {
        // For example, if 15000 is taken and 15001 is free, 15001 is returned.
        int START_DEBUG_PORT = WEBSTART_START_DEBUG_PORT;

        for (;; START_DEBUG_PORT++) {
            try {
                    // A port counts as free when a ServerSocket can bind it; the socket is closed
                    // at once, so the port is free again for the child.
                    ServerSocket s = new ServerSocket(START_DEBUG_PORT);
                    s.close();
                    break;
            } catch (IOException e) {
                    // OK, someone has that port
                    continue;
            }
        }
        // The loop only ends through break, so the port returned is the first one that bound.
        return START_DEBUG_PORT;
    }

    /**
     * Connection details, VM name and VM version joined with single spaces; it labels the thread
     * tree root.
     */
    public String getConnectionAbbreviation() {
        return new StringBuffer().append(connection.vmConnectionDetails()).append(" ").append(connection.vmName()).append(" ").append(connection.vmVersion()).toString();    
    }

    /**
     * Screen size divided by 1.7, capped at the main frame's size; a 1920 by 1080 screen gives
     * 1129 by 635 unless the frame is smaller.
     */
    public static Dimension getFrameDimensionH1() {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        int width = (int) (d.getWidth() / 1.7);
        int height = (int) (d.getHeight() / 1.7);
        // The main frame must already exist, since its size caps the result.
        Dimension parentDimension = MainFrame.frame.getSize();
        if (width > parentDimension.getWidth()) {
            width = (int) parentDimension.getWidth();
        }
        if (height > parentDimension.getHeight()) {
            height = (int) parentDimension.getHeight();
        }
        return new Dimension(width, height);
    }

    /**
     * Same rule with half the screen; 1920 by 1080 gives 960 by 540, again capped at the main
     * frame.
     */
    public static Dimension getFrameDimensionH2() {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        int width = (int) (d.getWidth() / 2.0);
        int height = (int) (d.getHeight() / 2.0);
        Dimension parentDimension = MainFrame.frame.getSize();
        if (width > parentDimension.getWidth()) {
            width = (int) parentDimension.getWidth();
        }
        if (height > parentDimension.getHeight()) {
            height = (int) parentDimension.getHeight();
        }
        return new Dimension(width, height);
    }
       
    /**
     * Inserts in sorted order: nodes that allow children come before leaves, and each group is
     * sorted without regard to case.
     */
    public static void insert(DefaultMutableTreeNode parent, DefaultMutableTreeNode newChild) {
        int count = parent.getChildCount();
        String newName = newChild.getUserObject().toString();
        for (int i=0; i<count; i++) {
            DefaultMutableTreeNode next = (DefaultMutableTreeNode) parent.getChildAt(i); 
            String oldName = next.getUserObject().toString();
            // A new container goes before the first leaf, or before the first container whose name
            // sorts after it; for example "b" among [a, c, Leaf] lands before "c".
            if ( newChild.getAllowsChildren() ) {
                if ( !next.getAllowsChildren() ) {
                    parent.insert(newChild, i);
                    return;
                }
                if ( newName.compareToIgnoreCase(oldName)<0 ) {
                    parent.insert(newChild, i);
                    return;
                }                                
            } else {
                // A new leaf is compared only with leaves, so it always goes after every
                // container.
                if ( !next.getAllowsChildren() ) {
                    if ( newName.compareToIgnoreCase(oldName)<0 ) {
                        parent.insert(newChild, i);
                        return;
                    }                                
                }                
            }                
        }
        // With no earlier spot the child is appended, but only under a node that allows children;
        // otherwise a line is printed and the child is dropped.
        if ( parent.getAllowsChildren() ) {
            parent.add(newChild);
        } else {
            System.out.println("Could not add child in node : " + parent.getUserObject().toString());
        }
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so callers need no try
     * block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /** 
     * utility class to help to assign colors to application components
     */
    public static class ColorFactory {
        /** predefined color names */
        public static final int panelBackground = 0;
        /**
         * The int values are the case labels in getColor.
         */
        public static final int panelHighlightedBackground = 1;
        public static final int groupBoxBackgroundLevel1 = 2;
        public static final int groupBoxBackgroundLevel2 = 3;
        public static final int groupBoxBackgroundLevel3 = 4;
        public static final int groupBoxBackgroundLevel4 = 5;
        public static final int applicationBackground = 6;
        public static final int textEditorBackground = 7;
        public static final int plainText = 8;
        public static final int highlightedText = 9;
        public static final int errorText = 10;
        public static final int treeBackgroundLevel1 = 11;
        public static final int treeBackgroundLevel2 = 12;
        public static final int treeBackgroundLevel3 = 13;
        public static final int treeBackgroundLevel4 = 14;
        public static final int groupBoxTitleEnabled = 15;
        public static final int groupBoxTitleDisabled = 16;
        public static final int tableSelectionForeground = 17;
        public static final int tableSelectionBackground = 18;
        public static final int tableBackground = 19;
        public static final int tableErrorBackground = 20;
        public static final int listSelectionBackground = 21;
        public static final int listSelectionForeground = 22;
        public static final int listBackground = 23;
        public static final int listForeground = 24;
        public static final int focus = 25;
        public static final int selectionText = 26;
        public static final int protocolRed = 27;
        public static final int protocolGreen = 28;
        public static final int protocolBlue = 29;
        public static final int protocolGray = 30;
        public static final int protocolSubtitle = 31;
        public static final int disabledText = 32;
        public static final int netWeaverCopyrightText = 33;
        /**
         * No constant takes 34; getColor(34), like any value not listed, returns the default
         * TabbedPane.background color.
         */
        public static final int textEditorInactiveBackground = 35;
        /**
         * Brightness steps for darker and brighter; NORMAL is the one the one-argument forms use.
         */
        private static final float SLIGHT = 0.03f;
        private static final float NORMAL = 0.1f;
        private static final float MORE = 0.15f;
        private static final float MOST = 0.2f;
        /**
         * returns the color for the given identifier
         *
         * @param col
         * @return color
         */
        public static Color getColor(int col) {
            // Each case copies a UIManager color into a plain Color through getRGB, so the result
            // is not a ColorUIResource.
            switch (col) {
                case panelBackground:
                    return new Color(UIManager.getColor("Panel.background").getRGB());
                case panelHighlightedBackground:
                    return new Color(UIManager.getColor("Panel.okCodeField.Background").getRGB());
                    // groupBox Background 
                case groupBoxBackgroundLevel1:
                    // The group-box levels use the tree backgrounds in reverse: level 1 gets
                    // Tree.background4 and level 4 gets Tree.background1.
                    return new Color(UIManager.getColor("Tree.background4").getRGB());
                case groupBoxBackgroundLevel2:
                    return new Color(UIManager.getColor("Tree.background3").getRGB());
                case groupBoxBackgroundLevel3:
                    return new Color(UIManager.getColor("Tree.background2").getRGB());
                case groupBoxBackgroundLevel4:
                    return new Color(UIManager.getColor("Tree.background1").getRGB());
                case applicationBackground:
                    return new Color(UIManager.getColor("List.background").getRGB());
                case textEditorBackground:
                    return new Color(UIManager.getColor("TextField.background").getRGB());
                case plainText:
                    return new Color(UIManager.getColor("Tree.textForeground").getRGB());
                case disabledText:
                    // The only cases that do not read UIManager are disabledText and
                    // netWeaverCopyrightText.
                    return Color.gray;
                case highlightedText:
                    return new Color(UIManager.getColor("Tree.intensifiedForeground").getRGB());
                case errorText:
                    return new Color(UIManager.getColor("Tree.intensifiedCriticalBackground").getRGB());
                case treeBackgroundLevel1:
                    return new Color(UIManager.getColor("Tree.background1").getRGB());
                case treeBackgroundLevel2:
                    return new Color(UIManager.getColor("Tree.background2").getRGB());
                case treeBackgroundLevel3:
                    return new Color(UIManager.getColor("Tree.background3").getRGB());
                case treeBackgroundLevel4:
                    return new Color(UIManager.getColor("Tree.background4").getRGB());
                case groupBoxTitleEnabled:
                    return new Color(UIManager.getColor("Label.foreground").getRGB());
                case groupBoxTitleDisabled:
                    return new Color(UIManager.getColor("Label.disabledForeground").getRGB());
                case textEditorInactiveBackground:
                    return new Color(UIManager.getColor("TextField.inactiveBackground").getRGB());  
                case tableSelectionForeground:
                    return new Color(UIManager.getColor("Table.selectionForeground").getRGB());
                case tableSelectionBackground:
                    return new Color(UIManager.getColor("Table.selectionBackground").getRGB());
                case tableBackground:
                    return new Color(UIManager.getColor("Table.background").getRGB());   
                case tableErrorBackground:
                    return new Color(UIManager.getColor("CalendarControl.colorHighlight6").getRGB());
                case netWeaverCopyrightText:
                    return new Color(85, 85, 85);
                case listSelectionBackground:
                    return new Color(UIManager.getColor("List.selectionBackground").getRGB());
                case listSelectionForeground:
                    return new Color(UIManager.getColor("List.selectionForeground").getRGB());
                case listForeground:
                    return new Color(UIManager.getColor("List.foreground").getRGB());
                case listBackground:
                    return new Color(UIManager.getColor("List.background").getRGB());
                case focus:
                    return new Color(UIManager.getColor("Button.focus").getRGB());
                case selectionText:
                    return new Color(UIManager.getColor("Tree.selectionForeground").getRGB());
                case protocolRed:
                    return new Color(UIManager.getColor("CalendarControl.colorHighlight6").getRGB());
                case protocolGreen:
                    return new Color(UIManager.getColor("CalendarControl.colorHighlight2").getRGB());
                case protocolBlue:
                    return new Color(UIManager.getColor("ProgressBar.background").getRGB());
                case protocolGray:
                    return new Color(UIManager.getColor("TabbedPane.background").getRGB());
                case protocolSubtitle:
                    return new Color(UIManager.getColor("CalendarControl.colorFocus").getRGB());
                // Covers any identifier without its own case.
                default:
                    return new Color(UIManager.getColor("TabbedPane.background").getRGB());
            }
        }
        /**
         * Darkens by NORMAL (0.1) of brightness.
         */
        private static Color darker(final Color col) {
            return darker(col, NORMAL);
        }
        /**
         * Lowers brightness by decr; any amount below zero is taken from saturation, and any
         * saturation below zero from hue.
         */
        private static Color darker(final Color col, final float decr) {
            final float[] hsbcol = new float[3];
            Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), hsbcol);
            hsbcol[2] -= decr;
            // For example brightness 0.05 with decr 0.1 becomes -0.05, so saturation drops by 0.05
            // and brightness is set to 0.
            if (hsbcol[2] < 0) {
                hsbcol[1] += hsbcol[2];
                hsbcol[2] = 0.0f;
            }
            // A saturation that falls below zero passes its shortfall on to hue.
            if (hsbcol[1] < 0) {
                hsbcol[0] += hsbcol[1];
                hsbcol[1] = 0.0f;
            }
            return Color.getHSBColor(hsbcol[0], hsbcol[1], hsbcol[2]);
        }

        /**
         * Brightens by NORMAL (0.1) of brightness.
         */
        private static Color brighter(final Color col) {
            return brighter(col, NORMAL);
        }

        /**
         * Mirror of darker: brightness rises by incr, and any amount above 1 is added to
         * saturation, then to hue.
         */
        private static Color brighter(final Color col, final float incr) {
            final float[] hsbcol = new float[3];
            Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), hsbcol);
            hsbcol[2] += incr;
            // For example brightness 0.95 plus 0.1 gives 1.05, so saturation rises by 0.05 and
            // brightness is set to 1.
            if (hsbcol[2] > 1) {
                hsbcol[1] += (hsbcol[2] - 1);
                hsbcol[2] = 1.0f;
            }
            if (hsbcol[1] > 1) {
                hsbcol[0] += (hsbcol[1] - 1);
                hsbcol[1] = 1.0f;
            }
            return Color.getHSBColor(hsbcol[0], hsbcol[1], hsbcol[2]);
        }

    }
    
}
