package com.sap.test.decompile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class JadParser2 {
	public static String normalize(File jadFile) {
		Line maxLine = new Line();
		Line minLine = new Line();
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
		Region[] regions = calculateRegions(lines);
		Line[] result = order(regions, lines);
		int lastLine = 0;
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

	static Line[] order(Region[] regions, Line[] lines) {
		// The slot array holds line numbers 1 to 10000.
		Line[] result = new Line[10000];
		for (int i = 0; i < regions.length; i++) {
			Region region = regions[i];

			int start = region.start;
			int end = region.end;
			int lastLine = region.expected - 1;
			if (region.type == Region.TYPE_FIXED
					|| region.type == Region.TYPE_FIXED_WITH_JUMPS) {

				for (int j = start; j <= end; j++) {
					Line line = lines[j];
					Line next = line;
					// Finds the next marked line in the block; if there is none, next stays the
					// current line.
					for (int k = j + 1; k <= end; k++) {
						if (lines[k].lineNumber != 0) {
							next = lines[k];
							break;
						}
					}
					if (line.lineNumber == 0) {
						add(line, lastLine + 1, result);
						lastLine++;
					} else {
						add(line, line.lineNumber, result);
						boolean jump = false;
						// In a block with jumps, a marked line followed by a lower marker leaves
						// lastLine alone. For markers 20, 30, then an unmarked line, then 25, the
						// unmarked line goes to 21, not 31.
						if (region.type == Region.TYPE_FIXED_WITH_JUMPS) {
							if (next.lineNumber != 0
									&& next.lineNumber < line.lineNumber) {
								jump = true;
							}
						}
						if (!jump) {
							lastLine = line.lineNumber;
						}
					}
				}

			}
		}
		for (int i = 0; i < regions.length; i++) {
			Region region = regions[i];
			int start = region.start;
			int end = region.end;
			if (region.type == Region.TYPE_FREE) {
				// findPosition adds 2 to this count of lines minus one, so a block of n lines
				// needs n+1 empty slots in a row. The first of these stays empty as a separator.
				int length = end - start;
				int findIndex = findPosition(result, length);
				for (int j = start; j <= end; j++) {
					Line line = lines[j];
					add(line, findIndex++, result);
				}
			}

		}
		return result;
	}

	static Region[] calculateRegions(Line[] lines) {
		ArrayList regions = new ArrayList();
		int lastSeparatorLine = -1;
		int numberOfLines = 0;
		boolean fixed = false;
		// Runs one step past the end, using a null sentinel, so that a block reaching the last
		// line is still closed.
		for (int i = 0; i <= lines.length; i++) {
			Line line = i < lines.length ? lines[i] : null;
			// Blank lines belong to no region and are never placed, and runs of blanks create no
			// empty regions because numberOfLines must be positive.
			if (line == null || line.text.trim().length() == 0) {
				if (numberOfLines > 0) {
					Region next = new Region();
					next.start = lastSeparatorLine + 1;
					next.end = i - 1;
					next.expected = 0;
					next.type = Region.TYPE_FREE;
					if (fixed) {
						next.type = Region.TYPE_FIXED;
					}
					regions.add(next);
					fixed = false;
					numberOfLines = 0;
				}
				lastSeparatorLine = i;
			} else {
				numberOfLines++;
				if (line.lineNumber != 0) {
					fixed = true;
				}
			}
		}
		for (int i = 0; i < regions.size(); i++) {
			Region r = (Region) regions.get(i);
			int start = r.start;
			int end = r.end;
			int expected = start;
			if (r.type == Region.TYPE_FIXED) {
				int depth = 0;
				for (int j = start; j <= end; j++) {
					Line line = lines[j];
					if (line.lineNumber != 0) {
						expected = line.lineNumber - depth;
						break;
					}
					depth++;
				}
			}
			r.expected = expected;
		}
		for (int i = 0; i < regions.size(); i++) {
			Region r = (Region) regions.get(i);
			if (r.type == Region.TYPE_FIXED) {
				if (hasJumps(r.start, r.end, lines)) {
					r.type = Region.TYPE_FIXED_WITH_JUMPS;
				}
			}
		}
		return (Region[]) regions.toArray(new Region[regions.size()]);
	}

	static int findPosition(Line[] list, int length) {
		length = length + 2;
		int freePlaces = 0;
		int lastIndex = 0;
		for (int i = 0; i < list.length; i++) {
			Line next = list[i];
			if (next == null) {
				// lastIndex is set at the second empty slot of a run, so after add subtracts one
				// the block starts there, leaving the first empty slot as a gap.
				if (freePlaces == 1) {
					lastIndex = i + 1;
				}
				freePlaces++;
				if (length == freePlaces) {
					return lastIndex;
				}
			} else {
				freePlaces = 0;
			}
		}
		return list.length;
	}

	static void add(Line line, int index, Line[] list) {
		// Line numbers are 1-based, so the slot is the number minus one; both 0 and 1 map to slot
		// 0.
		if (index > 0) {
			index--;
		}
		Object o = list[index];
		if (o == null) {
			list[index] = line;
		} else {
			Line prev = (Line) o;
			while (prev.next != null) {
				prev = prev.next;
			}
			// A line that joins an occupied slot is trimmed, so its indentation does not appear in
			// the middle of the joined line.
			line.text = line.text.trim();
			prev.next = line;
		}
	}

	/**
	 * Reports whether any marker is lower than the marker before it, ignoring unmarked lines; the
	 * sequence 5, 7, 6 has a jump.
	 */
	static boolean hasJumps(int start, int end, Line[] lines) {
		int prevLine = 0;
		for (int i = start; i <= end; i++) {
			Line line = lines[i];
			if (line.lineNumber == 0) {
				continue;
			}
			if (line.lineNumber < prevLine) {
				return true;
			}
			prevLine = line.lineNumber;
		}
		return false;
	}

	/**
	 * A block of input lines from start to end inclusive; when fixed, expected is the number of
	 * its first line.
	 */
	static class Region {
		static int TYPE_FIXED = 2;
		static int TYPE_FREE = 3;
		static int TYPE_FIXED_WITH_JUMPS = 4;
		int type;
		int start;
		int end;
		int expected;
	}

	/**
	 * A lineNumber of 0 means the line has no marker; next chains lines that share a slot.
	 */
	static class Line {
		int lineNumber;
		boolean absolute;
		String text;
		Line next;
		public String toString() {
			return lineNumber + " " + text;
		}
	}
}
