package com.sap.ims.debug;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.UserObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.tools.ToolProvider;

/**
 * Starts the sample debuggee and the debugger as a user does, and answers the debugger's modal
 * dialogs from the test thread.
 */
public class TestSupport {
	public static final String SAMPLE = "demo.Sample";

	static Process debuggee;

	public static int port;

	public static final StringBuffer debuggeeOut = new StringBuffer();

	/**
	 * Compiles src/test/resources/demo/Sample.java with -g and starts it with a JDWP port; extra
	 * class path entries go before the sample's classes.
	 */
	public static int startDebuggee(String extraClassPath) throws Exception {
		return startDebuggee(extraClassPath, new String[0]);
	}

	/**
	 * The same with the sample's arguments (a name starts a second thread on the worker's loop).
	 */
	public static synchronized int startDebuggee(String extraClassPath, String[] args) throws Exception {
		if (debuggee != null) return port;
		File classes = new File("debuggee-classes").getAbsoluteFile();
		classes.mkdirs();
		File source = new File(TestSupport.class.getResource("/demo/Sample.java").toURI());
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", classes.getPath(), source.getPath()) != 0) {
			throw new IllegalStateException("could not compile the sample");
		}
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		String cp = extraClassPath == null ? classes.getPath() : extraClassPath + File.pathSeparator + classes.getPath();
		List command = new ArrayList(java.util.Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + port, "-cp", cp, SAMPLE }));
		command.addAll(java.util.Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		debuggee = pb.start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(debuggee.getInputStream()));
		String first = in.readLine();
		if (first == null || first.indexOf("Listening") == -1) throw new IllegalStateException("debuggee: " + first);
		new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						synchronized (debuggeeOut) {
							debuggeeOut.append(line).append('\n');
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				debuggee.destroy();
			}
		});
		return port;
	}

	/**
	 * A jar with demo.lib.Helper whose manifest names a Perforce server and a changelist, and a
	 * text in a folder whose name has a space.
	 */
	public static File libJar() throws Exception {
		File dir = new File("lib-src").getAbsoluteFile();
		new File(dir, "demo/lib").mkdirs();
		File src = new File(dir, "demo/lib/Helper.java");
		Files.write(src.toPath(), HELPER_SOURCE.getBytes());
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir.getPath(), src.getPath());
		java.util.jar.Manifest mf = new java.util.jar.Manifest();
		mf.getMainAttributes().putValue("Manifest-Version", "1.0");
		mf.getMainAttributes().putValue("Perforce-Server", "p4test:1666");
		mf.getMainAttributes().putValue("Changelist", "2");
		File jar = new File("lib.jar").getAbsoluteFile();
		java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar), mf);
		out.putNextEntry(new java.util.jar.JarEntry("demo/lib/Helper.class"));
		out.write(Files.readAllBytes(new File(dir, "demo/lib/Helper.class").toPath()));
		out.putNextEntry(new java.util.jar.JarEntry("doc files/read me.txt"));
		out.write("notes of the library".getBytes());
		out.close();
		return jar;
	}

	/**
	 * The folder the Perforce stand-in serves: demo.lib.Helper in changelist 1 (an older text) and
	 * 2 (the text of the jar).
	 */
	public static File p4Depots() throws Exception {
		File root = new File("p4depots").getAbsoluteFile();
		File dir = new File(root, "p4test:1666/depot/proj/src/demo/lib");
		dir.mkdirs();
		Files.write(new File(dir, "Helper.java#1").toPath(), OLD_HELPER_SOURCE.getBytes());
		Files.write(new File(dir, "Helper.java#2").toPath(), HELPER_SOURCE.getBytes());
		return root;
	}

	public static final String OLD_HELPER_SOURCE = "package demo.lib;\n\npublic class Helper {\n    public static int twice(int n) {\n        // first revision\n\n        return n + n;\n    }\n}\n";

	public static final String HELPER_SOURCE = "package demo.lib;\n\npublic class Helper {\n    public static int twice(int n) {\n        return n * 2;\n    }\n}\n";

	/**
	 * The debugger's own start, in script mode (no connect dialog at start).
	 */
	public static synchronized LightDebugger startDebugger() throws Exception {
		if (LightDebugger.singleton == null) {
			// each test class starts from no saved settings, sources or decompiler
			new File("config/config.properties").delete();
			new File("jad.exe").delete();
			deleteAll(new File("src"));
			LightDebugger.main(new String[] { "mode=script" });
		}
		return LightDebugger.singleton;
	}

	static void deleteAll(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		f.delete();
	}

	/**
	 * Connects through the Connect dialog, as a user does.
	 */
	public static void connect(LightDebugger main, int port) throws Exception {
		if (main.connected && main.connection.port.equals("" + port)) return;
		if (main.connected) main.disconnect(false);
		Thread t = action(main, "connect");
		JDialog d = waitDialog("Connect to :");
		List fields = texts(d);
		setText((JTextComponent) fields.get(0), "localhost");
		setText((JTextComponent) fields.get(1), "" + port);
		click(d, "Yes");
		t.join(30000);
	}

	/**
	 * Starts the sample and the debugger, connects, and stops the worker at the line.
	 */
	public static LightDebugger connectAndBreak(int line) throws Exception {
		int port = startDebuggee(null);
		final LightDebugger main = startDebugger();
		connect(main, port);
		main.createLineBreakpoint(SAMPLE, line);
		main.refreshBreakPoints();
		waitFor("breakpoint hit", new Condition() {
			public boolean holds() {
				return main.atBreakpoint && LightDebugger.currentBreakThread != null
						&& treeText(main.rootFrame.variableTree).indexOf("this") != -1
						&& main.rootFrame.tabbedSourcePane.getSelectedIndex() != -1;
			}
		});
		return main;
	}

	/**
	 * Imports the component index file through the menu, and waits for the text in the source
	 * tree.
	 */
	public static void importIndex(final LightDebugger main, File index, final String shown) throws Exception {
		Thread t = action(main, "menuImportComponentInfo");
		chooseFile(index);
		t.join(30000);
		waitFor("imported " + shown, new Condition() {
			public boolean holds() {
				return treeText(main.rootFrame.sourceTree).indexOf(shown) != -1;
			}
		});
	}

	/**
	 * Runs the action command on the event thread, as a click does; the returned thread waits for
	 * it to end, since a modal dialog may hold it.
	 */
	public static Thread action(final java.awt.event.ActionListener l, final String command) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							l.actionPerformed(new ActionEvent(l, 0, command));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "action " + command);
		t.start();
		return t;
	}

	public static JDialog waitDialog(String title) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				if (windows[i] instanceof JDialog && windows[i].isShowing()
						&& (title == null || title.equals(((JDialog) windows[i]).getTitle()))) {
					return (JDialog) windows[i];
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no dialog " + title);
	}

	/**
	 * Answers the file chooser dialog that opens next with the file.
	 */
	public static void chooseFile(final File file) throws Exception {
		JDialog d = waitDialog(null);
		final javax.swing.JFileChooser fc = (javax.swing.JFileChooser) find(d, javax.swing.JFileChooser.class, new ArrayList()).get(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fc.setSelectedFile(file);
				fc.approveSelection();
			}
		});
	}

	public static List texts(Container c) {
		return find(c, JTextComponent.class, new ArrayList());
	}

	public static List find(Container c, Class type, List result) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) result.add(children[i]);
			if (children[i] instanceof Container) find((Container) children[i], type, result);
		}
		return result;
	}

	public static void setText(final JTextComponent field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	public static void click(Container c, String text) throws Exception {
		List buttons = find(c, AbstractButton.class, new ArrayList());
		for (int i = 0; i < buttons.size(); i++) {
			final AbstractButton b = (AbstractButton) buttons.get(i);
			if (text.equals(b.getText())) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
				return;
			}
		}
		throw new IllegalStateException("no button " + text);
	}

	/**
	 * Clicks the button of the dialog and waits until the dialog is closed.
	 */
	public static void answer(final JDialog d, String text) throws Exception {
		click(d, text);
		waitFor("closing " + d.getTitle(), new Condition() {
			public boolean holds() {
				return !d.isShowing();
			}
		});
	}

	/**
	 * A right-click as X11 sends it, the popup trigger with the press, then a click on the item
	 * of the menu that opened.
	 */
	public static void rightClick(final javax.swing.JComponent c, final java.awt.Rectangle at, String item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, at.x + 5, at.y + 5, 1, true, MouseEvent.BUTTON3));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, at.x + 5, at.y + 5, 1, false, MouseEvent.BUTTON3));
			}
		});
		List items = new ArrayList();
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i].isShowing()) find(windows[i], JMenuItem.class, items);
		}
		for (int i = 0; i < items.size(); i++) {
			final JMenuItem menuItem = (JMenuItem) items.get(i);
			if (menuItem.isShowing() && item.equals(menuItem.getText())) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						menuItem.doClick();
					}
				});
				return;
			}
		}
		throw new IllegalStateException("no menu item " + item);
	}

	/**
	 * Waits until the event thread has handled what was queued before.
	 */
	public static void eventsDone() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Every dialog whose title ends with the text has been disposed, not only hidden.
	 */
	public static void assertDisposed(String titleEnd) throws Exception {
		// what the event thread does on closing comes first
		eventsDone();
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i] instanceof JDialog && ((JDialog) windows[i]).getTitle().endsWith(titleEnd) && windows[i].isDisplayable()) {
				throw new AssertionError(titleEnd + " is not disposed");
			}
		}
	}

	public static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes());
	}

	public static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (c.holds()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Waits for the combo to list the name, and selects it.
	 */
	public static void select(final JComboBox combo, final String name) throws Exception {
		TestSupport.waitFor(name + " listed", new TestSupport.Condition() {
			public boolean holds() {
				for (int i = 0; i < combo.getItemCount(); i++) {
					if (combo.getItemAt(i) instanceof UserObject && name.equals(((UserObject) combo.getItemAt(i)).name)) return true;
				}
				return false;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < combo.getItemCount(); i++) {
					if (combo.getItemAt(i) instanceof UserObject && name.equals(((UserObject) combo.getItemAt(i)).name)) combo.setSelectedIndex(i);
				}
			}
		});
	}

	/**
	 * Every node of the tree, one a line.
	 */
	public static String treeText(javax.swing.JTree tree) {
		StringBuffer buf = new StringBuffer();
		java.util.Enumeration e = ((javax.swing.tree.DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		while (e.hasMoreElements()) {
			buf.append(e.nextElement()).append('\n');
		}
		return buf.toString();
	}

	public static String readFile(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
