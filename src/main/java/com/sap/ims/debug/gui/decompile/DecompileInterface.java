package com.sap.ims.debug.gui.decompile;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.MetaDataInfo;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.jpda.ClassInfo;
import com.sap.ims.debug.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DecompileInterface {
    public static boolean hasLocalDecompile() {
        File f = new File("jad.exe");
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * The local check comes first, so the web start flag and PerforceInterface.hasPerforce() are
     * consulted only when no local executable is found.
     */
    public static boolean hasDecompile() {
        boolean hasLocal = hasLocalDecompile();
        if (hasLocal) {
            return true;
        }
        if (LightDebugger.WEBSTART_MODE) {
            return true;
        }
        return PerforceInterface.hasPerforce();
    }

    /**
     * Works on the currently selected tab and returns quietly when no tab is selected, since
     * getSelectedIndex() then gives -1.
     */
    public static void decompile(LightDebugger main,
                                 final boolean suppressMessages) {
        int tabId = main.rootFrame.tabbedSourcePane.getSelectedIndex();
        if (tabId == -1) {
            return;
        }
        final TabContent selected = (TabContent) main.rootFrame.tabbedSourcePane.getSelectedComponent();
        // The tool tip holds the fully qualified class name, which is the key used in both the
        // bytecode map and the source map.
        final String className = main.rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);
        decompile(main, selected, className, suppressMessages);
    }

    /**
     * Decompiles the class into the given tab, which need not be the selected one.
     */
    public static void decompile(LightDebugger main, final TabContent selected, final String className,
                                 final boolean suppressMessages) {
        // A null map means the requested class itself had no bytecode; the user has already been
        // told, so nothing more is reported here.
        HashMap bytecodeMap = getBytecode(main, className, suppressMessages);
        if (bytecodeMap == null) {
            return;
        }
        // calls the decompile service
        HashMap sourceCodeMap = DecompileProxy.getSource(bytecodeMap);
        // Only the entry for the requested class is shown, even if the service also returned
        // sources for its inner classes.
        final String source = (String) sourceCodeMap.get(className);
        if (source != null) {
            setSource(main, selected, className, source);
        } else {
            StringBuffer message = new StringBuffer();
            message.append("could not decompile ").append(className).append("\n");
            message.append(sourceCodeMap.get(DecompileProxy.DECOMPILE_SERVICE_MESSAGE));
            if (!suppressMessages) {
                Utility.showMessageDialog(MainFrame.frame, message, className, JOptionPane.WARNING_MESSAGE);
            } else {
                System.out.println(className + ":" + message);
            }
        }
    }

    public static HashMap getBytecode(LightDebugger main) {
        return getBytecode(main, false);
    }
    

    public static HashMap getBytecode(LightDebugger main, 
                                      boolean suppressMessages) {
        int tabId = main.rootFrame.tabbedSourcePane.getSelectedIndex();
        if (tabId == -1) {
            return null;
        }
        String className = main.rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);
        return getBytecode(main, className, suppressMessages);
    }

    /**
     * Builds a map from class name to bytecode holding the requested class and every loaded class
     * whose name contains className + "$", so for com.a.B the classes com.a.B$1 and com.a.B$Inner
     * are picked up. Only the requested class is required: missing inner class bytes are skipped
     * without a message.
     */
    public static HashMap getBytecode(LightDebugger main, String className,
                                      boolean suppressMessages) {
        HashMap bytecodeMap = new HashMap();
        byte[] b = getBytecode(main, className);

        if (b == null) {
            String message = 
                new StringBuffer().append("could not find the bytecode for ").append(className).toString();
            if (!suppressMessages) {
                Utility.showMessageDialog(MainFrame.frame, message, className, JOptionPane.WARNING_MESSAGE);
            } else {
                System.out.println(className + ":" + message);
            }
            return null;
        }
        bytecodeMap.put(className, b);
        // collect the bytecode of all inner classes too

        String pattern = className + "$";
        // The class list comes from the live debugger connection, and null entries are skipped.
        ClassInfo[] infos = main.connection.cm.allClasses();
        for (int i = 0; i < infos.length; i++) {
            ClassInfo info = infos[i];
            if (info != null && info.name().indexOf(pattern) != -1) {
                byte[] b1 = getBytecode(main, info.name());
                if (b1 != null) {
                    bytecodeMap.put(info.name(), b1);
                }
            }
        }
        return bytecodeMap;
    }

    /**
     * The return value of the panel call is ignored; the call is made so that the path and jar
     * flag read next are filled in for this class.
     */
    private static byte[] getBytecode(LightDebugger main, String className) {
        MetaDataInfo metaDataInfo = new MetaDataInfo(main);
        metaDataInfo.getMetaDataInfoPanel(className, false);
        String filePath = metaDataInfo.getFilePath();
        return getBytecode(main, className, filePath,
                           metaDataInfo.isJarEntry());
    }

    private static byte[] getBytecode(LightDebugger main, String className, 
                                      String filePath, boolean jarEntry) {
        // An empty or null path, a path that does not exist, or a directory all yield null, which
        // callers treat as "bytecode not found".
        if ((filePath == null) || (filePath.length() == 0)) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        // For an archive, the entry name is derived from the class name, so com.a.B$1 becomes
        // com/a/B$1.class. An IOException leaves the result null, and the archive is still closed
        // in the finally block.
        if (jarEntry) {
            String entryName = className.replace('.', '/') + ".class";
            ZipFile zipFile = null;
            byte[] byteCode = null;
            try {
                zipFile = new ZipFile(file);
                byteCode = Utility.getEntry(zipFile, entryName);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return byteCode;
        }
        // When the class is not an archive entry, the path itself names the class file.
        return Utility.readFile(file);
    }

    private static void setSource(final LightDebugger main, 
                                  final TabContent selected, 
                                  String className, final String sourceCode) {
        // It is unsafe to modify the GUI objects requested by other threads
        // thus using SwingUtilities.invokeLater()
        SwingUtilities.invokeLater(new Runnable() {
                // The whole document is cleared before the new source is inserted, and the caret
                // is moved to offset 0 so the view starts at the first line.
                public void run() {
                    try {
                        Document doc = selected.source.getDocument();
                        doc.remove(0, doc.getLength());
                        selected.source.getDocument().insertString(0, 
                                                                   sourceCode, 
                                                                   null);
                        // scroll to top
                        selected.source.setCaretPosition(0);
                    } catch (BadLocationException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    public static boolean AUTO_DECOMPILE = false;
}
