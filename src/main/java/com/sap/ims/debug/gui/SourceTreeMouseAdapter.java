/*
 * Handles selection, clicks and the popup menu on the source tree, and fetches sources in the
 * background. valueChanged stores the selected node and its UserObject in fields. mouseReleased
 * builds the menu from those fields, and actionPerformed runs the chosen item against the same
 * node. Leaves whose value is a UserObject hold a repository path in name, a change list in value
 * and a class name in secondValue. Nodes whose value is a File are directories or files on disk,
 * and mouseClicked expands them lazily. The static syncFile shares a class-level counter, and a
 * call made while the counter is nonzero does nothing.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.gui.hightlight.HightLightBreakPointLine;
import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SourceTreeMouseAdapter extends java.awt.event.MouseAdapter implements java.awt.event.ActionListener, javax.swing.event.TreeSelectionListener {

	/**
	 * Label and action command of the item that fetches every distinct project under the selected
	 * node; actionPerformed matches on this text.
	 */
	private static String SYNC = "sync recursively";

	private static String SYNC_FILE = "sync file";

	/**
	 * Command shared by the three informational items, so clicking any of them opens the same
	 * dialog.
	 */
	public static String NO_ACTION = "NO_ACTION";

	JPopupMenu contextMenu;

	JMenuItem syncMenu;

	JMenuItem syncFileMenu;

	JMenuItem perforceMenu;

	JMenuItem changelistMenu;

	JMenuItem jarPathMenu;

	/**
	 * Set together by valueChanged and reset together to null; the menu and action handlers read
	 * both.
	 */
	private DefaultMutableTreeNode selectionNode = null;

	private UserObject selection = null;

	public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
		// Only the new lead path is read, so with several nodes selected the lead node decides.
		TreePath path = e.getNewLeadSelectionPath();
		if (path != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			Object obj = node.getUserObject();
			if (obj instanceof UserObject) {
				selection = (UserObject) node.getUserObject();
				selectionNode = node;
				// A non-null value other than a source root's File marks a class leaf, and
				// secondValue holds its class name, which is shown at line 0.
				if (selection.value != null && !(selection.value instanceof File)) {
					String className = (String) selection.secondValue;
					main.refreshSourceTab(className, 0, false);
				}
				return;
			}
		}
		// Reached for an empty selection or a node without a UserObject, so later popups and
		// actions see no selection.
		selection = null;
		selectionNode = null;
	}

	/**
	 * Walks the subtree depth first and keeps one leaf per distinct repository path and change
	 * list pair. For example, leaves with (p, 5), (p, 5) and (p, 6) give two entries.
	 */
	private void addPerforces(DefaultMutableTreeNode root, Hashtable perforces) {
		int childs = root.getChildCount();
		for (int i = 0; i < childs; i++) {
			DefaultMutableTreeNode next = (DefaultMutableTreeNode) root.getChildAt(i);
			if (next.isLeaf()) {
				UserObject uo = (UserObject) next.getUserObject();
				// Leaves whose label contains "$" never add a project.
				if (uo.toString().indexOf("$") == -1) {
					String perforceString = ((UserObject) uo.value).name;
					String changeString = (String) ((UserObject) uo.value).value;
					if (perforceString != null && changelistMenu != null) {
						String key = new StringBuffer().append(perforceString).append(changeString).toString();
						// The first leaf met for a key is kept, so its class name is the one used
						// by the fetch later.
						if (!perforces.containsKey(key)) {
							perforces.put(key, uo);
						}
					}
				}
			} else {
				addPerforces(next, perforces);
			}
		}
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		if (e.getActionCommand().equals(SYNC)) {
			//run on external thread...
			new Thread(new Runnable() {
				public void run() {
					try {
						main.rootFrame.perforceButton.setEnabled(false);
						try {
							Hashtable perforces = new Hashtable();
							addPerforces(selectionNode, perforces);
							System.out.println(new StringBuffer().append("Found ").append(perforces.size()).append(" project(s)").toString());
							// The first pass only prints the projects. The second fetches them one
							// at a time in enumeration order.
							Enumeration projectKeys = perforces.keys();
							while (projectKeys.hasMoreElements()) {
								UserObject uo = (UserObject) perforces.get(projectKeys.nextElement());
								String perforceString = ((UserObject) uo.value).name;
								String changeString = (String) ((UserObject) uo.value).value;
								System.out.println(new StringBuffer().append("         ").append(perforceString).append(" @ ").append(changeString).toString());
							}
							System.out.println();
							Enumeration syncKeys = perforces.keys();
							while (syncKeys.hasMoreElements()) {
								UserObject uo = (UserObject) perforces.get(syncKeys.nextElement());
								String perforceString = ((UserObject) uo.value).name;
								String changeString = (String) ((UserObject) uo.value).value;
								String className = (String) uo.secondValue;
								System.out.println(new StringBuffer().append("sync ").append(perforceString).append(" @ ").append(changeString).append(" ...").toString());
								long start = java.lang.System.currentTimeMillis();
								try {
									// The elapsed time is printed even if findSource throws. That
									// exception then ends the loop and is printed by the outer
									// catch.
									PerforceInterface.getPerforceInterface(main).findSource(perforceString, changeString, null, className);
								} finally {
									System.out.println(new StringBuffer().append("operation finished for ").append(java.lang.System.currentTimeMillis() - start).append("ms").toString());
								}
							}

						} finally {
							main.rootFrame.perforceButton.setEnabled(true);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}).start();

		} else
			if (e.getActionCommand().equals(SYNC_FILE)) {
				// Fetches only the selected node; syncFile does nothing for a node that is not a
				// leaf.
				syncFile(selectionNode);
			} else
				if (e.getActionCommand().equals(NO_ACTION)) {
					// Repeats the texts the info items got when the menu was last built, plus the
					// class name.
					StringBuffer buffer = new StringBuffer();
					buffer.append(perforceMenu.getText()).append("\n");
					buffer.append(changelistMenu.getText()).append("\n");
					buffer.append(jarPathMenu.getText()).append("\n");
					buffer.append(selection.secondValue).append("\n");
					String title = new StringBuffer().append("Class : ").append(selection.secondValue).toString();
					String text = buffer.toString();
					Utility.createDialog(title, text, MainFrame.frame, false);
				}
	}

	/**
	 * The popup trigger comes with the press on some platforms (X11), with the release on others.
	 */
	public void mousePressed(java.awt.event.MouseEvent e) {
		mouseReleased(e);
	}

	/**
	 * Builds the menu anew on every trigger. A node whose value is null gets only the recursive
	 * sync. A node whose value is a UserObject gets the single-file sync, plus each info item
	 * whose text is non-null. Nodes whose value is a File get no menu.
	 */
	public void mouseReleased(java.awt.event.MouseEvent e) {
		if (e.isPopupTrigger() && selection != null) {
			if (selection.value == null) {
				contextMenu.removeAll();
				contextMenu.add(syncMenu);
				contextMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
			} else
				if (selection.value instanceof UserObject) {
					contextMenu.removeAll();
					contextMenu.add(syncFileMenu);
					String perforceS = ((UserObject) selection.value).name;
					if (perforceS != null) {
						perforceMenu.setText(new StringBuffer().append("perforce : ").append(perforceS).toString());
						contextMenu.add(perforceMenu);
					}
					String changeListS = (String) ((UserObject) selection.value).value;
					if (changeListS != null) {
						changelistMenu.setText(new StringBuffer().append("changelist : ").append(changeListS).toString());
						contextMenu.add(changelistMenu);
					}
					String jarPathS = (String) ((UserObject) selection.value).secondValue;
					if (jarPathS != null) {
						jarPathMenu.setText(jarPathS);
						contextMenu.add(jarPathMenu);
					}
					contextMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
				}
		}

	}

	/**
	 * Static, so it is shared by every instance and by syncFile; each constructor call replaces
	 * it.
	 */
	static LightDebugger main;

	/**
	 * Creates the popup and its five items once; mouseReleased only removes and re-adds them.
	 */
	public SourceTreeMouseAdapter(LightDebugger main) {
		this.main = main;
		contextMenu = new JPopupMenu();

		syncMenu = new JMenuItem(SYNC);
		syncMenu.addActionListener(this);
		syncMenu.setActionCommand(SYNC);

		syncFileMenu = new JMenuItem(SYNC_FILE);
		syncFileMenu.addActionListener(this);
		syncFileMenu.setActionCommand(SYNC_FILE);

		perforceMenu = new JMenuItem();
		perforceMenu.addActionListener(this);
		perforceMenu.setActionCommand(NO_ACTION);

		changelistMenu = new JMenuItem();
		changelistMenu.addActionListener(this);
		changelistMenu.setActionCommand(NO_ACTION);

		jarPathMenu = new JMenuItem();
		jarPathMenu.addActionListener(this);
		jarPathMenu.setActionCommand(NO_ACTION);

		contextMenu.setOpaque(true);
		contextMenu.setLightWeightPopupEnabled(true);

	}

	/**
	 * Number of syncFile calls inside their guarded block. It is read and changed only while
	 * holding the class lock.
	 */
	static int threadCount = 0;

	public static void syncFile(DefaultMutableTreeNode node) {
		syncFile(node, 0);
	}
	/**
	 * For a leaf, it first shows the class in the source tab. It then fetches the source on a new
	 * thread into the tab selected after that refresh, and highlights the given line there.
	 */
	public static void syncFile(final DefaultMutableTreeNode node, final int line) {
		synchronized (SourceTreeMouseAdapter.class) {
			// A call made while another is inside the block prints a notice and returns.
			if (threadCount != 0) {
				System.out.println("another sync operation is ongoing...");
				return;
			} else {
				threadCount++;
			}
		}
		try {
			if (node != null) {
				UserObject leaf = (UserObject) node.getUserObject();
				if (node.isLeaf()) {
					final String perforce = ((UserObject) leaf.value).name;
					final String changeList = (String) ((UserObject) leaf.value).value;
					final String className = (String) leaf.secondValue;
					main.refreshSourceTab(className, 0, false);
					final TabContent selected = (TabContent) main.rootFrame.tabbedSourcePane.getSelectedComponent();
					// If either the repository path or the change list is missing, the tab text
					// becomes a message naming the path in the inner UserObject's secondValue.
					if (perforce == null || changeList == null) {
						String message = new StringBuffer().append("Could not find perforce details in : ").append(((UserObject) leaf.value).secondValue).toString();
						selected.source.setText(message);
					} else {
						new Thread(new Runnable() {
							public void run() {
								PerforceInterface.getPerforceInterface(main).findSource(perforce, changeList, selected, className);
								// After the source is fetched, the line is highlighted on the
								// event thread, in the tab that got the source, whichever is
								// selected now. Line 0 is used when called without a line.
								SwingUtilities.invokeLater(new HightLightBreakPointLine(selected, line, true));
							}
						}).start();
					}
				}
			}
		} finally {
			// Decremented in finally, so an exception above cannot leave the counter raised. The
			// started thread is not waited for.
			synchronized (SourceTreeMouseAdapter.class) {
				threadCount--;
			}
		}
	}

	/**
	 * Works from the tree's current selection, not from the click position. Nodes whose value is
	 * not a File react only to a triple click, which fetches them.
	 */
	public void mouseClicked(final java.awt.event.MouseEvent e) {
		TreePath path = main.rootFrame.sourceTree.getSelectionPath();
		if (path != null) {
			DefaultMutableTreeNode node = ((DefaultMutableTreeNode) path.getLastPathComponent());
			Object obj = node.getUserObject();
			if (!(obj instanceof UserObject)) {
				return;
			}
			if (!(((UserObject) obj).value instanceof File)) {
				if (e.getClickCount() == 3) {
					syncFile(node);
				}
				return;
			}
			// Children are dropped before the checks below. A directory is rebuilt from disk on
			// every click, and a file or vanished path ends with none.
			node.removeAllChildren();

			java.io.File fileSelected = (java.io.File) ((UserObject) obj).value;

			if (!fileSelected.exists()) {
				return;
			}
			// A plain file opens in the source tab under its canonical path, or under its absolute
			// path when resolving fails.
			if (fileSelected.isFile()) {
				String canonicalName = null;
				try {
					canonicalName = fileSelected.getCanonicalPath();
				} catch (IOException ex) {
					canonicalName = fileSelected.getAbsolutePath();
				}
				// Element 1 of the path is the node just below the tree root, and its File value
				// is read as the source root directory.
				UserObject uo = (UserObject) ((DefaultMutableTreeNode) path.getPath()[1]).getUserObject();
				java.io.File rootDirObject = (java.io.File) uo.value;
				int classnameIndex = 0;
				try {
					classnameIndex = rootDirObject.getCanonicalPath().length() + 1;
				} catch (IOException ex) {
					classnameIndex = rootDirObject.getAbsolutePath().length() + 1;
				}
				main.refreshSourceTab(canonicalName, 0, false);
				return;
			} else { // Perform population of directory sub tree
				// Keeps only subdirectories and files ending in ".java".
				java.io.File[] childs = fileSelected.listFiles(new java.io.FileFilter() {
					public boolean accept(java.io.File pathname) {
						if (pathname.isDirectory())
							return true;
						if (pathname.getName().endsWith(".java"))
							return true;
						return false;
					}
				});
				// Directories sort before files. Within each group names sort by String.compareTo,
				// which is case-sensitive, so "B" comes before "a".
				java.util.Arrays.sort(childs, new java.util.Comparator() {
					public int compare(Object o1, Object o2) {
						java.io.File f1 = (java.io.File) o1;
						java.io.File f2 = (java.io.File) o2;
						if (f1.isDirectory()) {
							if (f2.isDirectory()) {
								return f1.getName().compareTo(f2.getName());
							} else {
								return -1;
							}
						} else
							if (f2.isDirectory()) {
								return 1;
							} else {
								return f1.getName().compareTo(f2.getName());
							}
					}
				});
				for (int i = 0; i < childs.length; i++) {
					java.io.File child = childs[i];
					UserObject uo = new UserObject();
					uo.name = child.getName();
					uo.value = child;
					// The second argument lets directory nodes take children; file nodes cannot.
					DefaultMutableTreeNode nextSubNode = new DefaultMutableTreeNode(uo, child.isDirectory());
					node.add(nextSubNode);
				}
			}
		}
	}
}
