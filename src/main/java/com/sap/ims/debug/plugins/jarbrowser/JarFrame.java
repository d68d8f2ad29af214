/*
 * Shows the entries of an archive file chosen in a file dialog as a sorted tree, and opens a text
 * viewer for an entry on double-click. init builds the window and must run before the frame is
 * used, since it creates the tree, model and status field that actionPerformed relies on. Opening
 * an archive replaces the tree root with the file name, loads the entries through JarResources and
 * hands their names to filterJarClasses, which builds folder and file nodes with folders placed
 * ahead of files. The double-click handler turns the selected tree path back into an entry name
 * and asks the same JarResources for its text.
 */
package com.sap.ims.debug.plugins.jarbrowser;

import com.sap.ims.debug.gui.MyTreeCellRenderer;
import com.sap.ims.debug.gui.UseFileDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JarFrame extends JFrame implements ActionListener {

    /**
     * Used both as the window title and as the title of the file dialog.
     */
    private static String FRAME_TITLE = ("Open jar/ear/zip/sda/sca/archive file")  ;
    /**
     * Platform separator, used to cut the archive's file name out of its full path.
     */
    static final char PATH_SEPARATOR = File.separatorChar;

    public JTree jarTree;
    public JTextField status;

    protected DefaultTreeModel jarModel; // 	data model for a tree view of the archive entries
    /**
     * Replaced by a node named after the archive on each open; until then it is a placeholder, so
     * a double-click finds a path of length one and does nothing.
     */
    protected DefaultMutableTreeNode jarRoot;
    protected String jarPath = "";
    /**
     * Shown as the root node; the double-click handler removes it from the printed tree path to
     * get the entry name.
     */
    protected String jarFileName = "";
    /**
     * Set on each open and null until then; the early return for a root-only path keeps
     * double-clicks before the first open from reaching it.
     */
    protected JarResources jr;

    //-------------------------------------------------------------------------
    protected void init(){

        setSize(new Dimension(500,500));

        setTitle(FRAME_TITLE);

        // set main panel
        JPanel mainPanel =new JPanel();

        mainPanel.setOpaque(false);

        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEtchedBorder());

        JPanel buttonPanel =new JPanel();
        buttonPanel.setOpaque(false);

        // button panel
        JButton openJar = new JButton("Open");
        openJar.setActionCommand("open");
        openJar.addActionListener(this);
        buttonPanel.add(openJar);


        JPanel statusPanel = new JPanel();
        statusPanel.setOpaque(false);
        statusPanel.setLayout(new BorderLayout());

        status = new JTextField(100);
        status.setEditable(false);

        statusPanel.add(status);

        jarRoot = new DefaultMutableTreeNode("open archive to view its content...");


        jarModel = new DefaultTreeModel(jarRoot);
        jarTree = new JTree(jarModel);
        jarTree.setCellRenderer(new MyTreeCellRenderer());
        // Single selection lets the double-click handler take the one clicked node from
        // getSelectionPath.
        jarTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);


        jarTree.setAutoscrolls(true);
        jarTree.setActionMap(null);
        jarTree.setExpandsSelectedPaths(true);
        jarTree.setShowsRootHandles(false);
        jarTree.setToggleClickCount(2);
        jarTree.setRootVisible(true);

        jarTree.setScrollsOnExpand(true);

        jarTree.setEditable(false);

        // Captured for the anonymous listener, where this would mean the MouseAdapter; the viewer
        // window is placed relative to it.
        final JFrame parentFrame = this;
        jarTree.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent me){

            	doMouseClicked(me);
            }

            private void doMouseClicked(MouseEvent me) {
                if (me.getClickCount() == 2) { // double click event

                    TreePath tpTree = jarTree.getSelectionPath();
                    if (tpTree != null) {

                        // A path of length one is the root alone, which names the archive or the
                        // placeholder and has no entry to show.
                        if (tpTree.getPath().length < 2) // drop root
                            return;

                        // The path prints as "[root, a, b, File.class]"; brackets are cut, the
                        // archive name removed and the ", " separators turned into slashes, e.g.
                        // "a/b/File.class" (spaces within names are kept).
                        String tp = tpTree.toString();
                        String originalPath = tp;
                        // [jar.sda, a, com, erp, mdm, fnd, isc, webclient, MainApp.class]
                        tp = tp.substring(1, tp.length()-1).replace(jarFileName, "").replace(", ", "/");
                        // After the archive name is removed the text starts with the slash made
                        // from the root's separator, as in "/a/b/File.class"; that slash is
                        // dropped so the name has the same form as the entry names the tree was
                        // built from.
                        if (tp.length()>1) // get rid of / from the beginning
                        	tp = tp.substring(1);

                        // The viewer is created before the lookup but shown only when text comes
                        // back; a null result leaves nothing on screen.
                        TextViewerFrame tvf = new TextViewerFrame();
                        if(tp != null) {
                            String res = jr.getResource(tp);
                            if(res != null){
                                tvf.init(parentFrame,originalPath);
                                tvf.textArea.setText(res);
                                tvf.textArea.setCaretPosition(0);
                                tvf.setVisible(true);
                            }
                        } else{
                        	tvf.init(parentFrame,originalPath);
                            tvf.textArea.setText("Format is not compatible!");
                            tvf.setVisible(true);
                        }
                    }
                }
            }
        });

        JScrollPane treePanel = new JScrollPane(jarTree);

        mainPanel.add(buttonPanel,BorderLayout.NORTH);

        mainPanel.add(treePanel, BorderLayout.CENTER);

        mainPanel.add(statusPanel,BorderLayout.SOUTH);

        getContentPane().add(mainPanel);

    }

    /**
     * Runs the browser as a standalone window; init comes before setVisible so the components
     * exist when the frame appears.
     */
    public static void main(String[] args){
        JarFrame jf = new JarFrame();
        jf.init();
        jf.setVisible(true);
    }

    /**
     * Path of the last archive opened, given to the file dialog as its starting location; begins
     * at the working directory.
     */
    String lastFolder = ".";

    /**
     * Handle the open button click: pick an archive and show its entries as a tree.
     *
     * @param e
     */
    public void actionPerformed(ActionEvent e) {
        if ("open".equals(e.getActionCommand())){

            UseFileDialog fd = new UseFileDialog();
            String fullPath = fd.loadFile(this, FRAME_TITLE, lastFolder, "");

            // A null result leaves the current tree and status unchanged.
            if(fullPath != null) {

                File f = new File(fullPath);

                try {
                    // The canonical form resolves relative parts such as "..", so the text after
                    // the last separator is the real file name; if it fails, the absolute path is
                    // used instead.
                    fullPath = f.getCanonicalPath();
                } catch (IOException e1) {
                    fullPath = f.getAbsolutePath();
                }

                lastFolder = fullPath;
                status.setText(fullPath);

                // get jar name from the full path;
                jarFileName = fullPath.substring(fullPath.lastIndexOf(PATH_SEPARATOR)+1);

                // clean the tree, set jar file name as root
                jarRoot = new DefaultMutableTreeNode(jarFileName);
                // Setting a new root on the model drops the previous archive's nodes and refreshes
                // the tree.
                jarModel.setRoot(jarRoot);
                jr = new JarResources(fullPath);
                Hashtable jarEntries = jr.getJarEntries();

                // The hashtable yields its keys in no set order; the order in the tree comes only
                // from the insertion rules in filterJarClasses.
                Enumeration enumeration = jarEntries.keys();
                ArrayList entries = new ArrayList();
                while (enumeration.hasMoreElements()){
                    entries.add(enumeration.nextElement().toString());
                }
                Object[] classes = entries.toArray();

                // fullPath is the archive path stored in each file node.
                filterJarClasses(fullPath, jarRoot, classes);
            }
        }
    }//actionPerformed

    /**
     * Adds the given entry paths under the node, folders sorted before files.
     *
     * @param jarName archive path
     * @param node node to add the entries to
     * @param classes entry names
     */
    private void filterJarClasses(String jarName, DefaultMutableTreeNode node , Object[] classes) {

        // Each entry name is split on "/" and walked from the given node, reusing folder nodes
        // already present and creating the missing ones.
        for (int i = 0; i < classes.length; i++) {
            DefaultMutableTreeNode parent = node;
            // build path
            StringTokenizer st = new StringTokenizer(classes[i].toString(),"/");
            while(st.hasMoreTokens()) {
                String value = st.nextToken();
                // The last token is a file name; every earlier token is a folder.
                boolean lastToken = !st.hasMoreTokens();
                boolean exist = false;
                
                boolean duplicate = false;

                // Looks for a child with the same name: a matching folder is descended into, while
                // a matching last token marks a repeated file name that still gets its own node.
                for(Enumeration e = parent.children(); e.hasMoreElements();) {
                	// search for already existing element
                	DefaultMutableTreeNode dtm = (DefaultMutableTreeNode) e.nextElement();
                	String dtmName = dtm.toString();
                	if(dtmName != null){
                		if(dtmName.equals(value)){
                			if (!lastToken){
                				// node traverse case
                				exist = true;
                				parent = dtm;
                			}else{
                				// already in the tree
                				duplicate = true;
                			}
                			break;
                		}
                	}
                }
                // append only missing values
                if (!exist){
                	
                	int index = 0;
                	boolean found = false;

                	for(Enumeration e = parent.children(); e.hasMoreElements();) {
                		DefaultMutableTreeNode dtm = (DefaultMutableTreeNode) e.nextElement();
                    	String dtmName = dtm.toString();

                		if(dtmName != null){
                    		
                    		// A folder goes before the first leaf, which keeps folders ahead of
                    		// files. Example: children [com, b.txt] and new folder "net": "com"
                    		// sorts before "net", then the leaf b.txt gives index 1, so "net"
                    		// lands between them.
                    		if (dtm.isLeaf() && !lastToken){
                    			// insert path to the already existing values
                    			index = parent.getIndex(dtm);
                    			found = true;
                    			break;
                    		}
                    		
                    		// files are never compared against folders
                    		if (dtm.isLeaf() || !lastToken){
                    			// The first child that does not sort before the value, ignoring
                    			// case, gives the index. Example: children [com, b.txt] and new
                    			// file "a.txt": com is skipped as a folder, b.txt compares
                    			// greater, so a.txt is inserted at index 1 ahead of it.
                    			if(alphabeticComparator.compare(dtmName, value) >= 0){
                    				index = parent.getIndex(dtm);
                    				found = true;
                    				break;
                    			}
                    		}
                    	}
                		
                    	// The counter is overwritten whenever a position is found; only found
                    	// decides between insert and append.
                    	index ++;
                    }

                	DefaultMutableTreeNode child ;
                	
                	// Folder tokens get plain nodes; the last token gets a DoubleNode carrying the
                	// archive path and the duplicate flag.
                	if(!lastToken){
                		child = new DefaultMutableTreeNode(value); // adding to the tree
                	}else{
                		child = new DoubleNode(value, jarName, duplicate); // adding to the tree	                
                	}
                	// With no child sorting at or after the value, the node is appended last.
                	if(!found){
                		parent.add(child); // adding to the tree
                	}else{
                		// For a repeated name the first child comparing equal or greater is
                		// usually its twin, so the index is moved one past it and the new node
                		// follows the existing one.
                		if (duplicate){ // insert after
                			index ++;
                		}
                		parent.insert(child,index); // adding to the tree
                	}

                	// The remaining tokens of the same entry are nested under the node just added.
                	parent = child;
                }
            }
        }
    }

    /**
     * Orders by the lower-cased strings, so "Main.class" sorts before "util" because "m" precedes
     * "u"; both arguments are cast to String, and only node names and tokens are passed.
     */
    private Comparator alphabeticComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            String s1 = (String)o1;
            String s2 = (String)o2;
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }
    };
    
}
