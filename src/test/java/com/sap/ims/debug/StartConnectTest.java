/*
 * Starts the shared sample debuggee and the debugger, then checks that the main frame shows,
 * connecting through the Connect dialog fills the thread tree with the worker thread, and the
 * class loader refresh lists the application class loader.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.MainFrame;
import org.junit.Test;

public class StartConnectTest {
	@Test
	public void startsAndConnectsToTheSample() throws Exception {
		int port = TestSupport.startDebuggee(null);
		final LightDebugger main = TestSupport.startDebugger();
		assertTrue(MainFrame.frame.isShowing());
		assertEquals(0, main.rootFrame.tabbedSourcePane.getTabCount());

		TestSupport.connect(main, port);
		assertTrue(main.connected);
		String threads = TestSupport.treeText(main.rootFrame.threadTree);
		assertTrue(threads, threads.indexOf("worker") != -1);

		// The action thread ends only once the refresh has returned on the event thread, so
		// joining it comes before reading the loader tree.
		TestSupport.action(main, "RefreshClassLoaders").join(30000);
		String loaders = TestSupport.treeText(main.rootFrame.classloadersTree);
		assertTrue(loaders, loaders.indexOf("AppClassLoader") != -1);
	}
}
