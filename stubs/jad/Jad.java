/*
 * Stand-in for the jad decompiler, which can't be had here. It takes jad's command line as the
 * decompile service hands it on (-d "<dir>" "<dir>/*.class", the quotes left in and the pattern
 * not expanded), decompiles each outer class with its inner classes by handing on to the CFR
 * decompiler, and writes <Outer>.jad into the -d folder with jad's line marks (a comment
 * holding the number N in front of the line) where the class file gives the source line of a
 * statement.
 */
package jad;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.benf.cfr.reader.api.CfrDriver;
import org.benf.cfr.reader.api.OutputSinkFactory;
import org.benf.cfr.reader.api.SinkReturns;

public class Jad {

	public static void main(String[] args) throws Exception {
		String outDir = null;
		String pattern = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-d") && i + 1 < args.length) {
				outDir = unquote(args[++i]);
			} else if (!args[i].startsWith("-")) {
				pattern = unquote(args[i]);
			}
		}
		if (outDir == null || pattern == null) {
			System.err.println("usage: jad.exe [options] -d <dir> <dir>/*.class");
			System.exit(1);
		}
		File[] classes = match(pattern);
		int decompiled = 0;
		for (int i = 0; i < classes.length; i++) {
			String name = classes[i].getName();
			if (name.indexOf('$') != -1) continue;
			String outer = name.substring(0, name.length() - ".class".length());
			// decompiled line -> original source line
			TreeMap lines = new TreeMap();
			String[] text = decompile(classes[i], lines);
			if (text == null) continue;
			// CFR maps the statements of the outer class only: those of each inner class come from
			// the inner class decompiled on its own, matched to the same lines in the outer text
			for (int k = 0; k < classes.length; k++) {
				if (!classes[k].getName().startsWith(outer + "$")) continue;
				TreeMap innerLines = new TreeMap();
				String[] inner = decompile(classes[k], innerLines);
				if (inner != null) markInner(inner, innerLines, text, lines, outer + ".");
			}
			PrintWriter out = new PrintWriter(new FileWriter(new File(outDir, outer + ".jad")));
			// jad's header: line comments and a blank line before the package
			out.println("// Decompiled by the jad stand-in (CFR)");
			out.println("// Source File Name:   " + outer + ".java");
			out.println();
			out.print(marked(text, lines));
			out.close();
			System.out.println("Parsing " + classes[i].getPath() + "... Generating " + outer + ".jad");
			decompiled++;
		}
		System.exit(decompiled > 0 ? 0 : 1);
	}

	static String unquote(String s) {
		if (s.startsWith("\"")) s = s.substring(1);
		if (s.endsWith("\"")) s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * The class files the pattern names; "*" stands for any text in the file name.
	 */
	static File[] match(String pattern) {
		File f = new File(pattern);
		String glob = f.getName();
		if (glob.indexOf('*') == -1) {
			return f.exists() ? new File[] { f } : new File[0];
		}
		final String regex = glob.replace(".", "\\.").replace("*", ".*");
		File[] result = f.getAbsoluteFile().getParentFile().listFiles(new java.io.FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		});
		return result == null ? new File[0] : result;
	}

	/**
	 * The lines of the class's source as CFR gives it; lines gets the original source line of
	 * each decompiled line (counted from 1) that holds a statement.
	 */
	static String[] decompile(File classFile, final TreeMap lines) {
		final String[] java = new String[1];
		OutputSinkFactory sinks = new OutputSinkFactory() {
			public List getSupportedSinks(SinkType type, Collection available) {
				if (type == SinkType.JAVA) return Collections.singletonList(SinkClass.DECOMPILED);
				if (type == SinkType.LINENUMBER) return Collections.singletonList(SinkClass.LINE_NUMBER_MAPPING);
				return Collections.singletonList(SinkClass.STRING);
			}

			public Sink getSink(final SinkType type, SinkClass sinkClass) {
				if (sinkClass == SinkClass.DECOMPILED) {
					return new Sink() {
						public void write(Object o) {
							java[0] = ((SinkReturns.Decompiled) o).getJava();
						}
					};
				}
				if (sinkClass == SinkClass.LINE_NUMBER_MAPPING) {
					return new Sink() {
						public void write(Object o) {
							SinkReturns.LineNumberMapping m = (SinkReturns.LineNumberMapping) o;
							NavigableMap source = m.getClassFileMappings();
							if (source == null) return;
							for (Iterator it = m.getMappings().entrySet().iterator(); it.hasNext();) {
								Map.Entry e = (Map.Entry) it.next();
								Map.Entry original = source.floorEntry(e.getKey());
								if (original == null) continue;
								Integer old = (Integer) lines.get(e.getValue());
								if (old == null || ((Integer) original.getValue()).intValue() < old.intValue()) {
									lines.put(e.getValue(), original.getValue());
								}
							}
						}
					};
				}
				return new Sink() {
					public void write(Object o) {
						if (type == SinkType.EXCEPTION) System.err.println(o);
					}
				};
			}
		};
		Map options = new HashMap();
		options.put("showversion", "false");
		options.put("trackbytecodeloc", "true");
		CfrDriver driver = new CfrDriver.Builder().withOptions(options).withOutputSink(sinks).build();
		List files = new ArrayList();
		files.add(classFile.getPath());
		driver.analyse(files);
		return java[0] == null ? null : java[0].split("\n", -1);
	}

	/**
	 * Gives the lines of the outer text the marks of the inner class's own text, pairing the two
	 * texts' lines by their longest common subsequence (trimmed, the outer class's qualifier
	 * left out, as the inner class alone names itself Outer.Inner).
	 */
	static void markInner(String[] inner, TreeMap innerLines, String[] text, TreeMap lines, String qualifier) {
		String[] a = normal(inner, qualifier);
		String[] b = normal(text, qualifier);
		int[][] common = new int[a.length + 1][b.length + 1];
		for (int i = a.length - 1; i >= 0; i--) {
			for (int j = b.length - 1; j >= 0; j--) {
				common[i][j] = a[i].equals(b[j]) ? common[i + 1][j + 1] + 1 : Math.max(common[i + 1][j], common[i][j + 1]);
			}
		}
		for (int i = 0, j = 0; i < a.length && j < b.length;) {
			if (a[i].equals(b[j])) {
				Object original = innerLines.get(new Integer(i + 1));
				if (original != null && !lines.containsKey(new Integer(j + 1))) lines.put(new Integer(j + 1), original);
				i++;
				j++;
			} else if (common[i + 1][j] >= common[i][j + 1]) {
				i++;
			} else {
				j++;
			}
		}
	}

	static String[] normal(String[] text, String qualifier) {
		String[] result = new String[text.length];
		for (int i = 0; i < text.length; i++) {
			result[i] = text[i].trim().replace(qualifier, "");
		}
		return result;
	}

	/**
	 * The text as jad writes it below its header: each line that holds a statement marked with its
	 * line in the original source, and no block comment at the top (CFR's header).
	 */
	static String marked(String[] text, TreeMap lines) {
		int first = 0;
		if (text.length > 0 && text[0].trim().equals("/*")) {
			while (first < text.length && !text[first].trim().equals("*/")) first++;
			first++;
		}
		StringBuffer result = new StringBuffer();
		for (int i = first; i < text.length; i++) {
			Integer original = (Integer) lines.get(new Integer(i + 1));
			if (original != null) {
				String n = original.toString();
				result.append("/*");
				for (int k = n.length(); k < 5; k++) result.append(' ');
				result.append(n).append("*/ ");
			} else {
				result.append("         ");
			}
			result.append(text[i]).append("\n");
		}
		return result.toString();
	}
}
