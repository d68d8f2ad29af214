/*
 * Runs the two command-line programs in this JVM. main attaches to a freshly started sample
 * debuggee and leaves the connection in Utility.vm, where the worker thread must be found.
 * Transfer turns a binary file into printable text, and its -decompress mode must restore the same
 * bytes.
 */
package com.sap.ims.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ims.debug.utils.Transfer;
import com.sap.ims.debug.utils.Utility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The small programs beside the debugger: the connect CLI and Transfer.
 */
public class CommandLineToolsTest {
	@Test
	public void connectCliAttachesToTheSample() throws Exception {
		main.main(new String[] { "localhost", "" + TestSupport.startDebuggee(null) });
		assertTrue(Utility.vm.allThreads().toString().indexOf("worker") != -1);
	}

	@Test
	public void transferTurnsAFileIntoTextAndBack() throws Exception {
		// 7 and 256 share no factor, so the first 256 entries of i * 7 already cover every byte
		// value; for example, i = 37 gives 259, stored as 3.
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 7);
		}
		File in = new File("transfer.bin").getAbsoluteFile();
		Files.write(in.toPath(), bytes);
		Transfer.main(new String[] { in.getPath() });
		// Each run writes its output beside its input with ".result" appended, so the restored
		// copy is transfer.bin.result.result.
		File text = new File(in.getPath() + ".result");
		assertTrue(new String(Files.readAllBytes(text.toPath()), "ISO-8859-1").matches("\\p{Print}*\\s*"));
		Transfer.main(new String[] { "-decompress", text.getPath() });
		assertArrayEquals(bytes, Files.readAllBytes(new File(text.getPath() + ".result").toPath()));
	}
}
