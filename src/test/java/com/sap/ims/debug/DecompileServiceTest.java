package com.sap.ims.debug;

import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.statistics.StatManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JDialog;

import org.junit.Test;

/**
 * The decompile service as its own program, the debugger pointed at it by its settings and
 * started in web start child mode.
 */
public class DecompileServiceTest {
	/**
	 * Starts somewhere in 21000 to 25999 and steps by 7 until the port and the ports 1000 and 2000
	 * above it can all be bound. With millis % 5000 = 1234 it first tries 22234, 23234 and 24234,
	 * then 22241. The loop has no upper bound.
	 */
	static int freeBase() throws Exception {
		for (int port = 21000 + (int) (System.currentTimeMillis() % 5000);; port += 7) {
			try {
				new ServerSocket(port).close();
				new ServerSocket(port + 1000).close();
				new ServerSocket(port + 2000).close();
				return port;
			} catch (java.io.IOException e) {
			}
		}
	}

	/**
	 * Writes MESSAGE_USAGE, the value 1 and the object through Java serialization, then closes the
	 * stream and the socket.
	 */
	static void sendStatistics(int port, Object value) throws Exception {
		java.net.Socket socket = new java.net.Socket("127.0.0.1", port);
		java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(socket.getOutputStream());
		out.writeInt(StatManager.MESSAGE_USAGE);
		out.writeInt(1);
		out.writeObject(value);
		out.close();
		socket.close();
	}

	@Test
	public void decompileStatisticsAndSurveyThroughTheService() throws Exception {
		int port = freeBase();
		File dir = new File("service").getAbsoluteFile();
		dir.mkdirs();
		ProcessBuilder pb = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
				new File(System.getProperty("basedir"), "target/classes").getPath(), "com.sap.test.decompile.main", "port=" + port });
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "service.out"));
		final Process service = pb.start();
		try {
			new File("jad.exe").delete();
			new File("config").mkdirs();
			new File("config/config.properties").delete();
			Files.write(new File("config/config.properties").toPath(),
					("DECOMPILE_SERVICE_HOST=127.0.0.1\nDECOMPILE_SERVICE_PORT=" + port + "\n").getBytes());
			// The pause gives the child JVM time to open its ports before the debugger starts and
			// reads the settings.
			Thread.sleep(1500);
			LightDebugger.main(new String[] { "mode=script", "WEBSTART_MODE_DEBUG=5005" });
			final LightDebugger main = LightDebugger.singleton;
			// usage.csv lies under the service's working folder, so its path is built from dir;
			// the wait ends once it names the product.
			final File usage = new File(dir, "LightDebuggerServices/webstart/decompile_output/usage.csv");
			TestSupport.waitFor("usage line", new TestSupport.Condition() {
				public boolean holds() throws Exception {
					return usage.exists() && TestSupport.readFile(usage).indexOf("SAP Light Debugger 1.0") != -1;
				}
			});

			// the statistics port reads strings alone: a message holding a list is refused whole
			sendStatistics(port + 1000, new java.util.ArrayList(java.util.Arrays.asList(new String[] { "a listed value" })));
			Thread.sleep(1000);
			sendStatistics(port + 1000, "a plain value");
			TestSupport.waitFor("the plain message", new TestSupport.Condition() {
				public boolean holds() throws Exception {
					return TestSupport.readFile(usage).indexOf("a plain value") != -1;
				}
			});
			assertTrue(TestSupport.readFile(usage).indexOf("a listed value") == -1);

			TestSupport.connect(main, TestSupport.startDebuggee(null));
			main.refreshSourceTab(TestSupport.SAMPLE, 0, false);
			final TabContent tab = main.getSelectedTabContent();
			DecompileTest.decompileButton(main);
			TestSupport.waitFor("source from the service", new TestSupport.Condition() {
				public boolean holds() throws Exception {
					return DecompileTest.line(tab, 11).indexOf("int local = n * 2;") != -1;
				}
			});

			// The survey dialog is titled with the product name, and OK must make a survey .txt
			// file appear in the folder that holds usage.csv.
			Thread t = TestSupport.action(main, "Send your feeback to us");
			JDialog survey = TestSupport.waitDialog("SAP Light Debugger 1.0");
			TestSupport.click(survey, "OK");
			t.join(10000);
			final File out = usage.getParentFile();
			TestSupport.waitFor("survey file", new TestSupport.Condition() {
				public boolean holds() {
					String[] names = out.list();
					for (int i = 0; i < names.length; i++) {
						if (names[i].startsWith("survey") && names[i].endsWith(".txt")) return true;
					}
					return false;
				}
			});
		} finally {
			service.destroy();
		}
	}
}
