/*
 * Checks that LogTimeConverter writes the readable date in the time zone chosen in its combo box.
 * It selects Asia/Tokyo and writes a trace file with one #-separated line and one plain line. It
 * then parses that file and reads the ".rd" file written next to it.
 */
package com.sap.ims.debug.plugins.logtime;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LogTimeConverterTest {
	@Test
	public void theChosenTimeZoneIsUsedForTheReadableDate() throws Exception {
		LogTimeConverter converter = new LogTimeConverter();
		for (int i = 0; i < converter.timeZonesCombo.getItemCount(); i++) {
			// Each item starts with the zone ID and a space.
			if (((String) converter.timeZonesCombo.getItemAt(i)).startsWith("Asia/Tokyo ")) {
				converter.timeZonesCombo.setSelectedIndex(i);
			}
		}
		File trc = new File("times.trc").getAbsoluteFile();
		Files.write(trc.toPath(), "#1.5#0800#1000000000000#rest of line\nplain line\n".getBytes());
		converter.ptf.parseTraceFile(trc);
		String parsed = new String(Files.readAllBytes(new File(trc.getPath() + ".rd").toPath()));
		// The timestamp 1000000000000 ms is 01:46:40 UTC on 9 September 2001, which is 10:46:40 in
		// Tokyo (UTC+9). That date is inserted as a new field after the timestamp.
		assertTrue(parsed, parsed.startsWith("#1.5#0800#1000000000000#Sun Sep 9 10:46:40 JST 2001#rest of line"));
		// A line without the # fields is still copied into the output.
		assertTrue(parsed, parsed.indexOf("plain line") != -1);
	}
}
