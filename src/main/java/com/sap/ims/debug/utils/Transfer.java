/*
 * Command-line tool that reads a file and writes its text-compressed form, or with -decompress the
 * bytes decoded from that text. The result goes to a sibling file named after the input plus
 * ".result", for example data.txt gives data.txt.result.
 */
package com.sap.ims.debug.utils;

import java.io.File;
import java.io.IOException;

public class Transfer {

	public static void main(String[] args) {
		String filePath = null;
		boolean compress = true;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// The flag is matched case-insensitively, and the last non-flag argument becomes the
			// input path.
			if (arg.equalsIgnoreCase("-decompress"))
				compress = false;
			else
				filePath = arg;
		}
		if (filePath == null) {
			System.out.println("Missing input file");
			return;
		}
		File in = new File(filePath);
		File out = new File(in.getParent(), in.getName() + ".result");
		try {
			System.out.println("Input : " + in.getCanonicalPath());
			System.out.println("Output : " + out.getCanonicalPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (compress) {
			byte[] content = Utility.readFile(in);
			String compresses = Utility.compressToText(content);
			Utility.saveFile(compresses, null, out);
		} else {
			byte[] content = Utility.readFile(in);
			// The file bytes are turned into a String with the platform default charset before the
			// text is decoded.
			byte[] decompressed = Utility.decompressFromText(new String(content));
			Utility.saveFile(decompressed, out);
		}
	}
}
