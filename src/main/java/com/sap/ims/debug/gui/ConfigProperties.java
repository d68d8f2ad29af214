/*
 * Persists the debugger's session state in a properties file in the config directory, and
 * maintains a separate class-path mapping file. readProperties(LightDebugger) copies the known
 * keys (host, port, source path, breakpoints) into the LightDebugger and hands every other key to
 * Utility as a tool option. writeProperties(LightDebugger) rebuilds that same set from the
 * debugger and Utility and saves it. Both go through the File-based readProperties and
 * writeProperties helpers, which write plain key=value lines with backslashes doubled so that
 * Properties.load reads them back unchanged. cleanUp deletes the tool's working folders and the
 * class files in the working directory.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.BreakpointInfo;
import com.sap.ims.debug.jpda.ClassManager;
import com.sap.ims.debug.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

public class ConfigProperties {

    /**
     * These file names are resolved against Utility.getConfigDir(); for the class-path file,
     * readClassPathProperties falls back to the working directory.
     */
    public static String CONFIG_FILE = "config.properties";
    public static String CLASSPATH_FILE = "classpath.properties";

    /**
     * The key names must match in both directions, because readProperties and writeProperties use
     * the same constants; any key not listed here is passed through as a tool option.
     */
    public static String CONNECT_HOST = "connect.host";
    public static String CONNECT_PORT = "connect.port";
    /**
     * Breakpoint keys are written as this prefix plus the list index, e.g. "breakpoint.0", but
     * reading matches on the prefix only, so any suffix is accepted. Values take the form
     * className + separator + line, e.g. "com.x.Foo:42".
     */
    public static String BREAKPOINT = "breakpoint.";
    public static String BREAKPOINT_SEPARATOR = ":";

    public static String SOURCE_PATH = "source.path";
    public static String FRAME_TITLE = "frame.title";

    /**
     * Reads connection settings, source path, breakpoints and tool options from the config file
     */
    public static void readProperties(LightDebugger lightDebugger) {
        // This runs before the file check, so the class path is initialised even when no config
        // file exists and the method returns early.
        ClassManager.initClasspath();

        File f = new File(Utility.getConfigDir(), CONFIG_FILE);
        if (!f.exists() || f.isDirectory()) {
            return;
        }
        Properties props = readProperties(f);
        Enumeration enMapVal = props.keys();
        Properties toolOptions = new Properties();
        // Keys come from a Hashtable enumeration, whose order is unspecified. When several
        // breakpoints are stored, the one left in lastBreakpointClass and lastBreakpointLine
        // therefore does not depend on its index.
        while (enMapVal.hasMoreElements()) {
            String val = (String) enMapVal.nextElement();
            String value = (String) props.get(val);
            if (val.equals(CONNECT_HOST)) {
                lightDebugger.lastHostname = value;
            } else if (val.equals(CONNECT_PORT)) {
                lightDebugger.lastHostport = value;
            } else if (val.equals(FRAME_TITLE)) {
                // ignored, and kept out of the tool options
            } else if (val.equals(SOURCE_PATH)) {
                lightDebugger.sourcePath = value;
            } else if (val.startsWith(BREAKPOINT)) {
                // The value is split at the first separator, so "com.x.Foo:42" gives class
                // "com.x.Foo" and row 42. A value without a separator is skipped silently. A
                // non-numeric row throws NumberFormatException, which is printed, and only that
                // entry is skipped.
                int index = value.indexOf(BREAKPOINT_SEPARATOR);
                if (index != -1) {
                    String className = value.substring(0, index);
                    String rowString = value.substring(index + 1);
                    try {
                        int row = Integer.parseInt(rowString);
                        lightDebugger.createLineBreakpoint(className, row);
                        lightDebugger.lastBreakpointClass = className;
                        lightDebugger.lastBreakpointLine = rowString;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                toolOptions.put(val, value);
            }
        }

        // The collected options replace Utility's options as a whole, and they hold only the keys
        // not handled above.
        Utility.setToolOptions(toolOptions);

        // The views are refreshed only after every breakpoint and the source path have been set,
        // so they are rebuilt once.
        lightDebugger.refreshBreakPoints();
        lightDebugger.refreshSourceTree();

    }

    /**
     * Returns the class-path mapping: a built-in table of entries, each keyed by a class loader
     * class name plus a numeric suffix, overlaid with the entries from classpath.properties. A
     * file entry with the same key replaces the built-in one.
     */
    public static Properties readClassPathProperties() {
        Properties readFromFile = new Properties();
        File f = new File(Utility.getConfigDir(), CLASSPATH_FILE);
        // When the config-dir path is a directory, the file in the working directory is tried
        // instead; if that is a directory too, an empty Properties is returned.
        if (f.isDirectory()) {
            f = new File(".", CLASSPATH_FILE);
            if (f.isDirectory()) {
                System.out.println("Could not read file : "+CLASSPATH_FILE);
                return readFromFile;
            }
        }
        if (f.exists()) {
            readFromFile = readProperties(f);
        }

        // This text is parsed by Properties.load, so spaces around '=' are trimmed and only the
        // first '=' separates key from value. Any text after it, including further '=' signs,
        // belongs to the value.
        String hardcoded = ""
                + "sun.misc.Launcher$AppClassLoader.0=ucp.path.elementData.path\n"
                + "sun.misc.Launcher$AppClassLoader.1=ucp.lmap.table.value.jar.name\n"
                + "\n"
                + "sun.misc.Launcher$ExtClassLoader.0=ucp.path.elementData.path\n"
                + "sun.misc.Launcher$ExtClassLoader.1=ucp.lmap.table.value.jar.name\n"
                + "\n"
                + "jdk.internal.loader.ClassLoaders$AppClassLoader.0=ucp.path.elementData.path\n"
                + "jdk.internal.loader.ClassLoaders$AppClassLoader.1=ucp.lmap.table.value.jar.name\n"
                + "\n"
                + "java.net.URLClassLoader.0=ucp.path.elementData.path\n"
                + "java.net.URLClassLoader.1=ucp.lmap.table.value.jar.name\n"
                + "\n"
                + "com.sap.engine.core.service630.container.ComponentClassLoader.0=resource.jars.jarName\n"
                + "com.sap.engine.core.service630.container.ComponentClassLoader.1=resource.jars.dirName\n"
                + "\n"
                + "com.sap.engine.boot.FileClassLoader.0=jars\n"
                + "\n"
                + "com.sap.engine.boot.CoreClassLoader.0=jars\n"
                + "\n"
                + "com.sap.engine.boot.FrameClassLoader.0=jars\n"
                + "\n"
                + "com.sap.engine.services.ejb.deploy.EJBLoader.0=source.path\n"
                + "\n"
                + "com.sap.engine.services.deploy.server.ApplicationLoader.0=resource.res.jarName\n"
                + "com.sap.engine.services.deploy.server.ApplicationLoader.1=resource.res.dirName\n"
                + "\n"
                + "com.sap.engine.boot.loader.ResourceMultiParentClassLoader.0=resource.res.jarName\n"
                + "com.sap.engine.boot.loader.ResourceMultiParentClassLoader.1=resource.res.dirName\n"
                + "\n"
                + "com.sap.vmc.core.impl.sapjvm.sharing.NativeSharedClassLoaderImpl.0=ucp.path.elementData.file\n"
                + "\n"
                + "com.inqmy.ats.provider.tools.ATSClassLoader.0=resources.path\n"
                + "\n"
                + "com.sapportals.portal.prt.util.ApplicationClassLoader.0=mm_classPath.mm_locations.elementData.file.path\n"
                + "\n"
                + "com.sap.sdm.is.classloaders.impl.SDMClassLoader.0=ucp.path.elementData.path\n"
                + "\n"
                + "com.sap.engine.offline.FileClassLoader.0 = jars\n"
                + "\n"
                + "com.sun.jnlp.JNLPClassLoader.0=ucp.lmap.table.value.jar.name\n"
                + "com.sun.jnlp.JNLPClassLoader.1=_jcp._fileToUrlsPARSE_ROOT_FOLDER_FOR_JARS=true\n"
                + "\n";

        Properties hardCoded = new Properties();
        ByteArrayInputStream t_bais = new ByteArrayInputStream(hardcoded
                .getBytes());
        try {
            hardCoded.load(t_bais);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // File values win over built-in ones. If the merged set is larger than the file's set, the
        // file lacked some built-in keys and the merged set is written back; an absent or empty
        // file, for example, receives the full built-in table.
        hardCoded.putAll(readFromFile);
        if (readFromFile.size() != hardCoded.size()) {
            writeProperties(hardCoded, f);
        }

        // Re-reading from disk returns exactly what is stored: the merged set after a successful
        // write, or the file's own entries when nothing was written.
        readFromFile = readProperties(f);

        return readFromFile;
    }

    /**
     * Writes connection settings, source path, breakpoints and tool options to the config file
     */
    public static void writeProperties(LightDebugger lightDebugger) {
        // The frame title is not written, which matches readProperties ignoring it.
        Properties props = new Properties();
        props.put(CONNECT_HOST, lightDebugger.lastHostname);
        props.put(CONNECT_PORT, lightDebugger.lastHostport);
        // Backslashes become forward slashes, so the source path is saved without needing the
        // escape step in writeProperties.
        props.put(SOURCE_PATH, lightDebugger.sourcePath.replace('\\', '/'));

        // Breakpoints are numbered by their position in LightDebugger.breakpoints, so the keys run
        // from breakpoint.0 to breakpoint.(n-1).
        for (int i = 0; i < LightDebugger.breakpoints.size(); i++) {
            BreakpointInfo next = (BreakpointInfo) LightDebugger.breakpoints.get(i);
            String className = next.className;
            String rowPort = next.lineNumber + "";

            props.put(BREAKPOINT+i, className + BREAKPOINT_SEPARATOR + rowPort);
        }

        Properties toolOptions = Utility.getToolOptions();
        // Tool options are added last, so a tool option with the same key as a setting above
        // replaces that setting.
        props.putAll(toolOptions);

        writeProperties(props, new File(Utility.getConfigDir(), CONFIG_FILE));
    }

    /**
     * Returns an empty Properties when the file does not exist. On a read error the exception is
     * printed and whatever entries loaded before it are returned. The stream is closed in finally
     * on both paths.
     */
    public static Properties readProperties(File f) {
        Properties props = new Properties();
        FileInputStream out = null;
        if (f.exists()) {
            try {
                out = new FileInputStream(f);
                props.load(out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return props;
    }

    public static void writeProperties(Properties props, File f) {
        Enumeration enMapVal = props.keys();
        while (enMapVal.hasMoreElements()) {

            String val = (String) enMapVal.nextElement();
            String value = (String) props.get(val);
            // list writes values verbatim, so each backslash is doubled here for Properties.load
            // to turn back into one; "C:\src" is stored as "C:\\src". The Properties object passed
            // in is changed by this.
            if (value.indexOf('\\') != -1) {
                String newValue = value.replaceAll("\\\\", "\\\\\\\\");
                props.put(val, newValue);
            }
        }

        FileOutputStream out = null;
        try {
            // Creates or truncates the file; if it cannot be opened, the exception is printed and
            // nothing is written.
            out = new FileOutputStream(f);
            list(props, new PrintStream(out));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Writes one key=value line per entry, in the unspecified Hashtable key order, without the
     * escaping or header that Properties.store would add.
     */
    private static void list(Properties props, PrintStream out) {
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String val = (String) e.nextElement();
            String value = (String) props.get(val);
            out.println(val + "=" + value);
        }
    }

    /**
     * Each folder is cleared in its own try block, so a failure in one folder does not stop the
     * later deletions.
     */
    public static void cleanUp() {
        try {
            Utility.cleanUpFolder(Utility.getSrcDir(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Utility.cleanUpFolder(Utility.getConfigDir(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Utility.cleanUpFolder(Utility.getP4Dir(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Utility.cleanUpFolder(Utility.getDecompileDir(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The log print stream is closed before the log folder is cleared.
        LightDebugger.printToFile.close();

        try {
            LightDebugger.printToFile.close();
            Utility.cleanUpFolder(Utility.getLogDir(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Utility.cleanUpFolder(Utility.getClassesDir(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cleanUpClasses();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the .class files that Utility.listFiles returns for the working directory. An
     * IOException ends the loop and propagates to cleanUp, which catches and prints it.
     */
    public static void cleanUpClasses() throws IOException {
        File f = new File(".");
        File[] classes = Utility.listFiles(f, ".class", false);
        for (int i = 0; i < classes.length; i++) {
            File aClass = classes[i];
            Utility.deleteFile(aClass);
        }
    }
}
