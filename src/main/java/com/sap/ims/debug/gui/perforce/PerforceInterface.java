/*
 * Fetches the Java source of a class from a Perforce server and loads it into a source tab of the
 * debugger. The server and changelist are read from the class's jar manifest, passed through
 * PerforceDialog to get a PerforceConfig, and then handed to a PerforceProxy. That proxy is either
 * the class loaded by hasPerforce or the socket-based PerforceProxyService. Control runs from
 * findSource() through the tab-and-class overload and the string overload, and ends in the
 * overload that queries the proxy. One shared instance holds the proxy and a PrintStream that
 * writes configuration and traces into the console area.
 */
package com.sap.ims.debug.gui.perforce;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.MetaDataInfo;
import com.sap.ims.debug.gui.ProgressBarPanel;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.TextInfoDialog;
import com.sap.ims.debug.utils.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class PerforceInterface {
    public static boolean AUTO_PERFORCE = false;
    /**
     * Framing text printed before and after each block written to the console.
     */
    private static String SEPARATOR = "************************************************* ";
    /**
     * Class name that hasPerforce tries to load; when it loads, that class becomes the type of
     * every proxy built afterwards.
     */
    public static String proxyClassName = "com.sap.ims.debug.ws.p4.P4Connector";
    
    /**
     * Created by the first getPerforceInterface call and reused after that.
     */
    static PerforceInterface    singleton;
    /**
     * Set only by a successful hasPerforce; while it is null, proxies are PerforceProxyService
     * instances that call the central service.
     */
    static Class perforceProxyClass;
    
    private PerforceInterface(LightDebugger main) {
        if (perforceProxyClass != null) {
            try {
                this.perforceProxy = (PerforceProxy)perforceProxyClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        } else {
            this.perforceProxy = new PerforceProxyService();
        }
        this.main = main;
        if (main != null) {
            // With a main window, output goes into the console text area through OutputStreamPane,
            // and autoflush flushes on each println. Without a window, outPane stays null and
            // output goes to standard out.
            outPane = new OutputStreamPane(main.rootFrame.consoleArea);
            out = new PrintStream(outPane, true);
        } else {
            out = System.out;
        }
        // Must run after out is assigned, because this is where the proxy receives the stream it
        // logs to.
        reinitPerforceProxy();
    }
    
    /**
     * Replaces the proxy with a new instance of the current proxy type, so a class found by a
     * later hasPerforce call takes effect on the existing singleton. Reflection failures come out
     * as RuntimeException.
     */
    public void reinitPerforceProxy() {
        if (perforceProxyClass != null) {
            try {
                this.perforceProxy = (PerforceProxy)perforceProxyClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        } else {
            this.perforceProxy = new PerforceProxyService();
        }
        perforceProxy.setOut(out);
    }
    
    
    LightDebugger main;
    PerforceProxy perforceProxy;
    OutputStreamPane outPane;
    PrintStream out;
    
    /**
     * Only the main passed on the first call is kept and later arguments are ignored, so the first
     * caller must pass the real debugger if console output is wanted.
     */
    public static PerforceInterface getPerforceInterface(LightDebugger main) {
        if (singleton == null) {
            singleton = new PerforceInterface(main);
        }
        return singleton;
    }
    
    /**
     * Returns true when the proxy class loads, and stores it in perforceProxyClass. Otherwise it
     * returns true only in web start mode, where the socket service is used. Call it before the
     * first getPerforceInterface so the loaded class is used.
     */
    public static boolean hasPerforce() {
        
        // Check whether class is on classpath
        try {
             perforceProxyClass = Class.forName(proxyClassName);
             return true;
        } catch (ClassNotFoundException e) {
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Throwable t ) {
            
        }
        if (LightDebugger.WEBSTART_MODE) {
            return true;
        }
        return false;
    }
    
    public static String getMetaInf(JarFile zipFile) throws Exception {
        final String MANIFEST = "META-INF/MANIFEST.MF";
        return Utility.getEntryContent(zipFile, MANIFEST);
    }
    
    /**
     * Scans the manifest text line by line and returns the first Perforce-Server value, trimmed,
     * or null when no line starts with the key; for example, the line "Perforce-Server:
     * p4host:1666 " gives "p4host:1666".
     */
    public static String getPerforce(String metaData) {
        final String perforceKey = "Perforce-Server:";
        try {
            BufferedReader input = new BufferedReader(new StringReader(metaData));
            String line = null;
            while ((line = input.readLine()) != null) {
                if (line.startsWith(perforceKey)) {
                    return line.substring(perforceKey.length()).trim();
                }        
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same scan for the Changelist key: "Changelist: 4711" gives "4711", and a missing key gives
     * null.
     */
    public static String getChangeList(String metaData) {
        final String changeListKey = "Changelist:";
        try {
            BufferedReader input = new BufferedReader(new StringReader(metaData));
            String line = null;
            while ((line = input.readLine()) != null) {
                if (line.startsWith(changeListKey)) {
                    return line.substring(changeListKey.length()).trim();
                }        
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    

    
    /**
     * Works on the selected source tab, whose tooltip holds the class name, and does nothing when
     * no tab is selected.
     */
    public void findSource() {
        
        
        int tabId = main.rootFrame.tabbedSourcePane.getSelectedIndex();
        if (tabId == -1) {
            return;
        }
        
        TabContent selected = (TabContent)main.rootFrame.tabbedSourcePane.getSelectedComponent();
        
        String className = main.rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);
        findSource(selected, className);
    }

    /**
     * Looks up the source of the class, by its jar's manifest, into the given tab, which need not
     * be the selected one.
     */
    public void findSource(TabContent selected, String className) {
        // Clears the console before the new lookup writes to it; this needs outPane, which exists
        // only when a main window was given.
        outPane.clear();
        final String MANIFEST = "META-INF/MANIFEST.MF";
        
        // The returned dialog's tabs list the jar entries for the class, and one of them is
        // expected to be the manifest.
        TextInfoDialog content =  new MetaDataInfo(main).getMetaDataInfoPanel(className, true);
        
        String perforce = null;
        String changeList = null;
        if (content != null) {
            // read content
            TabContent[] tabs = content.showContent;
            TabContent found = null;
            // Tabs are matched by their tooltip, which holds the entry path.
            for (int i =0; i < tabs.length; i++) {
                TabContent tab = tabs[i];
                if (tab.getToolTipText().equals(MANIFEST)) {
                    found = tab;
                    break;
                }
            }
            if (found == null) {
                String message =  
                    className + "\n" 
                    + "not found jar entry in classpath : " + MANIFEST;
                System.out.println(message);
            } else {
                String contentString = found.source.getText();
                out.println(SEPARATOR + " content from " + MANIFEST + " " + SEPARATOR);
                out.println(contentString);
                String perforceKey = "Perforce-Server:";
                String changeListKey = "Changelist:";
                try {
                    BufferedReader input = new BufferedReader(new StringReader(contentString));
                    String line = null;
                    // Unlike getPerforce and getChangeList, this loop does not stop at a match, so
                    // when a key appears twice the last value wins.
                    while ((line = input.readLine()) != null) {
                        if (line.startsWith(perforceKey)) {
                            perforce = line.substring(perforceKey.length()).trim();
                        }
                        if (line.startsWith(changeListKey)) {
                            changeList = line.substring(changeListKey.length()).trim();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
    
                // Missing values are only logged, and the lookup still goes on with whatever was
                // found.
                if (perforce == null || changeList == null) {
                    String message =  
                        className + "\n" 
                        + "not found perforce and changelist details in " + MANIFEST;
                    System.out.println(message);
                }
            }
        } else {
            Utility.showMessageDialog(MainFrame.frame, className + "\n" + "not found in classpath", className, JOptionPane.WARNING_MESSAGE);
        }
            
        // Reached on every path, including when the class or the manifest was not found, so
        // perforce and changeList may be null here.
        findSource(perforce, changeList, selected, className);
    }
    
    public void findSource(String perforce, String changeList, final TabContent selected, final String className) {
        // A null config ends the lookup here, before any proxy call.
        PerforceConfig perforceConfig = PerforceDialog.getPerforceConfig(main, perforce, changeList, className,out,this);
        if (perforceConfig == null) {
            return;
        }
        
        
        
        String sourceCodeString = null;
        
        PerforceFile perforceFile = null;
        Exception error = null;
        try {
            // The exception is kept in error so the failure dialog below can show it.
            perforceFile = findSource(main, perforceConfig,className);
            if (perforceFile != null) {
                sourceCodeString = perforceFile.source;
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
        final String sourceCode = sourceCodeString;
        out.flush();
        // A null source leads to the failure dialog, while an empty one leads to no action at all.
        if (sourceCode != null) {
            if (sourceCode.length() > 0) {
                if (selected != null) {  
                    // Document edits go through invokeLater so they run on the event dispatch
                    // thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                Document doc = selected.source.getDocument();
                                // The whole text is replaced and the caret moved to the top. Then
                                // the source is checked against the connected session, or saved
                                // when offline.
                                doc.remove(0, doc.getLength());
                                selected.source.getDocument().insertString(0, sourceCode, null);
                                selected.source.setCaretPosition(0);
                                if (main.connected) {
                                    main.sourceCheck(className, sourceCode, false);
                                } else {
                                    main.autoSaveFile(selected, className);
                                }
                            } catch (BadLocationException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                
                } else {
                    // we got the whole branch
                    String filePath = perforceFile.perforcePath;
                    // The branch root is the part of the depot path before the class's relative
                    // file. For class com.a.Foo and path //depot/proj/src/com/a/Foo.java, the
                    // suffix com/a/Foo.java starts at index 17, giving //depot/proj/src/. If the
                    // suffix is absent, the whole path is used.
                    String fileSuffix = className.replace('.', '/') + ".java";
                    int index = filePath.indexOf(fileSuffix);
                    if (index == -1) {
                        index = filePath.length();
                    }
                    String branchPath = filePath.substring(0,index);
                    System.out.println("p4 sync branch " + branchPath);
                    try {
                        // Sources are written under the local source directory, and failures are
                        // only printed.
                        perforceProxy.getBranchSources(perforceConfig.perforce, branchPath, perforceConfig.changeList, perforceConfig.user, perforceConfig.pass, Utility.getSrcDir().getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            
                }
            } 
        } else {
            // The failure report masks the password and lists offset and branch only when they are
            // set.
            StringBuffer message = new StringBuffer();
            message.append("Could not read java source for ").append("\n");
            message.append(className).append("\n");
            message.append("className : " + className).append("\n");
            message.append("perforce : " + perforceConfig.perforce).append("\n");
            message.append("changelist : " + perforceConfig.changeList).append("\n");
            if (perforceConfig.depot != null && perforceConfig.depot.length() > 0) {
                message.append("offset : " + perforceConfig.depot).append("\n");
            }
            if (perforceConfig.branch != null && perforceConfig.branch.length() > 0) {
                message.append("branch : " + perforceConfig.branch).append("\n");
            }
            message.append("user : " + perforceConfig.user).append("\n");
            message.append("pass : " + "*****").append("\n");
            if (error != null) {
                message.append("error : " + error).append("\n");
            }
            
            Utility.showMessageDialog(MainFrame.frame, message.toString(), className, JOptionPane.WARNING_MESSAGE);
        }
    }
    

    /**
     * Asks the proxy for the class's source. Without a changelist it runs filterFiles over depot
     * and branch and lets the user pick one file; with a changelist it calls getSource directly. A
     * found depot path is stored in PerforceCache for this class and config. Returns null when the
     * user picks nothing, or when the direct lookup finds nothing or fails with a window present.
     */
    public PerforceFile findSource(final LightDebugger main, final PerforceConfig perforceConfig, final String className) throws Exception {
        final String perforce = perforceConfig.perforce;
        final String changelist = perforceConfig.changeList;
        final String depot = perforceConfig.depot;
        final String branch = perforceConfig.branch;
        final String user = perforceConfig.user;
        final String pass = perforceConfig.pass;
        
        StringBuffer request = new StringBuffer();
        request.append("\n").append("className = " + className);
        request.append("\n").append("perforce = " + perforce);
        if (depot != null && depot.length() > 0) {
            request.append("\n").append("offset = " + depot);
        }
        if (branch != null && branch.length() > 0) {
            request.append("\n").append("branch = " + branch);
        }
        request.append("\n").append("changelist = " + changelist);
        request.append("\n").append("user = " + user);
        // Logs only that a password is set, never its value.
        if (pass != null) {
            request.append("\n").append("pass = *****");
        }
        request.append("\n");
        out.println(SEPARATOR + "p4 configuration " + SEPARATOR);
        out.println(request.toString());
        out.println(SEPARATOR + "p4 traces " + SEPARATOR);
        PerforceFile result = null;
        
        // A changelist that is null or only whitespace selects the search path.
        if (changelist == null || changelist.trim().length() == 0) {
            try {
                PerforceFile[] files = (PerforceFile[])
                        ProgressBarPanel.execute(new ProgressBarPanel.Runnable() {
                            public Object run() throws Exception {
                                final JPanel consolePanel = main.rootFrame.consolePanel;
                                // The log window is shown on the event thread, where the log pane is written.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        Utility.createDialogNonModal("SAP Light Debugger 1.0", 1, consolePanel, MainFrame.frame);
                                    }
                                });
                                try {
                                    return PerforceInterface.this.perforceProxy.filterFiles(perforce, depot, branch, user, pass, className);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    throw e;
                                }
                            }
                        }, main.rootFrame, 300);
                // The user picks one of the found files; a null choice ends the lookup with null.
                PerforceFile selected = PerforceDialog.select(main, this, files, perforceProxy, user, pass);
                if (selected != null) {
                    if (selected.perforcePath != null) {
                        PerforceCache.addLocation(className, perforceConfig,  selected.perforcePath);
                    }
                    result = selected;
                } else {
                    return null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            MainFrame rootFrame = null;
            // main may be null, and rootFrame is then passed on as null.
            if (main != null) {
                rootFrame = main.rootFrame;
            }

            // Holds an exception raised inside the anonymous runnable, which cannot assign to a
            // local variable.
            final Exception[] t = new Exception[1];
            
            result = (PerforceFile)ProgressBarPanel.execute(new ProgressBarPanel.Runnable() {
                public Object run() throws Exception {
                    try {
                        PerforceFile selected =PerforceInterface.this.perforceProxy.getSource(perforce, changelist, user, pass, className);
                        if (selected == null) {
                            return null;
                        }
                        if (selected.perforcePath != null) {
                            PerforceCache.addLocation(className, perforceConfig,  selected.perforcePath);
                        }
                        return selected;
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.printStackTrace(PerforceInterface.this.out);
                        // With a window, the error is only printed, to standard error and the
                        // console, and null is returned. Without a window, it is stored in t and
                        // rethrown after execute returns.
                        if (main == null) {
                          t[0] = e;
                        } 
                        return null;
                    }
                }
            }, rootFrame, 150);
            if (main == null && t[0] != null) {
                throw t[0];
            }
        }
        return result;
        
    }
    
   
}
