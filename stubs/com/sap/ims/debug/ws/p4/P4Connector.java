/*
 * Stand-in for the Perforce connector, as no Perforce server can be had here. It serves a local
 * folder that stands for the servers: the setting (system property) P4_DEPOTS names it, ./p4depots
 * by default. Each server is a folder named as the server (for example "p4test:1666"); below it
 * the depot paths, and each file's revisions as "<name>#<changelist>", so
 *   p4depots/p4test:1666/depot/proj/src/demo/lib/Helper.java#2
 * is the revision of //depot/proj/src/demo/lib/Helper.java submitted in changelist 2. A
 * changelist gives every file as of its newest revision at or below it.
 */
package com.sap.ims.debug.ws.p4;

import com.sap.ims.debug.gui.perforce.PerforceChangelist;
import com.sap.ims.debug.gui.perforce.PerforceFile;
import com.sap.ims.debug.gui.perforce.PerforceProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class P4Connector implements PerforceProxy {
	PrintStream out = System.out;

	public PrintStream getOut() {
		return out;
	}

	public void setOut(PrintStream out) {
		this.out = out;
	}

	/**
	 * The folder of the server, or an exception as from an unreachable server.
	 */
	File server(String perforce) throws Exception {
		File root = new File(System.getProperty("P4_DEPOTS", "p4depots"));
		File server = new File(root, perforce == null ? "" : perforce);
		if (perforce == null || perforce.length() == 0 || !server.isDirectory()) {
			throw new Exception("Perforce client error: Connect to server failed; check $P4PORT. " + perforce);
		}
		return server;
	}

	public void ping(String perforce, String user, String pass) throws Exception {
		server(perforce);
		out.println("p4 ping " + perforce + " user " + user + " : ok");
	}

	/**
	 * Depot path ("//depot/...") to its revisions, changelist to file.
	 */
	TreeMap files(String perforce) throws Exception {
		TreeMap result = new TreeMap();
		File server = server(perforce);
		collect(server, server.getPath().length(), result);
		return result;
	}

	private void collect(File dir, int rootLength, TreeMap result) {
		File[] children = dir.listFiles();
		if (children == null) return;
		Arrays.sort(children);
		for (int i = 0; i < children.length; i++) {
			File f = children[i];
			if (f.isDirectory()) {
				collect(f, rootLength, result);
				continue;
			}
			String name = f.getPath().substring(rootLength).replace(File.separatorChar, '/');
			int hash = name.lastIndexOf('#');
			if (hash == -1) continue;
			try {
				Integer changelist = Integer.valueOf(name.substring(hash + 1));
				String path = "/" + name.substring(0, hash);
				TreeMap revisions = (TreeMap) result.get(path);
				if (revisions == null) {
					revisions = new TreeMap();
					result.put(path, revisions);
				}
				revisions.put(changelist, f);
			} catch (NumberFormatException e) {
			}
		}
	}

	static String fileName(String className) {
		int inner = className.indexOf('$');
		if (inner != -1) className = className.substring(0, inner);
		return "/" + className.replace('.', '/') + ".java";
	}

	PerforceFile file(String perforce, String path, TreeMap revisions, Integer changelist, String className) throws Exception {
		PerforceFile result = new PerforceFile();
		result.perforce = perforce;
		result.perforcePath = path;
		result.className = className;
		List changelists = new ArrayList();
		Object[] numbers = revisions.descendingKeySet().toArray();
		for (int i = 0; i < numbers.length; i++) {
			File f = (File) revisions.get(numbers[i]);
			PerforceChangelist cl = new PerforceChangelist();
			cl.number = numbers[i].toString();
			cl.date = new Date(f.lastModified()).toString();
			cl.user = "p4";
			cl.desc = "revision of " + path + " in changelist " + cl.number;
			changelists.add(cl);
		}
		result.changelists = (PerforceChangelist[]) changelists.toArray(new PerforceChangelist[changelists.size()]);
		if (changelist != null) {
			java.util.Map.Entry at = revisions.floorEntry(changelist);
			if (at == null) return null;
			result.source = new String(Files.readAllBytes(((File) at.getValue()).toPath()));
		}
		return result;
	}

	public PerforceFile getSource(String perforce, String changelist, String user, String pass, String className) throws Exception {
		out.println("p4 get source " + perforce + " @" + changelist + " class " + className);
		TreeMap files = files(perforce);
		String suffix = fileName(className);
		Object[] paths = files.keySet().toArray();
		for (int i = 0; i < paths.length; i++) {
			String path = (String) paths[i];
			if (path.endsWith(suffix)) {
				PerforceFile result = file(perforce, path, (TreeMap) files.get(path), Integer.valueOf(changelist.trim()), className);
				if (result != null) return result;
			}
		}
		return null;
	}

	public PerforceFile getSource(String perforce, String perforcePath, Integer changelist, String user, String pass) throws Exception {
		out.println("p4 print " + perforcePath + "@" + changelist);
		TreeMap revisions = (TreeMap) files(perforce).get(perforcePath);
		if (revisions == null) return null;
		return file(perforce, perforcePath, revisions, changelist, null);
	}

	public void getBranchSources(String perforce, String branchPath, String changelist, String user, String pass, String outputDir)
			throws Exception {
		out.println("p4 sync " + branchPath + "...@" + changelist + " to " + outputDir);
		TreeMap files = files(perforce);
		Integer at = Integer.valueOf(changelist.trim());
		Object[] paths = files.keySet().toArray();
		for (int i = 0; i < paths.length; i++) {
			String path = (String) paths[i];
			if (!path.startsWith(branchPath)) continue;
			java.util.Map.Entry revision = ((TreeMap) files.get(path)).floorEntry(at);
			if (revision == null) continue;
			File target = new File(outputDir, path.substring(branchPath.length()));
			target.getParentFile().mkdirs();
			FileOutputStream write = new FileOutputStream(target);
			write.write(Files.readAllBytes(((File) revision.getValue()).toPath()));
			write.close();
			out.println(path + "#" + revision.getKey() + " - " + target.getPath());
		}
	}

	public PerforceFile[] filterFiles(String perforce, String offset, String branch, String user, String pass, String className)
			throws Exception {
		out.println("p4 files " + perforce + " depot " + offset + " branch " + branch + " class " + className);
		TreeMap files = files(perforce);
		String suffix = fileName(className);
		List result = new ArrayList();
		Object[] paths = files.keySet().toArray();
		for (int i = 0; i < paths.length; i++) {
			String path = (String) paths[i];
			if (!path.endsWith(suffix)) continue;
			if (offset != null && offset.length() > 0 && !path.startsWith(offset)) continue;
			if (branch != null && branch.length() > 0 && path.indexOf(branch) == -1) continue;
			result.add(file(perforce, path, (TreeMap) files.get(path), null, className));
		}
		return (PerforceFile[]) result.toArray(new PerforceFile[result.size()]);
	}

	public PerforceFile[] filterFiles(String perforce, String branch, String user, String pass, String className) throws Exception {
		return filterFiles(perforce, null, branch, user, pass, className);
	}
}
