package com.sap.ims.debug.gui.decompile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DecompileParse {
    /**
     * minLine starts at 10000 so that any marker found can only lower it, while maxLine starts at
     * 0.
     */
    public static String normalize(File jadFile) {
        Line maxLine = new Line();
        Line minLine = new Line();
        minLine.lineNumber = 10000;
        Line[] lines = getClassBody(jadFile, minLine, maxLine);

        lines = sort(lines, minLine, maxLine);

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            Line line = lines[i];
            if (line != null) {
                // A slot with a chain prints all its texts joined with nothing between them, so
                // "int x = 0;" followed by a trimmed "return x;" gives "int x = 0;return x;".
                result.append(line.text);
                while (line.next != null) {
                    result.append(line.next.text);
                    line = line.next;
                }
                result.append("\n");
            }
        }
        return result.toString();
    }

    private static Line[] getClassBody(File jadFile, Line minLine, 
                                       Line maxLine) {
        try {
            ArrayList result = new ArrayList();

            BufferedReader fileReader = 
                new BufferedReader(new FileReader(jadFile));
            String textLine = null;
            while ((textLine = fileReader.readLine()) != null) {
                String trimmedLine = textLine.trim();
                if (trimmedLine.startsWith("//") || 
                    (trimmedLine.startsWith("/*") && 
                     trimmedLine.endsWith("*/"))) {
                    continue;
                }
                Line line = new Line();
                line.text = textLine;

                // the original line number is written by jad as /* number */
                String startPattern = "/*";
                int start = textLine.indexOf(startPattern);
                if (start != -1) {
                    String endPattern = "*/";
                    int end = textLine.indexOf(endPattern, start);
                    if (end != -1) {
                        String rowNumber = 
                            textLine.substring(start + 
                                               startPattern.length(), end);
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
                            // not a line number
                        }
                    }
                }
                result.add(line);
            }
            fileReader.close();
            return (Line[]) result.toArray(new Line[result.size()]);
        } catch (IOException e) {
            e.printStackTrace();
            return new Line[] {  };
        }
    }

    /**
     * Every empty slot up to the last filled one becomes "//", so the output line numbers match
     * the markers. Slots after it stay null and are skipped by normalize. If nothing was placed,
     * slot 0 still becomes "//".
     */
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
            if (line == null) {
                if (i <= lastLine) {
                    line = new Line();
                    line.text = "//";
                    result[i] = line;
                }
            }
        }
        return result;
    }

    /**
     * Fixed regions are laid out first so that their marked lines claim their numbered slots, and
     * free regions then fill the remaining gaps. lastLine starts at expected - 1, so unmarked
     * lines at the top of a region go just above the first marker. For example, two unmarked lines
     * followed by marker 12 give expected 10, and the lines land on 10, 11 and 12.
     */
    static Line[] order(Region[] regions, Line[] lines) {
        Line[] result = new Line[10000];

        for (int i = 0; i < regions.length; i++) {
            Region region = regions[i];
            int start = region.start;
            int end = region.end;
            int lastLine = region.expected - 1;
            if (region.type == Region.TYPE_FIXED || 
                region.type == Region.TYPE_FIXED_WITH_JUMPS) {
                for (int j = start; j <= end; j++) {
                    Line line = lines[j];
                    Line next = line;
                    for (int k = j + 1; k <= end; k++) {
                        // next is the following marked line of the region, or the line itself when
                        // no marked line follows.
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
                        // In a region with backward jumps, lastLine is not advanced past a line
                        // whose next marker is smaller. For example, with 18, 20, an unmarked
                        // line, then 15, the unmarked line goes to 19, not 21.
                        boolean jump = false;
                        if (region.type == 
                            Region.TYPE_FIXED_WITH_JUMPS && 
                            next.lineNumber != 0 && 
                            next.lineNumber < line.lineNumber) {
                            jump = true;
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
                // length is the number of lines minus one; findPosition adds two, so it searches
                // for a run of empty slots one longer than the region.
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

    /**
     * Blank lines and the end of the array close a region; a region holding at least one marked
     * line is fixed, otherwise free. The loop runs one index past the end so that the last region
     * is closed. A second pass sets expected, and a third pass marks fixed regions whose markers
     * go backward.
     */
    static Region[] calculateRegions(Line[] lines) {

        ArrayList regions = new ArrayList();
        int lastSeparatorLine = -1;
        int numberOfLines = 0;
        boolean fixed = false;

        for (int i = 0; i <= lines.length; i++) {
            Line line = i < lines.length ? lines[i] : null;
            // A blank line, or the end of the file, ends a region; consecutive blanks create no empty
            // regions.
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
                // reset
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
            // For a fixed region, expected is the first marker minus the number of unmarked lines
            // above it, so the region's first line maps to that slot.
            int expected = start;
            if (r.type == Region.TYPE_FIXED) {
                int depth = 0;
                for (int j = start; j <= end; j++) {
                    Line line = lines[j];
                    if (line.lineNumber != 0) {
                        expected = line.lineNumber - depth;
                        break;
                    } else {
                        depth++;
                    }
                }
            }
            r.expected = expected;
        }

        for (int i = 0; i < regions.size(); i++) {
            Region r = (Region) regions.get(i);
            if (r.type == Region.TYPE_FIXED) {
                // check if jumps are contained
                if (hasJumps(r.start, r.end, lines)) {
                    r.type = Region.TYPE_FIXED_WITH_JUMPS;
                }
            }
        }
        return (Region[]) regions.toArray(new Region[regions.size()]);
    }

    /**
     * Scans for a run of length consecutive empty slots and returns the 1-based number of the
     * run's second slot, so one empty slot is left above the region. For example, with length 4
     * and slots 30 to 33 empty, it returns 32, and the lines go to indexes 31, 32 and 33. When no
     * run fits, it returns list.length.
     */
    static int findPosition(Line[] list, int length) {
        length += 2;
        int freePlaces = 0;
        int lastIndex = 0;
        for (int i = 0; i < list.length; i++) {
            Line next = list[i];
            if (next == null) {
                if (freePlaces == 1) {// the place after two free ones, as a line number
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

    /**
     * index is a 1-based line number turned into an array index, and 0 maps to slot 0. If the slot
     * is already taken, the line is trimmed and appended to the end of that slot's chain, so it
     * prints on the same output line.
     */
    static void add(Line line, int index, Line[] list) {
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
            line.text = line.text.trim();
            prev.next = line;
        }
    }

    /**
     * Unmarked lines are ignored, so 10, 0, 12, 11 is a jump because 11 comes after 12.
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
     * start and end are inclusive indexes into the line array, and expected is the slot number for
     * the region's first line.
     */
    static class Region {
        static int TYPE_FIXED = 2;// region with fixed lines
        static int TYPE_FIXED_WITH_JUMPS = 4;// region with fixed lines and
        // jumps backwards
        static int TYPE_FREE = 3;// region with free lines

        int type;
        int start;
        int end;
        int expected;
    }

    /**
     * lineNumber 0 means the line had no marker, absolute is set together with a parsed marker,
     * and next chains the lines that share one output slot.
     */
    static class Line {
        int lineNumber;
        boolean absolute;
        String text;
        Line next;

        public String toString() {
            return new StringBuffer().append(lineNumber).append(" ").append(text).toString();
        }
    }
}
