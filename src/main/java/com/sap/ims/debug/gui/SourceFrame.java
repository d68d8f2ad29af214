/*
 * A modal dialog where the user picks a class from the debugger's source tree, by typing a name or
 * pasting a stack trace line, and opens it in the source tab. The constructor calls
 * initSources(true), which walks the source tree into classArray. After that, each keystroke
 * filters this cached list into filterArray through applyFilters and rebuilds the combo box, while
 * a single restartable timer refreshes the popup. Parsing the typed text also records lastClass
 * and lastLine. The Open Source button uses them to jump to the stack trace line when the chosen
 * class matches.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SourceFrame extends JDialog {
    MainFrame rootFrame;
    LightDebugger main;

    /**
     * Read by the popup timer. It is true after any released key except Enter, so the timer shows
     * the popup again, and false after Enter, so the popup stays closed.
     */
    private boolean hideClassPopUp;
    JPanel emptyPanel;
    JComboBox comboClass;

    /**
     * Holds every class gathered from the source tree; it is rebuilt only on full parsing, which
     * happens in the constructor.
     */
    List classArray = new ArrayList();
    /**
     * Holds the part of classArray that matches the current pattern, capped by MAX_Results plus
     * the more entry.
     */
    List filterArray = new ArrayList();

    private Timer comboClassSearchTimer;
    private static final int MAX_ROWS = 20;
    /**
     * Names longer than this are cut to this many characters plus ... in the popup, while the
     * tooltip keeps the full name.
     */
    private static final int MAX_LENGTH = 80;
    /**
     * Once more than this many classes match, the more entry is appended and filtering stops, so
     * at most 201 classes are listed.
     */
    private static final int MAX_Results = 200;
    /**
     * Holds the text typed in the combo editor; it stays null until the first keystroke updates
     * it.
     */
    private String pattern = null;
    JButton infoButton;
    /**
     * Entry appended after the capped results. No tree node is set as its value in this class, so
     * choosing it and pressing Open Source does nothing.
     */
    UserObject more = new UserObject();

    /**
     * Class and line parsed from the latest pattern by getClassName(String). The Open Source
     * action uses the line only when the chosen class equals lastClass.
     */
    String lastClass = null;
    String lastLine = null;

    public SourceFrame(final MainFrame rFrame, final LightDebugger main) {
        setModal(true);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                dispose();
            }
        });

        final JDialog parent = this;
        final String windowTitle = "Open Source";

        this.main = main;
        this.rootFrame = rFrame;

        final JPanel mainPanel = new JPanel(new BorderLayout());

        more.name = "Type to filter available classes ...";

        comboClass = new JComboBox();
        // Fills the combo once, before it is made editable and measured, by walking the whole
        // source tree into classArray.
        initSources(true);
        comboClass.setEditable(true);
        comboClass.setMaximumRowCount(MAX_ROWS);
        comboClass.setRenderer(new ComboboxListRenderer());
        configureCbEditor(comboClass.getEditor());

        //Make sure combobox does not over grow beyond its size - Important.
        final int cbHeight = (int) comboClass.getPreferredSize().getHeight();
        // Width and height are measured after the first items are added and then fixed as the
        // preferred size, so items added later by filtering do not change it.
        final int finded_word_width = comboClass.getPreferredSize().width;
        comboClass.setPreferredSize(new Dimension(finded_word_width, cbHeight));
        mainPanel.add(comboClass, BorderLayout.NORTH);

        emptyPanel = new JPanel();
        emptyPanel.setBorder(BorderFactory.createEtchedBorder());
        mainPanel.add(emptyPanel, BorderLayout.CENTER);

        infoButton = new JButton("Open Source");
        infoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final UserObject uo = getClassName();
                if (uo != null) {
                    if (uo.value instanceof DefaultMutableTreeNode) {
                        String className = uo.name;
                        int lineNumber = 0;
                        if (className.equals(lastClass)) {
                            if (lastLine != null) {
                                try {
                                    lineNumber = Integer.parseInt(lastLine);
                                } catch (NumberFormatException fe) {
                                    //ignore number format exception on next statement
                                }
                            }
                        }


                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) uo.value;
                        // The tree path is built before the refresh so that it can be selected
                        // afterwards if the source tab turns out nearly empty.
                        TreePath path = new TreePath(node.getPath());
                        try {
                            main.refreshSourceTab(className, lineNumber, true);
                        } catch (Throwable t) {
                            // the failure is shown, and the dialog stays for another choice
                            t.printStackTrace();
                            Utility.showMessageDialog(parent, t.toString(), className, JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                        // Assumes that refreshSourceTab left a TabContent selected in the source
                        // pane.
                        TabContent tabContent = (TabContent) main.rootFrame.tabbedSourcePane.getSelectedComponent();
                        int maxLine = tabContent.numberOfAllLines;
                        if (maxLine < 5) {
                            main.refreshSourceTab(className, 0, false);
                            SourceFrame.selectInSourceTree(path);
                            SourceTreeMouseAdapter.syncFile(node, lineNumber);
                        }
                        // Reached only when the refresh succeeded, whatever the line count.
                        parent.dispose();
                    }
                }
            }
        });

        final JPanel infoPanel = new JPanel(new FlowLayout());
        infoPanel.add(infoButton);

        mainPanel.add(infoPanel, BorderLayout.SOUTH);

        setTitle(windowTitle);
        mainPanel.repaint();
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        setResizable(true);
        setSize(LightDebugger.getFrameDimensionH2());

        getRootPane().setDefaultButton(infoButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        UIUtil.closeDialogWithEscape(this);
        setLocationRelativeTo(MainFrame.frame);
        // The dialog is modal, so this call blocks until dispose runs, either after the open
        // action or on close.
        setVisible(true);
    }

    /**
     * Walks the source tree from the root one dot-separated segment at a time, matching each
     * segment against a child's toString. For com.x.Foo it goes down through com, then x, then
     * Foo. The class is selected only when the last segment matched, and the first segment not
     * found stops the search without selecting anything. An empty name selects nothing.
     */
    public static void selectInSourceTree(String className) {
        if (className == null) return;
        TreeNode endNode = (DefaultMutableTreeNode) LightDebugger.singleton.rootFrame.sourceTree.getModel().getRoot();
        boolean found = false;
        int start = 0;
        int end = 0;
        while (end < className.length()) {
            end = className.indexOf('.', start);
            boolean lastOne = false;
            // With no further dot this is the last segment: it runs to the end of the name, and
            // the loop ends after this pass.
            if (end == -1) {
                lastOne = true;
                end = className.length();
            }
            String next = className.substring(start, end);
            boolean nextFound = false;
            for (int i = 0; i < endNode.getChildCount(); i++) {
                String nextString = endNode.getChildAt(i).toString();
                if (nextString.equals(next)) {
                    endNode = endNode.getChildAt(i);
                    nextFound = true;
                    break;
                }
            }
            if (!nextFound)
                break;
            if (lastOne)
                found = true;
            start = end + 1;
        }
        if (found) {
            selectInSourceTree(new TreePath(((DefaultMutableTreeNode) endNode).getPath()));
        }
    }

    /**
     * Expands and selects the path. Then, when the tree sits in a JScrollPane viewport, it scrolls
     * so the selected row appears near the top.
     */
    public static void selectInSourceTree(TreePath path) {
        LightDebugger.singleton.rootFrame.sourceTree.expandPath(path);
        LightDebugger.singleton.rootFrame.sourceTree.setSelectionPath(path);
        LightDebugger.singleton.rootFrame.sourceTree.setVerifyInputWhenFocusTarget(true);
        Container viewPort = LightDebugger.singleton.rootFrame.sourceTree.getParent();
        if (viewPort instanceof JViewport) {

            Container viewPortParent = ((JViewport) viewPort).getParent();
            if (viewPortParent instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) viewPortParent;

                //Adjust the vertical scrollbar so that the selected class is shown a little below the top.
                Rectangle selectionPathBounds = LightDebugger.singleton.rootFrame.sourceTree.getPathBounds(path);
                // getPathBounds is null when the row is not shown, and then no scrolling happens.
                if (selectionPathBounds != null) {
                    int selectedPath_Y = selectionPathBounds.y;
                    // For example, a row at y 350 scrolls to 150, y 150 scrolls to 50, and y 80
                    // scrolls to 80.
                    if (selectedPath_Y > 200)
                        scrollPane.getVerticalScrollBar().setValue(selectedPath_Y - 200);
                    else if (selectedPath_Y > 100)
                        scrollPane.getVerticalScrollBar().setValue(selectedPath_Y - 100);
                    else
                        scrollPane.getVerticalScrollBar().setValue(selectedPath_Y);

                    scrollPane.getHorizontalScrollBar().setValue(0);
                }
            }
        }
    }

    /**
     * Collects depth first: each non-leaf is searched recursively. Each leaf adds one entry when
     * its text has no $, its user object's value is itself a UserObject, and its secondValue holds
     * the class name. Every leaf's user object must be a UserObject, or the cast throws.
     */
    private void addClasses(DefaultMutableTreeNode root, List classes) {
        int childs = root.getChildCount();
        for (int i = 0; i < childs; i++) {
            DefaultMutableTreeNode next = (DefaultMutableTreeNode) root.getChildAt(i);
            if (next.isLeaf()) {
                UserObject uo = (UserObject) next.getUserObject();
                if (uo.toString().indexOf("$") == -1) {
                    if (uo.value instanceof UserObject) {
                        String className = (String) uo.secondValue;
                        if (className != null) {
                            UserObject add = new UserObject();
                            add.name = className;
                            add.value = next; //so that we can expand this class in source tree
                            classes.add(add);

                        }
                    }
                }
            } else {
                addClasses(next, classes);
            }
        }
    }


    private String getClassName(String pattern) {
        String className = pattern;
        String line = null;
        if (className != null) {
            //Accepts stack trace lines such as "at pkg.Clazz.method(Clazz.java:128)"
            className = className.trim();
            int lineStart = className.indexOf(':');
            if (lineStart != -1) {
                int lineEnd = className.indexOf(')');
                // Without a closing parenthesis the line runs to the end of the text, so
                // Clazz.java:42 gives 42.
                if (lineEnd == -1) lineEnd = className.length();
                line = className.substring(lineStart + 1, lineEnd);
            }
            if (className.startsWith("at ")) {
                className = className.substring("at ".length());
            }
            int index = className.indexOf('(');
            if (index != -1) {
                int methodIndex = className.lastIndexOf('.', index);
                // With no dot before the parenthesis the text is cut right at the (, so
                // Foo(Foo.java:3) gives Foo.
                if (methodIndex == -1)
                    methodIndex = index;
                className = className.substring(0, methodIndex);
            }
            int indexInner = className.indexOf('$');
            if (indexInner != -1)
                className = className.substring(0, indexInner);
        }
        lastClass = className;
        lastLine = line;
        return className;
    }

    /**
     * With fullParsing, classArray is rebuilt from the tree root first; otherwise the cached list
     * is reused. Each call refills filterArray from scratch and updates lastClass and lastLine
     * through getClassName(pattern).
     */
    private void applyFilters(boolean fullParsing) {
        if (fullParsing) {
            classArray.clear();
            addClasses((DefaultMutableTreeNode) rootFrame.sourceTree.getModel().getRoot(), classArray);
        }
        filterArray.clear();

        final String className = getClassName(pattern);
        for (int i = 0; i < classArray.size(); i++) {
            UserObject uo = (UserObject) classArray.get(i);
            try {
                boolean isItemVisible = true;
                isItemVisible = BreakpointDialog.checkItemAndPattern(uo.name, className);
                if (!isItemVisible) continue;
                filterArray.add(uo);
                // The check runs after each add: at the 201st match the size passes 200, so the
                // more entry is appended and filtering ends.
                if (MAX_Results >= filterArray.size()) continue;
                filterArray.add(more);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateClassComboBox() {
        try {
            final JTextComponent cbEditor = (JTextComponent) comboClass.getEditor().getEditorComponent();
            pattern = cbEditor.getText();
            final int caretPosition = cbEditor.getCaretPosition();
            // Rebuilding the items can change the editor's text and caret, so both are saved
            // before and restored after.
            initSources(false);

            cbEditor.setText(pattern);
            cbEditor.setCaretPosition(caretPosition);

            /* The timer collapses several keystrokes into one popup refresh. */
            if (comboClassSearchTimer == null) {
                // The timer is created once and does not repeat; each later call restarts it, so
                // its action fires 500 ms after the last update. Hiding and then showing the popup
                // brings it up again for the new items, or keeps it closed after Enter.
                comboClassSearchTimer = new Timer(500, new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        if (comboClass.isDisplayable()) {
                            comboClass.setPopupVisible(false);
                            comboClass.setPopupVisible(hideClassPopUp);
                        }
                    }
                });
                comboClassSearchTimer.setRepeats(false);
                comboClassSearchTimer.start();
            } else

                comboClassSearchTimer.restart();

            // The popup is also shown right away, and the timer later hides it or shows it again.
            if (comboClass.isDisplayable()) {
                comboClass.setPopupVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the combo and refills it from filterArray after filtering. When the pattern is null,
     * empty or a single space, a blank string item goes first; getClassName() treats it as no
     * choice and the renderer draws it as an empty label.
     */
    private void initSources(boolean full) {
        comboClass.removeAllItems();
        applyFilters(full);
        if ((pattern == null) || (pattern.equals("")) || (pattern.equals(" ")))
            comboClass.addItem("");
        for (int i = 0; i < filterArray.size(); i++) {
            UserObject uo = (UserObject) filterArray.get(i);
            comboClass.addItem(uo);
        }
    }

    /**
     * Attaches the key listener that drives filtering; a null editor is ignored.
     */
    void configureCbEditor(final ComboBoxEditor comboEditor) {
        if (comboEditor != null) {
            final JTextComponent cbEditor = (JTextComponent) comboEditor.getEditorComponent();
            cbEditor.addKeyListener(new EditorKeyListener());
        }
    }

    /**
     * Returns the choosen class.
     */
    public UserObject getClassName() {
        // Only UserObject items count as a choice, so the blank string item, or free text left in
        // the editor, gives null.
        final Object objuo = comboClass.getSelectedItem();
        if (objuo instanceof UserObject) {
            final UserObject uo = (UserObject) objuo;
            if (uo == null)
                return null;
            return uo;
        }
        return null;
    }

    /**
     * Drives filtering: Backspace and Delete filter again when released, while other typed
     * characters filter again through keyTyped; every release also sets hideClassPopUp.
     */
    public class EditorKeyListener implements KeyListener {
        public void keyPressed(final KeyEvent e) {
        }


        public void keyReleased(final KeyEvent e) {
            // The popup is shown again by default; only Enter turns this off, so the pending timer
            // leaves the popup closed.
            hideClassPopUp = true;
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    hideClassPopUp = false;
                    break;

                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_DELETE:
                    updateClassComboBox();
                    break;
                default:
                    break;
            }
        }

        /**
         * Invoked whenever the user types a Key, i.e. presses and releases a key. Pressing of keys
         * does not generate events until its released. Sometimes some keys like the arrow keys
         * do not generate any events like KeyEvent.VK_RIGHT or KeyEvent.VK_UP are not captured here.
         * @param event : KeyEvent instance.
         */
        public void keyTyped(final KeyEvent event) {
            //this is done because all keyboard updates are made
            // after the event has been processed.. this method lets
            // the keyboard update complete and then update the combobox
            // keeps the editor's text in sync with the combobox
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateClassComboBox();
                }
            });
        }
    }

    /**
     * Draws UserObject items through the default renderer, with shortened text and the full name
     * as tooltip. A value of another type at index 0 or below, such as the blank first item, gives
     * an empty label with no output; at higher indexes an exception is printed and an empty label
     * is returned.
     */
    class ComboboxListRenderer implements ListCellRenderer {
        // The default renderer
        private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

        /**
         * Provides the list cell renderer to display the elements in drop down combobox.
         */
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            JLabel lblItem = new JLabel();
            try {
                if (value instanceof UserObject) {
                    final UserObject uo = (UserObject) value;
                    String name = uo.name;
                    // as we don't want to change the actual object set the text on the
                    // renderer directly
                    lblItem = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);
                    setItemNameAndTooltype(lblItem, name);
                } else
                    if (index > 0)
                        throw new Exception("Object in position: " + index + " is not of type UserObject. It is : "
                                + value);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return lblItem;
        }

        /**
         * Utility method to set the items name and tooltype.
         * @param lblItem : the Label which needs to be filled with the content
         * @param name : the name of the item.
         */
        private void setItemNameAndTooltype(final JLabel lblItem, String name) {
            lblItem.setToolTipText(name);
            // For example, a 100-character name shows its first 80 characters followed by ...,
            // while the tooltip keeps all 100.
            if (name.length() > MAX_LENGTH) {
                name = name.substring(0, MAX_LENGTH);
                name += "...";
            }
            lblItem.setText(name);
        }
    }


}
