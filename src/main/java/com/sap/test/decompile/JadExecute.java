/*
 * Runs an external executable over every class file in a directory, writing its results into that
 * same directory. The command line, captured standard output, error output and exit code are
 * appended to the caller's buffer. Both output streams are drained on their own threads while
 * waitFor blocks, so a full pipe cannot stall the child process.
 */
package com.sap.test.decompile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class JadExecute {
	public static void exec(File dir, StringBuffer buffer) {
		try {
			// The canonical directory path is quoted twice: once as the output directory, and once
			// with a wildcard naming the input files.
			String line = "jad.exe -lnc -ff -i -nl -nonlb  -d  \""
					+ dir.getCanonicalPath() + "\"  \"" + dir.getCanonicalPath()
					+ "/*.class\"";
			buffer.append(line).append("\n");
			Process p = Runtime.getRuntime().exec(line);
			InputStream in = p.getInputStream();
			InputStream err = p.getErrorStream();
			StreamThread inThread = new StreamThread(in);
			StreamThread errThread = new StreamThread(err);
			new Thread(inThread).start();
			new Thread(errThread).start();
			p.waitFor();
			StringBuffer inResult = inThread.result;
			StringBuffer errResult = errThread.result;
			buffer.append("output : ").append("\n");
			buffer.append(inResult.toString());
			buffer.append("error : ").append("\n");
			buffer.append(errResult.toString());
			buffer.append("exit code : " + p.exitValue()).append("\n");
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	static class StreamThread implements Runnable {
		InputStream in = null;
		StringBuffer result = new StringBuffer();

		public StreamThread(InputStream in) {
			this.in = in;
		}

		public void run() {
			try {
				int k = -1;
				while ((k = in.read()) != -1) {
					// Bytes are appended one at a time as chars, with no charset decoding.
					result.append((char) k);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
