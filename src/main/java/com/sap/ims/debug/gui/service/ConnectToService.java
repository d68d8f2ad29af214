package com.sap.ims.debug.gui.service;

import com.sap.ims.debug.gui.decompile.DecompileProxy;
import com.sap.ims.debug.gui.perforce.PerforceConfig;
import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.utils.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

public class ConnectToService {

	/**
	 * The text is decompressed by Utility into serialized bytes, read back as a HashMap, converted
	 * to a map of names to sources and reduced to one entry; any exception from these steps
	 * propagates to the caller.
	 */
	public static String decompile(String bytecode) throws Exception {
		// decompile result is a hash map of class name + the source.
		// we pick the class with the shortest name, which is the outer class
		// when inner or anonymous classes are decompiled along with it.
		byte[] array = Utility.decompressFromText(bytecode);
		ByteArrayInputStream in = new ByteArrayInputStream(array);
		// Deserialization is limited to HashMap, String and byte-array classes; any other class
		// named in the stream makes readObject fail with InvalidClassException before that class
		// is resolved.
		ObjectInputStream inObject = new ObjectInputStream(in) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(HashMap.class.getName()) && !name.equals(String.class.getName())
						&& !name.equals("[B")) {
					throw new InvalidClassException(name, "Unexpected class in bytecode map");
				}
				return super.resolveClass(desc);
			}
		};
		HashMap bytecodeMap = (HashMap) inObject.readObject();

		HashMap sourceMap = DecompileProxy.getSource(bytecodeMap);

		String className = null;
		// HashMap iteration order is not fixed, so which of two equally short names wins cannot be
		// predicted; an empty map leaves className null and the lookup below then asks for a null
		// key.
		Iterator iter = sourceMap.keySet().iterator();
		while (iter.hasNext()) {
			String next = (String) iter.next();
			// keep the first of the shortest names
			if (className == null || className.length() > next.length()) {
				className = next;
			}
		}

		return (String) sourceMap.get(className);
	}

	/**
	 * The first line, whatever it holds, is taken as the class name, and lines starting with
	 * either key supply the trimmed value after the key, a later match overwriting an earlier one;
	 * e.g. "a.B\nPerforce-Server: srv:1\nChangelist: 42" gives a.B, srv:1 and 42.
	 */
	public static String perforce(String metaData, String user, String pass) throws Exception {
		String className = null;
		String perforce = null;
		String changeList = null;
		String perforceKey = "Perforce-Server:";
		String changeListKey = "Changelist:";

		try {
			BufferedReader input = new BufferedReader(new StringReader(metaData));
			String line = null;
			while ((line = input.readLine()) != null) {
				if (className == null) {
					className = line;
				}
				if (line.startsWith(perforceKey)) {
					perforce = line.substring(perforceKey.length()).trim();
				}
				if (line.startsWith(changeListKey)) {
					changeList = line.substring(changeListKey.length()).trim();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Missing details are returned as message text rather than thrown, so the caller gets a
		// String in every outcome.
		if (className == null) {
			return "not found classname details";
		} else if (perforce == null || changeList == null) {
			return "not found perforce and changelist details";
		} else {
			PerforceConfig perforceConfig = new PerforceConfig();
			perforceConfig.perforce = perforce;
			perforceConfig.changeList = changeList;
			perforceConfig.user = user;
			perforceConfig.pass = pass;

			// User and password travel only inside the config object, and the source field of the
			// lookup result is what this method returns.
			PerforceInterface perforceInterface = PerforceInterface.getPerforceInterface(null);
			return perforceInterface.findSource(null, perforceConfig, className).source;
		}
	}

}
