package com.sap.ims.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sap.ims.debug.gui.decompile.DecompileProxy;
import com.sap.ims.debug.gui.perforce.PerforceCache;
import com.sap.ims.debug.gui.perforce.PerforceConfig;
import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.gui.service.ConnectToService;

import java.io.File;
import org.junit.Test;

/**
 * Perforce lookups through the decompile service's Perforce listener, the P4Connector stand-in on
 * the service's class path only.
 */
public class PerforceServiceTest {
	@Test
	public void connectToServicePerforceGetsTheRevisionThroughTheService() throws Exception {
		File depots = TestSupport.p4Depots();
		int port = DecompileServiceTest.freeBase();
		String base = System.getProperty("basedir");
		// The service's class path adds target/stubs-classes to the compiled classes; its output
		// goes to p4service.out in its own folder rather than to this test's console.
		ProcessBuilder pb = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-DP4_DEPOTS=" + depots.getPath(),
				"-cp", base + "/target/classes" + File.pathSeparator + base + "/target/stubs-classes", "com.sap.test.decompile.main",
				"port=" + port });
		File dir = new File("service").getAbsoluteFile();
		dir.mkdirs();
		pb.directory(dir);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "p4service.out"));
		Process service = pb.start();
		try {
			// A fixed pause gives the service time to open its port; nothing checks that it is
			// listening.
			Thread.sleep(1500);
			// These static fields stay set for any later test in the same JVM, since nothing here
			// resets them.
			PerforceInterface.proxyClassName = "not.on.this.class.path";
			DecompileProxy.DECOMPILE_SERVICE_HOST = "127.0.0.1";
			DecompileProxy.DECOMPILE_SERVICE_PORT = port;
			// A one-element array lets the anonymous thread hand back its result; an exception's
			// text lands in the same slot, so a failure shows in the assertion message.
			final String[] source = new String[1];
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						source[0] = ConnectToService.perforce("demo.lib.Helper\nPerforce-Server: p4test:1666\nChangelist: 1\n", "me", "secret");
					} catch (Exception e) {
						source[0] = e.toString();
					}
				}
			});
			t.start();
			// If the call takes over 30 seconds, join returns anyway and source[0] is still null,
			// so the assertion fails.
			t.join(30000);
			assertEquals(TestSupport.OLD_HELPER_SOURCE, source[0]);
		} finally {
			// destroy sits in finally so the service process ends even when the assertion fails.
			service.destroy();
		}
	}

	@Test
	public void theCacheAnswersASubpackageWithItsOwnDepot() throws Exception {
		PerforceConfig cart = new PerforceConfig();
		PerforceConfig shop = new PerforceConfig();
		PerforceCache.addLocation("com.acme.shop.cart.Cart", cart, "//depot/cart/src/com/acme/shop/cart/Cart.java");
		PerforceCache.addLocation("com.acme.shop.Shop", shop, "//depot/shop/src/com/acme/shop/Shop.java");
		// Item lies in com.acme.shop.cart like Cart, so the cart config must answer even though
		// the shorter package com.acme.shop also matches.
		assertSame(cart, PerforceCache.getLocation("com.acme.shop.cart.Item").value);
		assertSame(shop, PerforceCache.getLocation("com.acme.shop.Order").value);
	}
}
