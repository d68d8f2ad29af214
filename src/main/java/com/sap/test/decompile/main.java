/*
 * Entry point that passes its arguments unchanged to the service class's main method and lets any
 * exception propagate.
 */
package com.sap.test.decompile;

import com.sap.ims.debug.gui.decompile.DecompileService;

public class main {

	public static void main(String[] args) throws Exception {
		DecompileService.main(args);
	}
}
