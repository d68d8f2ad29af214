/*
 * Opens a window that lists the debuggee's classpath, fetched through Compile.getClassPaths under
 * a progress bar and kept in the static cache, and then either compiles the selected source tab
 * and redefines the resulting classes in the running debuggee, or writes the classpath's jar and
 * class info to a tab-separated file that importIndex reads back. Both actions read the classpath
 * through getLocalPaths, which maps every cached entry when the debuggee runs on another host. The
 * constructor fills the cache before it builds the classpath area, so that area and the compile
 * classpath show the same entries. The static current holds the compile-mode frame that opened
 * last.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.compile.Compile;
import com.sap.ims.debug.jpda.ClassManager;
import com.sap.ims.debug.jpda.VMConnection;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * Frame that compiles the source of the selected tab against the debuggee's classpath and swaps
 * the new classes into the running debuggee (compile mode), or exports the component info of the
 * debuggee's classpath to an index file (export mode).
 */
public class CompileFrame extends JFrame {

	/**
	 * The debuggee's classpath, kept across frames until the next disconnect.
	 */
	public static List cachedLoadersPath = new ArrayList();

	/**
	 * Start folder of the file dialogs.
	 */
	public static String lastPath = ".";

	/**
	 * Tool options: a path prefix of a remote debuggee and the local prefix it is replaced by.
	 */
	public static String PATH_MAPPING_FROM = "";

	public static String PATH_MAPPING_TO = "";

	/**
	 * Lines of the component index file: a jar with its Perforce server and changelist, or a class
	 * with its jar, the fields separated by tabs.
	 */
	static final String INDEX_JAR = "jar";

	static final String INDEX_CLASS = "class";

	/**
	 * Set only by compile-mode frames; a closing frame clears it only while it still points to
	 * that frame, so a frame opened later stays registered.
	 */
	static JFrame current;

	MainFrame rootFrame;
	LightDebugger main;
	VMConnection connection;
	boolean compileMode;
	/**
	 * Set only in compile mode, from the selected tab's tooltip, and used as the full dotted class
	 * name; it stays null in export mode.
	 */
	String className;

	JTextArea classpathArea;
	JTextArea outputArea;

	public CompileFrame(VMConnection vmConnection, MainFrame rFrame, LightDebugger main, boolean useCache, boolean compileMode) {
		this.connection = vmConnection;
		this.rootFrame = rFrame;
		this.main = main;
		this.compileMode = compileMode;
		if (compileMode) {
			current = this;
			int tabId = rootFrame.tabbedSourcePane.getSelectedIndex();
			// compileAndReplace looks the tab up again by this name, so it reads the current text
			// of this class's tab even if the tabs have moved.
			className = rootFrame.tabbedSourcePane.getToolTipTextAt(tabId);
		}
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				if (current == CompileFrame.this) {
					current = null;
				}
				dispose();
			}
		});

		// When the fetch throws, only the stack trace is printed and the cache keeps its old
		// content, which may be empty; the frame still opens.
		if (!useCache || cachedLoadersPath.isEmpty()) {
			try {
				List paths = (List) ProgressBarPanel.execute(new ProgressBarPanel.Runnable() {
					public Object run() throws Exception {
						return new Compile().getClassPaths(connection);
					}
				}, rootFrame, 150);
				// Clearing and refilling keeps the same shared list object instead of replacing
				// it.
				cachedLoadersPath.clear();
				cachedLoadersPath.addAll(paths);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		classpathArea = new JTextArea();
		classpathArea.setEditable(false);
		List localPaths = getLocalPaths();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < localPaths.size(); i++) {
			buf.append(localPaths.get(i)).append("\n");
		}
		classpathArea.setText(buf.toString());
		outputArea = new JTextArea();
		outputArea.setEditable(false);

		JPanel topPanel = new JPanel(new BorderLayout());
		// The count is of the raw cached entries; it equals the shown lines because getLocalPaths
		// maps them one to one.
		topPanel.setBorder(BorderFactory.createTitledBorder("Classpath of the debuggee (" + cachedLoadersPath.size() + " entries)"));
		topPanel.add(new JScrollPane(classpathArea), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		JButton button;
		if (compileMode) {
			button = new JButton("Compile and Replace");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					compileAndReplace();
				}
			});
			setTitle("Compile : " + className);
		} else {
			button = new JButton("Export Components Info");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					UseFileDialog fd = new UseFileDialog();
					fd.FileSelectionMode = 0;
					String filepath = fd.load(CompileFrame.this, "Export Components Info To", lastPath, "", false, false, false);
					// A cancelled dialog returns null, and lastPath changes only when a file is
					// chosen.
					if (filepath == null) return;
					lastPath = filepath;
					exportIndex(filepath);
				}
			});
			setTitle("Export Components Info");
		}
		buttonPanel.add(button);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBorder(BorderFactory.createEtchedBorder());
		bottomPanel.add(buttonPanel, BorderLayout.NORTH);
		bottomPanel.add(new JScrollPane(outputArea), BorderLayout.CENTER);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPanel, bottomPanel);
		split.setResizeWeight(0.5d);
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(LightDebugger.getFrameDimensionH2());
		setLocationRelativeTo(MainFrame.frame);
		setResizable(true);
	}

	/**
	 * The one open compile frame, or null.
	 */
	public static JFrame getFrame() {
		return current;
	}

	/**
	 * The debuggee's classpath as this machine sees it: mapped when the debuggee is remote.
	 */
	private ArrayList getLocalPaths() {
		boolean remotehost = Utility.isRemoteHost(connection);
		ArrayList paths = new ArrayList();
		for (int i = 0; i < cachedLoadersPath.size(); i++) {
			String path = (String) cachedLoadersPath.get(i);
			paths.add(remotehost ? Utility.getMappedPath(path) : path);
		}
		return paths;
	}

	/**
	 * Saves and compiles the source; on success the class and its inner classes are redefined in
	 * the debuggee, their breakpoints set again.
	 * 
	 * @return javac's output, "" on success
	 */
	String compileAndReplace() {
		// The tab is found by class name, and its editor text is the source that gets compiled.
		int tabId = main.getTabIndex(className);
		String classSource = ((TabContent) rootFrame.tabbedSourcePane.getComponentAt(tabId)).source.getText();
		File sourceFile = Utility.saveFile(classSource, className, null);
		File classesDir = Utility.getClassesDir();
		List localPaths = getLocalPaths();
		StringBuffer classpath = new StringBuffer();
		for (int i = 0; i < localPaths.size(); i++) {
			// The separator goes only between entries, e.g. a.jar and b.jar give "a.jar:b.jar"
			// where the path separator is a colon.
			if (i > 0) classpath.append(File.pathSeparator);
			classpath.append(localPaths.get(i));
		}
		ArrayList options = new ArrayList();
		// -g makes javac write full debug info, which line breakpoints need in the redefined
		// class.
		options.add("-g");
		options.add("-d");
		options.add(classesDir.getAbsolutePath());
		options.add("-classpath");
		options.add(classpath.toString());
		options.add(sourceFile.getAbsolutePath());

		Compile compile = new Compile();
		String result = compile.compile(connection, sourceFile.getAbsolutePath(), (String[]) options.toArray(new String[options.size()]));
		// A non-empty result counts as failure: the output is shown and no class is replaced.
		if (result.length() > 0) {
			outputArea.setText(result);
			return result;
		}
		StringBuffer out = new StringBuffer("compiled : ").append(sourceFile.getAbsolutePath()).append("\n");
		// For "a.b.Foo", index is 3, simpleName is "Foo" and packageDir is classesDir/a/b; without
		// a dot, index is -1 and packageDir is classesDir itself.
		int index = className.lastIndexOf('.');
		String simpleName = className.substring(index + 1);
		File packageDir = index == -1 ? classesDir : new File(classesDir, className.substring(0, index).replace('.', File.separatorChar));
		File[] classFiles = Utility.listFiles(packageDir, ".class", false);
		ClassManager cm = connection.cm;
		for (int i = 0; classFiles != null && i < classFiles.length; i++) {
			String fileName = classFiles[i].getName();
			String name = fileName.substring(0, fileName.length() - ".class".length());
			// The folder can hold other classes of the package, so only Foo and its nested classes
			// such as Foo$1 or Foo$Inner pass; FooBar is skipped.
			if (!name.equals(simpleName) && !name.startsWith(simpleName + "$")) continue;
			String fullName = index == -1 ? name : className.substring(0, index + 1) + name;
			// Only classes the debuggee has already loaded can be redefined; the others are
			// reported and left alone.
			if (cm.findClasses(fullName).length == 0) {
				out.append("not loaded in debuggee, not replaced : ").append(fullName).append("\n");
				continue;
			}
			// The class's breakpoints are fetched before the redefinition and handed back
			// afterwards, whether or not it succeeded.
			ArrayList breakpoints = main.getBreakpoints(fullName);
			try {
				cm.redefineClass(fullName, classFiles[i].getAbsolutePath());
				out.append("replaced : ").append(fullName).append("\n");
			} catch (Exception e) {
				out.append("could not replace ").append(fullName).append(" : ").append(e.toString()).append("\n");
			}
			main.restoreBreakpoints(fullName, breakpoints);
		}
		main.refreshBreakPoints();
		outputArea.setText(out.toString());
		// Returns "" even when some classes were not replaced; the details are only in the output
		// area.
		return "";
	}

	/**
	 * Writes the component info of the debuggee's classpath to the file.
	 */
	void exportIndex(String file) {
		// The loop below expects every value in jars to be a UserObject; classes maps a full class
		// name to its jar, as importIndex reads it back.
		Hashtable jars = new Hashtable();
		Hashtable classes = new Hashtable();
		Utility.gatherComponentInfo(jars, classes, getLocalPaths(), false);
		try {
			PrintWriter out = new PrintWriter(new FileWriter(file));
			for (Enumeration e = jars.keys(); e.hasMoreElements();) {
				String jarPath = (String) e.nextElement();
				UserObject uo = (UserObject) jars.get(jarPath);
				// Null name or value is written as an empty field, so every jar line has exactly
				// four fields; importIndex turns empty fields back into null.
				out.println(INDEX_JAR + "\t" + jarPath + "\t" + (uo.name == null ? "" : uo.name) + "\t" + (uo.value == null ? "" : uo.value));
			}
			for (Enumeration e = classes.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				out.println(INDEX_CLASS + "\t" + name + "\t" + classes.get(name));
			}
			out.close();
			// Reached only when every line has been written and the file closed.
			outputArea.setText("exported " + jars.size() + " jars and " + classes.size() + " classes to " + file);
		} catch (IOException e) {
			outputArea.setText(e.toString());
		}
	}

	/**
	 * Reads an exported index back: jar path to a UserObject (name = Perforce server, value =
	 * changelist, secondValue = jar path), full class name to jar path.
	 */
	public static void importIndex(Hashtable jars, Hashtable classes, MainFrame rootFrame, String file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// The limit -1 keeps trailing empty fields, so "jar\tp\t\t" splits into four
				// fields rather than two.
				String[] fields = line.split("\t", -1);
				// Lines of any other shape are skipped, and a later line with the same key
				// replaces the earlier entry.
				if (fields.length == 4 && INDEX_JAR.equals(fields[0])) {
					UserObject uo = new UserObject();
					uo.name = fields[2].length() == 0 ? null : fields[2];
					uo.value = fields[3].length() == 0 ? null : fields[3];
					uo.secondValue = fields[1];
					jars.put(fields[1], uo);
				} else if (fields.length == 3 && INDEX_CLASS.equals(fields[0])) {
					classes.put(fields[1], fields[2]);
				}
			}
		} finally {
			// The reader is closed even when reading throws.
			in.close();
		}
	}
}
