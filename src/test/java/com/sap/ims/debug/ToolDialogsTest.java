/*
 * Drives menu commands of the debugger as a user would and checks what each dialog shows or
 * changes. Every command runs on its own thread through TestSupport.action, while the test thread
 * waits for the modal dialog by title, reads or fills its fields and answers it, then joins that
 * thread. One test connects to a port with no listener and walks the error and retry dialogs. The
 * other needs a live connection; it edits the options, reads the text dialogs, sets the frame
 * title, turns on protocol tracing and ends by disconnecting, which writes the saved
 * configuration.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import com.sap.ims.debug.gui.decompile.DecompileProxy;

import java.net.ServerSocket;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The tool dialogs of the menus.
 */
public class ToolDialogsTest {
	/**
	 * Set by each test before the dialog helper is called, since that helper runs commands against
	 * it.
	 */
	static LightDebugger main;

	/**
	 * Runs the command, and returns the text of the dialog it opens, closed with the button.
	 */
	static String dialog(String command, String title, String button) throws Exception {
		// A null title makes waitDialog take the first showing dialog of any title. The text of
		// every text component is joined, one per line, so callers can search it with indexOf.
		// With a null button the dialog is disposed directly; otherwise the named button is
		// clicked and closing is awaited before the command thread is joined.
		Thread t = TestSupport.action(main, command);
		JDialog d = TestSupport.waitDialog(title);
		StringBuffer text = new StringBuffer();
		List texts = TestSupport.texts(d);
		for (int i = 0; i < texts.size(); i++) {
			text.append(((JTextComponent) texts.get(i)).getText()).append('\n');
		}
		if (button == null) {
			d.dispose();
		} else {
			TestSupport.answer(d, button);
		}
		t.join(10000);
		return text.toString();
	}

	@Test
	public void aClosedPortGivesAnErrorAndTheDialogAgain() throws Exception {
		main = TestSupport.startDebugger();
		// Binding port 0 and closing the socket yields a local port that nothing is listening on
		// anymore.
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		Thread t = TestSupport.action(main, "connect");
		JDialog d = TestSupport.waitDialog("Connect to :");
		// Only the second field, the port, is filled; the error dialog's title shows the host as
		// localhost.
		TestSupport.setText((JTextComponent) TestSupport.texts(d).get(1), "" + closed);
		TestSupport.answer(d, "Yes");
		// After the failure an error dialog names host and port, and answering No to the reopened
		// Connect dialog ends the command unconnected.
		TestSupport.answer(TestSupport.waitDialog("localhost:" + closed), "OK");
		TestSupport.answer(TestSupport.waitDialog("Connect to :"), "No");
		t.join(10000);
		assertFalse(main.connected);
	}

	@Test
	public void menusOfTheConnectedDebugger() throws Exception {
		main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(null));

		// options: a changed value is used
		Thread t = TestSupport.action(main, "Options");
		JDialog options = TestSupport.waitDialog("SAP Light Debugger 1.0 options");
		final JTable table = (JTable) TestSupport.find(options, JTable.class, new java.util.ArrayList()).get(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int row = 0; row < table.getRowCount(); row++) {
					// Table edits happen on the event thread; the row is found by its key in the
					// first column.
					if ("DECOMPILE_SERVICE_PORT".equals(table.getValueAt(row, 0))) table.setValueAt("9191", row, 1);
				}
			}
		});
		TestSupport.answer(options, "OK");
		t.join(10000);
		assertEquals(9191, DecompileProxy.DECOMPILE_SERVICE_PORT);

		assertTrue(dialog("Logs and Traces", "SAP Light Debugger 1.0", null).indexOf("connected to") != -1);
		assertTrue(dialog("VMDetails", null, null).indexOf("OpenJDK") != -1);
		assertTrue(dialog("DebugParameters", "Short Help Content", null).indexOf("jdwp") != -1);
		assertTrue(dialog("security", "Terms of use", null).indexOf("Security Standards and Data Protection") != -1);

		// about shows the logo
		t = TestSupport.action(main, "about");
		JDialog about = TestSupport.waitDialog("SAP Light Debugger 1.0");
		JLabel logo = (JLabel) TestSupport.find(about, JLabel.class, new java.util.ArrayList()).get(0);
		assertTrue(logo.getIcon().getIconWidth() > 0);
		about.dispose();
		t.join(10000);

		// frame title
		t = TestSupport.action(main, "Setframetitle");
		JDialog title = TestSupport.waitDialog("Set specific frame title according to the debugged target");
		TestSupport.setText((JTextComponent) TestSupport.texts(title).get(0), "my target");
		TestSupport.answer(title, "OK");
		t.join(10000);
		assertEquals("my target", MainFrame.frame.getTitle());

		// debuggee trace: every ticked flag is in force
		t = TestSupport.action(main, "Debuggee Trace");
		JDialog trace = TestSupport.waitDialog("Debug protocol tracing");
		List boxes = TestSupport.find(trace, JCheckBox.class, new java.util.ArrayList());
		for (int i = 0; i < boxes.size(); i++) {
			final JCheckBox box = (JCheckBox) boxes.get(i);
			if (box.getText().equals("send") || box.getText().equals("receive")) {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						box.setSelected(true);
					}
				});
			}
		}
		TestSupport.answer(trace, "OK");
		t.join(10000);
		// Asking the connected VM for its threads makes a request and reply cross the wire, so
		// both traced directions are logged.
		main.connection.vm.allThreads();
		String log = TestSupport.readFile(LightDebugger.logFile);
		assertTrue(log.indexOf("Sending") != -1 && log.indexOf("Receiving") != -1);

		// disconnect writes the connection and breakpoints for the next start
		main.createLineBreakpoint(TestSupport.SAMPLE, 13);
		main.disconnect(false);
		String config = TestSupport.readFile(new java.io.File("config/config.properties"));
		// A saved breakpoint is written as class name and line after an equals sign, as in
		// demo.Sample:13.
		assertTrue(config, config.indexOf("connect.port=" + TestSupport.port) != -1 && config.indexOf("=demo.Sample:13") != -1);
	}
}
