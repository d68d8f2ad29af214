package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;

import com.sap.ims.debug.gui.LightDebugger;

import org.junit.Test;

/**
 * The suspended-thread limit: a second thread reaching a breakpoint while the limit is full is
 * logged and goes on.
 */
public class ThreadLimitTest {
	@Test
	public void threadsOverTheLimitGoOn() throws Exception {
		final LightDebugger main = TestSupport.startDebugger();
		TestSupport.connect(main, TestSupport.startDebuggee(null, new String[] { "twin" }));
		main.createLineBreakpoint(TestSupport.SAMPLE, 13);
		main.refreshBreakPoints();
		TestSupport.waitFor("the other thread let go", new TestSupport.Condition() {
			public boolean holds() throws Exception {
				return TestSupport.readFile(LightDebugger.logFile).indexOf("Max suspended thread count reached : 1 will not stop this one") != -1;
			}
		});
		assertEquals(1, LightDebugger.currentSuspendedThreads.size());
	}
}
