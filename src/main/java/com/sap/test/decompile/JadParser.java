package com.sap.test.decompile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class JadParser {
	public static String normalize(File jadFile) {
		Line maxLine = new Line();
		Line minLine = new Line();
		// Starts at 10000 so that the first marker below it becomes the minimum.
		minLine.lineNumber = 10000;
		Line[] lines = getClassBody(jadFile, minLine, maxLine);
		lines = sort(lines, minLine, maxLine);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			Line line = lines[i];
			if (line == null) {
				continue;
			}
			result.append(line.text);
			// Lines that share a slot are concatenated without a separator; two lines both marked
			// 12 become one output line.
			while (line.next != null) {
				line = line.next;
				result.append(line.text);
			}
			result.append("\n");
		}
		return result.toString();
	}

	private static Line[] getClassBody(File jadFile, Line minLine, Line maxLine) {
		try {
			ArrayList result = new ArrayList();
			BufferedReader fileReader = new BufferedReader(new FileReader(
					jadFile));
			String textLine = null;
			while ((textLine = fileReader.readLine()) != null) {
				String trimmedLine = textLine.trim();
				if (trimmedLine.startsWith("//")
						|| (trimmedLine.startsWith("/*") && trimmedLine
								.endsWith("*/"))) {
					continue;
				}
				Line line = new Line();
				line.text = textLine;
				String startPattern = "/*";
				int start = textLine.indexOf(startPattern);
				if (start != -1) {
					String endPattern = "*/";
					int end = textLine.indexOf(endPattern, start);
					if (end != -1) {
						String rowNumber = textLine.substring(start
								+ startPattern.length(), end);
						try {
							int row = Integer.parseInt(rowNumber.trim());
							line.lineNumber = row;
							line.absolute = true;
							if (row > maxLine.lineNumber) {
								maxLine.lineNumber = row;
							}
							if (row < minLine.lineNumber) {
								minLine.lineNumber = row;
							}
						} catch (NumberFormatException e) {
							// comment is not a line number marker
						}
					}
				}
				result.add(line);
			}
			fileReader.close();
			return (Line[]) result.toArray(new Line[result.size()]);
		} catch (IOException e) {
			e.printStackTrace();
			return new Line[0];
		}
	}

	static Line[] sort(Line[] lines, Line minLine, Line maxLine) {
		// With no marker in the file the maximum stays 0, so a default of 10000 slots is used.
		if (maxLine.lineNumber == 0) {
			maxLine.lineNumber = 10000;
		}
		// Slots are indexed by line number minus one, with 50 spare slots after the highest
		// marker.
		Line[] result = new Line[maxLine.lineNumber + 50];
		// The first and last lines are skipped because each check reads both neighbours.
		for (int i = 1; i < lines.length - 1; i++) {
			Line line = lines[i];
			Line prev = lines[i - 1];
			Line next = lines[i + 1];
			if (line.text.trim().equals("}")
					&& prev.lineNumber != 0) {
				line.bracket = true;
				line.lineNumber = prev.lineNumber + 1;
			} else if (!line.absolute && prev.text.trim().length() == 0
					&& next.absolute) {
				// An unmarked line that follows a blank line and precedes a marked one goes just
				// above it, so a line before a line marked 30 takes 29.
				line.method = true;
				line.lineNumber = next.lineNumber - 1;
			}
		}
		for (int i = 0; i < lines.length; i++) {
			Line line = lines[i];
			if (!line.absolute) {
				continue;
			}
			int index = line.lineNumber - 1;
			// Marked lines sharing a number are appended to the end of the chain already in that
			// slot.
			if (result[index] == null) {
				result[index] = line;
			} else {
				Line p = result[index];
				Line pp = p.next;
				while (pp != null) {
					p = pp;
					pp = p.next;
				}
				p.next = line;
			}
		}
		for (int i = 0; i < lines.length; i++) {
			Line line = lines[i];
			if (line == null) {
				continue;
			}

			int index = line.lineNumber - 1;
			if (line.absolute) {
				continue;
			}

			if (line.bracket) {
				// If the brace's slot is taken, its trimmed text is appended to the slot before
				// it, which is the slot of the line the brace followed.
				if (result[index] != null) {
					result[index - 1].text = result[index - 1].text
							+ line.text.trim();
				} else {
					result[index] = line;
				}
			} else if (line.method) {
				// a marked line already in the slot is kept, chained after this one
				line.next = result[index];
				result[index] = line;
			}
		}
		// Leading unmarked lines fill slots from the top until a line with a number, or an
		// occupied slot, is reached.
		for (int i = 0; i < lines.length; i++) {
			Line line = lines[i];
			if (line.lineNumber != 0) {
				break;
			}
			int index = i;
			if (result[index] != null) {
				break;
			}
			result[index] = line;
		}
		int lastLine = 0;
		// Finds the highest used slot so that only gaps below it, and not the spare slots after
		// it, get "//" placeholder lines.
		for (int i = 0; i < result.length; i++) {
			Line line = result[i];
			if (line != null) {
				lastLine = i;
			}
		}
		for (int i = 0; i < result.length; i++) {
			Line line = result[i];
			if (line == null && i <= lastLine) {
				line = new Line();
				line.text = "//";
				result[i] = line;
			}
		}
		return result;
	}

	/**
	 * One input line. next chains further lines that share its slot, absolute means a marker was
	 * parsed, and method and bracket flag the inferred placements.
	 */
	static class Line {
		int lineNumber;
		boolean absolute;
		String text;
		Line next;
		boolean method;
		boolean field;
		boolean bracket;

		public String toString() {
			return lineNumber + " " + text;
		}
	}
}
