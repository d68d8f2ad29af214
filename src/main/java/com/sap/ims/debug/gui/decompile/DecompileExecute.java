package com.sap.ims.debug.gui.decompile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DecompileExecute {
	// runs jad on all class files in dir and writes the command, its output,
	// its error output and the exit code to buffer
	public static void exec(File dir, StringBuffer buffer) {
		try {
			// The quotes keep a directory path with spaces as one argument, and the wildcard is
			// passed on to jad unexpanded.
			String line = "jad.exe " + "-lnc -ff -i -nl -nonlb " + " -d  \"" + dir.getCanonicalPath() + "\" " + " \""
					+ dir.getCanonicalPath() + "/*.class\"";
			buffer.append(line).append("\n");
			Process p = Runtime.getRuntime().exec(line);

			InputStream in = p.getInputStream();// Returns the input stream
												// connected to the normal
												// output of the subprocess.
			InputStream err = p.getErrorStream();// Returns the input stream
													// connected to the error
													// output of the subprocess.

			StreamThread inThread = new StreamThread(in);
			StreamThread errThread = new StreamThread(err);

			// Both streams are drained on their own threads so a full output pipe cannot block the
			// subprocess before waitFor returns.
			new Thread(inThread).start();
			new Thread(errThread).start();

			p.waitFor();

			// The reader threads are not joined, so output still in transit when the process exits
			// may be missing here.
			StringBuffer inResult = inThread.result;
			StringBuffer errResult = errThread.result;

			// the output and error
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
				while (((k = in.read()) != -1)) {
					// Each byte becomes one char, so only single-byte output comes through
					// unchanged.
					result.append((char) k);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
