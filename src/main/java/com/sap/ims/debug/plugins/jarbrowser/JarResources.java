package com.sap.ims.debug.plugins.jarbrowser;

import com.sap.ims.debug.utils.Utility;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entries of an archive (jar, zip, ear, sda, sca), read as a zip file.
 */
public class JarResources {
	String jarFileName;

	Hashtable jarEntries = new Hashtable();

	/**
	 * An archive that can't be opened leaves the table empty; the error is only printed.
	 */
	public JarResources(String path) {
		jarFileName = path;
		ZipFile zf = null;
		try {
			zf = new ZipFile(path);
			Enumeration e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) e.nextElement();
				if (!ze.isDirectory()) {
					// The uncompressed size, or -1 when the archive doesn't record it.
					jarEntries.put(ze.getName(), new Long(ze.getSize()));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Closed also on failure; errors on close are ignored.
				if (zf != null) zf.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Entry names of the files in the archive, no folders.
	 */
	public Hashtable getJarEntries() {
		return jarEntries;
	}

	/**
	 * The text of the entry, or null when it can't be read.
	 */
	public String getResource(String name) {
		// Opens the archive anew on each call. Any failure, like a missing entry, gives null.
		ZipFile zf = null;
		try {
			zf = new ZipFile(jarFileName);
			if (Utility.getZipEntry(zf, name) == null) {
				return null;
			}
			return Utility.getEntryContent(zf, name);
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				if (zf != null) zf.close();
			} catch (Exception ex) {
			}
		}
	}
}
