/*
 * Starts the debugger headless, with System.in fed from a pipe and System.out captured in a byte
 * buffer, then types numbered menu commands and checks the printed replies. Every command goes
 * through type, which marks how much output already exists, writes the command line, polls until
 * the new output holds the expected text and returns that new output. The commands run in order
 * against one debuggee, from connect through breakpoints, evaluation, the additional, class and
 * plugin menus, to disconnect.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The typed commands of a headless start, one menu after the other.
 */
public class ConsoleTest {
	static PrintStream keyboard;
	/**
	 * screen is both the capture buffer and the lock that the writer and type share.
	 */
	static final ByteArrayOutputStream screen = new ByteArrayOutputStream();

	/**
	 * from is read under the lock before the line is sent, so only output that follows this
	 * command can end the wait.
	 */
	static String type(String line, final String expected) throws Exception {
		final int from;
		synchronized (screen) {
			from = screen.size();
		}
		keyboard.println(line);
		TestSupport.waitFor(expected + " after " + line, new TestSupport.Condition() {
			public boolean holds() {
				synchronized (screen) {
					return screen.toString().substring(from).indexOf(expected) != -1;
				}
			}
		});
		synchronized (screen) {
			return screen.toString().substring(from);
		}
	}

	@Test
	public void everyMenuFromAHeadlessStart() throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = TestSupport.startDebuggee(null);
		PipedInputStream stdin = new PipedInputStream();
		keyboard = new PrintStream(new PipedOutputStream(stdin), true);
		System.setIn(stdin);
		// The override holds the screen lock around each block write, so type never reads the
		// buffer while a write is only half done.
		System.setOut(new PrintStream(screen, true) {
			public void write(byte[] b, int off, int len) {
				synchronized (screen) {
					super.write(b, off, len);
				}
			}
		});
		LightDebugger.main(new String[0]);
		LightDebugger main = LightDebugger.singleton;
		assertTrue(LightDebugger.consoleMode);

		// connect
		type("10 localhost " + port, "connected to");
		// breakpoint
		type("21 demo.Sample 11", "breakpoint hit");
		type("21 demo.Sample 13", ">");
		assertTrue(type("24", ">").indexOf("demo.Sample") != -1);
		// debug
		type("9 name.length()+n*0", "result : 6");
		type("6 1.1", "demo.Sample.work (Sample.java:11)");
		type("7 1", "\"static\"=(demo.Sample)");
		// Info of the stopped class, with no warning after its details
		int at = screen.size();
		type("45", "Class Fingerprint");
		type("24", "demo.Sample.work():13");
		String info = screen.toString().substring(at);
		assertTrue(info, info.indexOf("class name      : demo.Sample") != -1 && info.indexOf("not loaded") == -1);
		type("4", "breakpoint hit");
		// remove by id: the first goes, the second stays
		type("22 1", "breakpoints remaining");
		String list = type("24", ">");
		assertTrue(list, list.indexOf("demo.Sample.work():13") != -1 && list.indexOf(":11") == -1);
		// A menu entry may be typed by its words instead of its number.
		type("Breakpoints Remove All", ">");
		assertEquals(0, LightDebugger.breakpoints.size());
		// Additional resume: the prompt shows the VM running
		type("36", "vm:\"running\"");
		// additional
		type("31", "VM");
		type("33", "All rights reserved.");
		type("34", "Protection");
		type("35", "debug VM");
		type("41", "no failed classes in VM");
		// class
		type("43 demo.Samp", "demo.Sample");
		type("42 demo.Sample", "demo.Sample");
		// plugin
		type("51", "start exception tracing");
		type("52", "stop exception tracing");
		// connect menu: disconnect
		type("11", "disconnected");
		assertTrue(!main.connected);
	}
}
