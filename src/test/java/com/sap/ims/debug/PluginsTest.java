/*
 * Starts each plugin that works without a debuggee and drives its window. start builds a fresh
 * debugger, keeps it in the static main and waits until the plugin reports started; frame polls
 * for a showing JFrame other than the main frame, optionally by title; close sends a
 * window-closing event on the event thread. The tests cover the date converter, the archive tree
 * and its entry viewer, the HTTP watch in two start-stop runs against a local HttpServer, and the
 * text viewer's follow, reload and binary round trip.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.plugins.jarbrowser.TextViewerFrame;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The plugins that need no debuggee, each started from the Plugins menu's command.
 */
public class PluginsTest {
	/**
	 * Holds the debugger from the last call to start; the HTTP test sends its stop command through
	 * it.
	 */
	static LightDebugger main;

	static PluginInterface start(String name) throws Exception {
		main = TestSupport.startDebugger();
		// plugins is keyed by the plugin's display name; a name missing from it gives null, and
		// the wait below then throws.
		final PluginInterface plugin = (PluginInterface) main.rootFrame.plugins.get(name);
		TestSupport.action(main, MainFrame.getActionCommand(MainFrame.PLUGIN_START, name));
		TestSupport.waitFor(name + " started", new TestSupport.Condition() {
			public boolean holds() {
				return plugin.isStarted();
			}
		});
		return plugin;
	}

	static JFrame frame(final String title) throws Exception {
		final JFrame[] found = new JFrame[1];
		TestSupport.waitFor(title, new TestSupport.Condition() {
			public boolean holds() {
				Frame[] frames = Frame.getFrames();
				for (int i = 0; i < frames.length; i++) {
					// With several matches the last in getFrames order is kept; MainFrame.frame is
					// excluded so the debugger's own window never counts, and a null title accepts
					// any title.
					if (frames[i].isShowing() && frames[i] instanceof JFrame && frames[i] != MainFrame.frame
							&& (title == null || title.equals(frames[i].getTitle()))) {
						found[0] = (JFrame) frames[i];
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	static void close(final JFrame f) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Dispatching WINDOW_CLOSING runs the frame's close handling as a click on its
				// close box would.
				f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	@Test
	public void datePluginTurnsATimestampIntoADate() throws Exception {
		PluginInterface plugin = start("Date plugin");
		JFrame f = frame(null);
		List fields = TestSupport.find(f.getContentPane(), JTextField.class, new java.util.ArrayList());
		final JTextField input = (JTextField) fields.get(0);
		JTextField output = (JTextField) fields.get(1);
		// 1000000000000 milliseconds after the epoch; the expected text comes from Date.toString,
		// so it follows the default time zone.
		TestSupport.setText(input, "1000000000000");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The field reacts to a released key, so a KEY_RELEASED event is dispatched on the
				// event thread after the text is set.
				input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
			}
		});
		assertEquals(new Date(1000000000000L).toString(), output.getText());
		// a letter in a timestamp of full length shows no date
		TestSupport.setText(input, "100000000000x");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_X, 'x'));
			}
		});
		assertEquals("", output.getText());
		// closing its window stops the plugin
		close(f);
		assertFalse(plugin.isStarted());
	}

	@Test
	public void jarPluginShowsTheArchiveAsATree() throws Exception {
		File jar = TestSupport.libJar();
		start("Zip/Jar plugin");
		JFrame f = frame(null);
		// Open brings up a file chooser, which chooseFile answers with the library jar.
		TestSupport.click(f, "Open");
		TestSupport.chooseFile(jar);
		final JTree tree = (JTree) TestSupport.find(f.getContentPane(), JTree.class, new java.util.ArrayList()).get(0);
		TestSupport.waitFor("archive tree", new TestSupport.Condition() {
			public boolean holds() {
				String text = TestSupport.treeText(tree);
				// Both a class file and the manifest must be listed before any entry is opened.
				return text.indexOf("Helper.class") != -1 && text.indexOf("MANIFEST.MF") != -1;
			}
		});

		// a double click on an entry shows its text, also one with spaces in its names
		openEntry(tree, "MANIFEST.MF", "Changelist: 2");
		openEntry(tree, "read me.txt", "notes of the library");
		close(f);
	}

	/**
	 * Double-clicks the entry shown as the name and waits for the window with its text.
	 */
	static void openEntry(final JTree tree, final String name, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// getRowCount is read again on each pass, so rows that appear under a node just
				// expanded are visited too; the last row with the name stays selected.
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
					if (name.equals(tree.getPathForRow(i).getLastPathComponent().toString())) tree.setSelectionRow(i);
				}
			}
		});
		// The double click opens the selected entry.
		SourceTabsTest.click(tree, 2);
		TestSupport.waitFor("entry text", new TestSupport.Condition() {
			public boolean holds() {
				Frame[] frames = Frame.getFrames();
				for (int i = 0; i < frames.length; i++) {
					if (frames[i].isShowing() && frames[i] instanceof TextViewerFrame
							&& ((TextViewerFrame) frames[i]).textArea.getText().indexOf(text) != -1) {
						// The viewer is disposed once matched so a later wait can't match this old
						// window.
						frames[i].dispose();
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void httpWatchShowsBothDirectionsAndStartsAgainAfterStop() throws Exception {
		// Port 0 lets the system pick a free port for the target server; the handler answers every
		// request to /hello with the 10-byte body hello back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = "hello back".getBytes();
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			// Two runs check that the plugin starts again after Stop and listens on a new port.
			for (int run = 0; run < 2; run++) {
				PluginInterface plugin = start("HTTP Watch");
				JFrame f = frame(null);
				List fields = TestSupport.find(f.getContentPane(), JTextField.class, new java.util.ArrayList());
				// Binding and closing a socket yields a free local port for the plugin to listen
				// on.
				ServerSocket s = new ServerSocket(0);
				int local = s.getLocalPort();
				s.close();
				// Fields by position: the listening port, the target host, the target port.
				TestSupport.setText((JTextField) fields.get(0), "" + local);
				TestSupport.setText((JTextField) fields.get(1), "127.0.0.1");
				TestSupport.setText((JTextField) fields.get(2), "" + server.getAddress().getPort());
				TestSupport.click(f, "Start");
				// A fixed pause gives the listener time to open its port before the request.
				Thread.sleep(500);
				// The request goes to the plugin's port and must come back with the server's body
				// unchanged.
				String body = TestSupport.read(new URL("http://127.0.0.1:" + local + "/hello").openStream());
				assertEquals("hello back", body);
				final List areas = TestSupport.find(f.getContentPane(), JTextArea.class, new java.util.ArrayList());
				TestSupport.waitFor("both directions", new TestSupport.Condition() {
					public boolean holds() {
						// The two text areas together must show the request line and the response
						// body.
						String all = ((JTextArea) areas.get(0)).getText() + ((JTextArea) areas.get(1)).getText();
						return all.indexOf("GET /hello") != -1 && all.indexOf("hello back") != -1;
					}
				});
				// a connection still open is closed by Stop
				java.net.Socket open = new java.net.Socket("127.0.0.1", local);
				Thread.sleep(500);
				Thread listener = null;
				// The listener thread is found by its name, which carries the port it listens on.
				for (java.util.Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
					Thread t = (Thread) it.next();
					if (t.getName().equals("Listener on port " + local)) listener = t;
				}
				// Stop is sent straight to the frame's actionPerformed, so it runs on this thread
				// and is done before the next assertion.
				main.rootFrame.actionPerformed(new java.awt.event.ActionEvent(main, 0, MainFrame.getActionCommand(MainFrame.PLUGIN_STOP, "HTTP Watch")));
				assertFalse(plugin.isStarted());
				listener.join(5000);
				assertFalse(listener.isAlive());
				open.setSoTimeout(5000);
				// read returning -1 means the still-open connection was closed; the five-second
				// timeout turns a missed close into an exception instead of a hang.
				assertEquals(-1, open.getInputStream().read());
				open.close();
			}
		} finally {
			// The target server stops with no delay in finally, even when a run fails.
			server.stop(0);
		}
	}

	@Test
	public void textViewerFollowsTheFileAndRoundTripsABinary() throws Exception {
		start("Text Viewer");
		final JFrame f = frame("View file");
		File text = new File("viewed.log").getAbsoluteFile();
		java.nio.file.Files.write(text.toPath(), "first line\n".getBytes());
		// The frame is itself the ActionListener; Open runs on the returned thread until the
		// chooser is answered.
		Thread t = TestSupport.action((java.awt.event.ActionListener) f, "Open");
		TestSupport.chooseFile(text);
		t.join(10000);
		// Appending after the file is open checks that the shown text follows the growing file.
		java.nio.file.Files.write(text.toPath(), "second line\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		TestSupport.waitFor("the growth of the file", new TestSupport.Condition() {
			public boolean holds() {
				List areas = TestSupport.find(f.getContentPane(), JTextArea.class, new java.util.ArrayList());
				return areas.size() > 0 && ((JTextArea) areas.get(0)).getText().indexOf("second line") != -1;
			}
		});
		// a deleted file is not made again, and Reload keeps the text shown
		text.delete();
		// The pause gives the viewer time to react to the deletion; the file must still be absent
		// afterwards.
		Thread.sleep(2500);
		assertFalse(text.exists());
		TestSupport.action((java.awt.event.ActionListener) f, "Reload").join(10000);
		JTextArea area = (JTextArea) TestSupport.find(f.getContentPane(), JTextArea.class, new java.util.ArrayList()).get(0);
		assertTrue(area.getText(), area.getText().indexOf("second line") != -1);

		// Open Binary puts the file on the clipboard as text, Save Binary writes it back
		File binary = new File("viewed.bin").getAbsoluteFile();
		// The bytes include 0 and 200, which is negative as a signed byte, so the round trip
		// covers values outside plain ASCII.
		byte[] bytes = new byte[] { 0, 1, 2, (byte) 200, 'x' };
		java.nio.file.Files.write(binary.toPath(), bytes);
		t = TestSupport.action((java.awt.event.ActionListener) f, "Open Binary");
		TestSupport.chooseFile(binary);
		t.join(10000);
		TestSupport.waitFor("bytecode text on the clipboard", new TestSupport.Condition() {
			public boolean holds() {
				String clip = com.sap.ims.debug.plugins.viewer.ViewerFrame.getClipboard();
				// Requiring a text that does not begin with first rules out the earlier text
				// file's content.
				return clip != null && clip.length() > 0 && !clip.startsWith("first");
			}
		});
		// The file is deleted so Save Binary must write it anew, and every byte must match the
		// original.
		binary.delete();
		TestSupport.action((java.awt.event.ActionListener) f, "Save Binary").join(10000);
		assertTrue(java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(binary.toPath())));
		close(f);
	}
}
