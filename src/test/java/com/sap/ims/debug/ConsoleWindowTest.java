/*
 * Makes every read from System.in fail, then checks that the debugger opens a window titled
 * Console whose text field takes commands instead. help typed there must echo as >help and print
 * the main menu into the window's text area.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

public class ConsoleWindowTest {
	@Test
	public void withoutAConsoleTheCommandsAreTypedInTheConsoleWindow() throws Exception {
		// The IOException on the first read is what sends the debugger to the console window.
		System.setIn(new InputStream() {
			public int read() throws IOException {
				throw new IOException("no console");
			}
		});
		TestSupport.startDebugger();
		final Frame[] console = new Frame[1];
		TestSupport.waitFor("console window", new TestSupport.Condition() {
			public boolean holds() {
				Frame[] frames = Frame.getFrames();
				for (int i = 0; i < frames.length; i++) {
					// Only a displayable frame counts, so a disposed Console frame does not match.
					if ("Console".equals(frames[i].getTitle()) && frames[i].isDisplayable()) console[0] = frames[i];
				}
				return console[0] != null;
			}
		});
		final JTextField input = (JTextField) TestSupport.find(console[0], JTextField.class, new java.util.ArrayList()).get(0);
		final JTextArea output = (JTextArea) TestSupport.find(console[0], JTextArea.class, new java.util.ArrayList()).get(0);
		// The text is set and the action is fired on the event thread, as pressing Enter in the
		// field would do.
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				input.setText("help");
				input.postActionEvent();
			}
		});
		TestSupport.waitFor("help in the console window", new TestSupport.Condition() {
			public boolean holds() {
				return output.getText().indexOf("Main Connect") != -1;
			}
		});
		assertTrue(output.getText().indexOf(">help") != -1);
	}
}
