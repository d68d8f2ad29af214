/*
 * Builds the debugger's whole Swing window and wires each control to a listener. `init()` creates
 * the menus, toolbars, trees, list and split panes. Most controls send a fixed action command to
 * `main`, while a few go to a shared `FilterActionListener` or to their own action objects.
 * `initFrame()` must run after `init()`, because it places the `menuBar` and `verticalSplit` that
 * `init()` builds into a single static `JFrame`. Plugins named in
 * `PluginInterface.pluginClassNames` are loaded into `plugins`, each with a submenu whose commands
 * `getActionCommand` encodes and `actionPerformed` decodes, while `updatePluginButtons` enables
 * Start and Stop from plugin state.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.gui.handlers.HeapHandler;
import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.jpda.BreakpointInfo;
import com.sap.ims.debug.plugins.PluginInterface;
import com.sap.ims.debug.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * 
 * GUI class. <br>
 * <br>
 * The MainFrame class contains all GUI items and their initialization: menus,
 * toolbars, buttons, trees, text areas and split panes.
 * 
 */

public class MainFrame {

	/**
	 * The one window of the process. It is static, so every `MainFrame` shares it, and `initFrame`
	 * builds it only while it is still null.
	 */
	public static JFrame frame;

	static final String VERSION = "1.0";

	/**
	 * The title is the fixed name followed by `VERSION`, so changing `VERSION` changes the window
	 * title.
	 */
	public static final String FRAME_TITLE = "SAP Light Debugger " + VERSION;

	/**
	 * Label shared by the customize buttons of the Variables, Classloaders and Expressions tabs;
	 * the variables button sends "FiltersFull" and the other two send "Filters".
	 */
	private static final String FILTERS = "Customize View";

	/**
	 * Declared as a `JTree`; `init` gives it the root node "Expressions" and an
	 * `ExpressionsTreeSelectionListener`.
	 */
	public JTree expressionsList;

	public JTextArea expressionsTextArea;

	/**
	 * Backed by a `DefaultListModel` and drawn by `BreakPointListCellRenderer`, which paints each
	 * entry as a `BreakpointInfo`.
	 */
	public javax.swing.JList breakpointsList;

	public JTree variableTree;

	public JTabbedPane leftTopTabs;

	public JTextArea variableTextArea;

	public JTree threadTree;

	/**
	 * The same listener instance that `init` attaches to `threadTree`, kept so it can be reached
	 * later.
	 */
	public ThreadThreeMouseListener threadTreeMouseListener;

	public JTree classloadersTree;

	public JTree sourceTree;

	public JTabbedPane tabbedSourcePane;

	public JTextField threadStatusBar;

	/**
	 * Set by the source tab listener to the selected tab's tooltip and cleared when no tab is
	 * selected.
	 */
	public JTextField sourceStatusBar;

	/**
	 * Root of the window content, with `horizontSplit` on top and `sourceSplit` below; `initFrame`
	 * adds it to the content pane.
	 */
	public JSplitPane verticalSplit;

	public JPanel sourcePanel;

	public JSplitPane sourceSplit;

	/**
	 * Read only in `windowOpened`, which checks it for null before moving its divider.
	 */
	private JSplitPane consoleSplit;

	public JPanel consolePanel;

	/**
	 * Read-only pane inside `consolePanel`'s scroll pane, with the caret set to the start.
	 */
	public JEditorPane consoleArea;

	// Menu
	public JMenuBar menuBar;

	/**
	 * Holds one submenu per loaded plugin, titled with the plugin's name; `updatePluginButtons`
	 * finds each submenu here by that title.
	 */
	public JMenu pluginMenu;

	public JMenuItem menuItemConnect;

	public JMenuItem menuItemDisconnect;

	public JMenuItem menuItemExit;

	public JMenuItem menuItemSource;

	public JMenuItem menuItemTitle;

	public JMenuItem menuFind;

	public JMenuItem menuGoToLine;

	public JMenuItem menuOpenClass;

	public JMenuItem menuOpenSource;

	public JMenuItem menuOpenJars;

	public JMenuItem menuImportComponentInfo;

	public JMenuItem menuExportComponentInfo;

	public JMenuItem menuCleanComponentInfo;

	public JMenuItem menuHelpTopics;

	public JMenuItem protectionMenu;

	public JMenuItem menuItemAbout;

	public JMenuItem menuItemVMDetails;

	public JMenuItem menuItemDebuggeeTrace;

	public JMenuItem menuLogsTraces;

	public JMenuItem menuP4Logs;

	public JMenuItem menuOptions;

	// buttons
	public JButton buttonResume;

	public JButton buttonStepInto;

	public JButton buttonStepOver;

	public JButton buttonStepOut;

	public JButton buttonRemove;

	public JButton buttonRemoveAll;

	public JButton buttonDeactivate;

	public JButton buttonDeactivateAll;

	public JButton buttonActivate;

	public JButton buttonRefresh;

	public JButton buttonAdd;

	public JButton buttonShowStatic;

	public JButton buttonFilters;

	public JButton buttonRefreshClassLoaders;

	public JButton buttonShowThreads;

	public JButton buttonRemoveTab;

	public JButton buttonSaveTab;

	public JButton buttonSaveAllTab;

	public JButton buttonCompile;

	public JButton buttonSourceCheck;

	public JButton perforceButton;

	public JButton decompileButton;

	public JButton buttonInfo;

	public JButton buttonExpressionsRemove;

	public JButton buttonExpressionsRemoveAll;

	public JButton buttonExpressionsRefresh;

	public JButton buttonExpressionsAdd;

	LightDebugger main;

	/**
	 * Maps a plugin's `getName()` to its instance. `initPlugin` fills it and refuses a second
	 * plugin with the same name; `actionPerformed` and `updatePluginButtons` look plugins up here.
	 */
	public Hashtable plugins = new Hashtable();

	public String lastSelectedExpression = "";

	/**
	 * The four operation names serve both as the plugin menu item labels and as the middle part of
	 * their action commands, and `actionPerformed` compares against them.
	 */
	public static final String PLUGIN_START = "Start";

	public static final String PLUGIN_STOP = "Stop";

	public static final String PLUGIN_CONFIGURE = "Configure";

	public static final String PLUGIN_ABOUT = "About";

	/**
	 * Prefix and separator of plugin action commands; for example, `getActionCommand("Stop",
	 * "Demo")` gives "plugin_Stop_Demo".
	 */
	public static final String PLUGIN_PREFIX = "plugin_";

	public static final String PLUGIN_SEPARATOR = "_";

	/**
	 * Only stores `main`; no Swing component exists until `init` runs.
	 */
	public MainFrame(LightDebugger main) {
		this.main = main;
	}

	/**
	 * Builds every component into the fields above. It must run before `initFrame`, and it calls
	 * `main`'s refresh methods at its end, once all trees, lists and text areas exist.
	 */
	protected void init() {
		// action listener common for buttons which have repetitive actions
		FilterActionListener al = new FilterActionListener(main);
		al.addFilter("connect");
		al.addFilter("RefreshClassLoaders");
		al.addFilter("compile");
		al.addFilter("metadataInfo");

		menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("Main");
		menuItemConnect = new JMenuItem("Connect");
		// The action command string is what the listener receives, so each string here has to
		// match the one the listener checks.
		menuItemConnect.setActionCommand("connect");
		menuItemConnect.addActionListener(al);
		fileMenu.add(menuItemConnect);

		menuItemDisconnect = new JMenuItem("Disconnect");
		menuItemDisconnect.setActionCommand("disconnect");
		menuItemDisconnect.addActionListener(main);
		// Starts disabled.
		menuItemDisconnect.setEnabled(false);
		fileMenu.add(menuItemDisconnect);

		fileMenu.addSeparator();
		// The second constructor argument is the item's mnemonic key; no accelerator is set for
		// Exit.
		menuItemExit = new JMenuItem("Exit", KeyEvent.VK_F4);
		menuItemExit.setActionCommand("exit");
		menuItemExit.addActionListener(main);
		fileMenu.add(menuItemExit);

		menuBar.add(fileMenu);

		JMenu navigateMenu = new JMenu("Navigate");
		menuGoToLine = new JMenuItem("Go To Line (Ctrl+G, Ctrl+L)");
		menuGoToLine.setActionCommand("GoToLine");
		menuGoToLine.addActionListener(main);
		navigateMenu.add(menuGoToLine);

		menuFind = new JMenuItem("Find (Ctrl+F)");
		menuFind.setActionCommand("Find");
		menuFind.addActionListener(main);
		navigateMenu.add(menuFind);

		navigateMenu.addSeparator();

		menuOpenClass = new JMenuItem("Open Class");
		menuOpenClass.setActionCommand("openclass");
		menuOpenClass.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_I,
				java.awt.event.InputEvent.CTRL_MASK));

		menuOpenClass.addActionListener(main);
		navigateMenu.add(menuOpenClass);

		menuOpenSource = new JMenuItem("Open Source");
		menuOpenSource.setActionCommand("opensource");
		menuOpenSource.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N,
				java.awt.event.InputEvent.CTRL_MASK));

		menuOpenSource.addActionListener(main);
		navigateMenu.add(menuOpenSource);

		menuOpenJars = new JMenuItem("Open Classpath");
		menuOpenJars.setActionCommand("openjars");
		menuOpenJars.addActionListener(main);
		navigateMenu.add(menuOpenJars);

		navigateMenu.addSeparator();

		// COMPONENT DESCRIPTION
		menuImportComponentInfo = new JMenuItem("Import Components Info");
		menuImportComponentInfo.setActionCommand("menuImportComponentInfo");
		menuImportComponentInfo.addActionListener(main);
		navigateMenu.add(menuImportComponentInfo);
		
		menuExportComponentInfo = new JMenuItem("Export Components Info");
		menuExportComponentInfo.setActionCommand("menuExportComponentInfo");
		menuExportComponentInfo.addActionListener(main);
		navigateMenu.add(menuExportComponentInfo);
		
		menuCleanComponentInfo = new JMenuItem("Clear Components Info");
		menuCleanComponentInfo.setActionCommand("menuCleanComponentInfo");
		menuCleanComponentInfo.addActionListener(main);
		navigateMenu.add(menuCleanComponentInfo);
		
		menuBar.add(navigateMenu);

		JMenu additionalMenu = new JMenu("Additional");
		menuItemTitle = new JMenuItem("Set Frame Title");
		menuItemTitle.setActionCommand("Setframetitle");
		menuItemTitle.addActionListener(main);
		additionalMenu.add(menuItemTitle);

		menuItemSource = new JMenuItem("Set Source Path");
		menuItemSource.setActionCommand("SourcePath");
		menuItemSource.addActionListener(main);
		additionalMenu.add(menuItemSource);

		// HEAP DUMPS
		additionalMenu.addSeparator();
		JMenuItem menuItemEnableHeapDump = new JMenuItem("Enable Heap Dumps");
		// Bypasses `main`: the anonymous listener calls `HeapHandler.setEnabledHeapDumps(true)`
		// directly and sets no action command.
		menuItemEnableHeapDump.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				HeapHandler.setEnabledHeapDumps(true);
			}
		});
		additionalMenu.add(menuItemEnableHeapDump);
		// HEAP DUMPS

		additionalMenu.addSeparator();
		menuItemVMDetails = new JMenuItem("Debuggee Details");
		menuItemVMDetails.setActionCommand("VMDetails");
		menuItemVMDetails.addActionListener(main);
		// Starts disabled, like Disconnect.
		menuItemVMDetails.setEnabled(false);
		additionalMenu.add(menuItemVMDetails);

		menuItemDebuggeeTrace = new JMenuItem("Debuggee Trace");
		menuItemDebuggeeTrace.setActionCommand("Debuggee Trace");
		menuItemDebuggeeTrace.addActionListener(main);
		menuItemDebuggeeTrace.setEnabled(false);
		additionalMenu.add(menuItemDebuggeeTrace);
		additionalMenu.addSeparator();
		menuLogsTraces = new JMenuItem("Logs and Traces");
		menuLogsTraces.setActionCommand("Logs and Traces");
		menuLogsTraces.addActionListener(main);
		menuLogsTraces.setEnabled(true);
		additionalMenu.add(menuLogsTraces);

		// Built only when `PerforceInterface.hasPerforce()` is true; otherwise `menuP4Logs` stays
		// null, so any code using it must check for null.
		if (PerforceInterface.hasPerforce()) {
			menuP4Logs = new JMenuItem("P4 Traces");
			menuP4Logs.setActionCommand("P4 Logs and Traces");
			menuP4Logs.addActionListener(main);
			menuP4Logs.setEnabled(true);
			additionalMenu.add(menuP4Logs);
		}

		menuOptions = new JMenuItem("Options");
		menuOptions.setActionCommand("Options");
		menuOptions.addActionListener(main);
		menuOptions.setEnabled(true);
		additionalMenu.add(menuOptions);

		menuBar.add(additionalMenu);

		pluginMenu = new JMenu("Plugins");

		// 1. Initialize plugins
		List listPlugins = new ArrayList();

		// A class that `initPlugin` cannot load, instantiate or register returns null and is
		// simply left out of the menu.
		for (int i = 0; i < PluginInterface.pluginClassNames.length; i++) {
			String className = PluginInterface.pluginClassNames[i];
			JMenu jmenu = initPlugin(className);
			if (jmenu != null) {
				listPlugins.add(jmenu);
			}
		}

		JMenu[] arrayPlugins = (JMenu[]) listPlugins.toArray(new JMenu[listPlugins.size()]);
		// Submenus are ordered by title using `String.compareTo`, which is case-sensitive: "Zeta"
		// sorts before "alpha" because uppercase letters come first.
		Arrays.sort(arrayPlugins, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				JMenu menu1 = (JMenu) obj1;
				JMenu menu2 = (JMenu) obj2;

				return menu1.getText().compareTo(menu2.getText());
			}
		});
		// The submenus must be in `pluginMenu` before `updatePluginButtons` runs below, since it
		// locates each one there by its title.
		for (int i = 0; i < arrayPlugins.length; i++) {
			JMenu pluginItem = arrayPlugins[i];
			pluginMenu.add(pluginItem);
		}

		// enable or disable the start/stop items of each plugin
		updatePluginButtons();
		menuBar.add(pluginMenu);

		// survey menu
		if (LightDebugger.WEBSTART_MODE) {
			// The Survey menu is added only in `WEBSTART_MODE`.
			JMenu surveyMenu = new javax.swing.JMenu("Survey");
			JMenuItem menuSurvey = new javax.swing.JMenuItem("Send your feeback");
			menuSurvey.setActionCommand("Send your feeback to us");
			menuSurvey.addActionListener(main);
			surveyMenu.add(menuSurvey);
			menuBar.add(surveyMenu);

		}

		JMenu helpMenu = new JMenu("Help");

		menuHelpTopics = new JMenuItem("Help Topics");
		// Help Topics sends the command "DebugParameters".
		menuHelpTopics.setActionCommand("DebugParameters");
		menuHelpTopics.addActionListener(main);
		helpMenu.add(menuHelpTopics);

		protectionMenu = new JMenuItem("Terms of use");
		protectionMenu.setActionCommand("security");
		protectionMenu.addActionListener(main);
		helpMenu.add(protectionMenu);
		helpMenu.addSeparator();

		menuItemAbout = new JMenuItem("About");
		menuItemAbout.setActionCommand("about");
		menuItemAbout.addActionListener(main);
		helpMenu.add(menuItemAbout);
		menuBar.add(helpMenu);

		// Panel with toolbar and threadtree
		JPanel debugPanel = new JPanel();
		// Thread area layout: the debug toolbar goes north, the thread tree in the center and
		// `threadStatusBar` south.
		debugPanel.setOpaque(false);

		debugPanel.setLayout(new BorderLayout());
		debugPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(2, 2, 2, 2, java.awt.Color.gray));

		JToolBar toolbarDebug = new JToolBar();
		toolbarDebug.setMaximumSize(new Dimension(10, 550));
		toolbarDebug.setRollover(true);
		// 2. Add show thread, resume, step out, step into, steo over buttons to
		// toolbar
		buttonShowThreads = new JButton("Show Suspended");
		buttonShowThreads.setActionCommand("ShowThread");
		buttonShowThreads.addActionListener(main);
		toolbarDebug.add(buttonShowThreads);

		// One action object serves both the button click and the F8 key binding.
		LightDebugger.ActionResume actionResume = new LightDebugger.ActionResume(main);
		buttonResume = new JButton("Resume");
		// `WHEN_IN_FOCUSED_WINDOW` makes F8 work while any component of the window has focus, and
		// the `true` argument fires on key release rather than press. The name "resume" links this
		// `InputMap` entry to the `ActionMap` entry below.
		buttonResume.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true), "resume");
		buttonResume.getActionMap().put("resume", actionResume);
		buttonResume.addActionListener(actionResume);
		buttonResume.setToolTipText("Resume");
		toolbarDebug.add(buttonResume);
		// Two separators set Resume apart from the three step buttons.
		toolbarDebug.addSeparator();
		toolbarDebug.addSeparator();

		LightDebugger.ActionStepOut actionStepOut = new LightDebugger.ActionStepOut(main);
		buttonStepOut = new JButton("Step Out");
		buttonStepOut.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true), "stepout");

		buttonStepOut.getActionMap().put("stepout", actionStepOut);
		buttonStepOut.addActionListener(actionStepOut);
		buttonStepOut.setToolTipText("Step Out");
		// A click notifies both the action and `al`. The F7 key binding goes through the
		// `ActionMap` and invokes only `actionStepOut`, so keyboard steps never reach `al`; the
		// same holds for F5 and F6 below.
		buttonStepOut.addActionListener(al);
		toolbarDebug.add(buttonStepOut);

		LightDebugger.ActionStepInto actionStepInto = new LightDebugger.ActionStepInto(main);
		buttonStepInto = new JButton("Step Into");
		buttonStepInto.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, true), "stepinto");
		buttonStepInto.getActionMap().put("stepinto", actionStepInto);
		buttonStepInto.addActionListener(actionStepInto);
		buttonStepInto.setToolTipText("Step Into");
		buttonStepInto.addActionListener(al);
		toolbarDebug.add(buttonStepInto);

		LightDebugger.ActionStepOver actionStepOver = new LightDebugger.ActionStepOver(main);
		buttonStepOver = new JButton("Step Over");
		buttonStepOver.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true), "stepover");
		buttonStepOver.getActionMap().put("stepover", actionStepOver);
		buttonStepOver.addActionListener(actionStepOver);

		buttonStepOver.setToolTipText("Step Over");
		buttonStepOver.addActionListener(al);

		toolbarDebug.add(buttonStepOver);

		// 3. Add left centered panel + threadTree describing debuggee threads

		DefaultMutableTreeNode threadRoot = new DefaultMutableTreeNode("Debuggee");

		// The thread tree's model starts with just the root node "Debuggee".
		DefaultTreeModel threadModel = new DefaultTreeModel(threadRoot);
		threadTree = new JTree(threadModel);
		threadTree.setCellRenderer(new MyTreeCellRenderer());
		threadTree.setAutoscrolls(true);
		threadTree.setExpandsSelectedPaths(true);
		threadTree.setShowsRootHandles(false);
		// A double click expands or collapses a node.
		threadTree.setToggleClickCount(2);
		threadTree.setRootVisible(true);
		threadTree.setScrollsOnExpand(true);
		threadTree.setEditable(false);
		threadTreeMouseListener = new ThreadThreeMouseListener(main);
		threadTree.addMouseListener(threadTreeMouseListener);
		// Discontiguous selection lets several unrelated thread nodes be selected at once.
		threadTree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		JScrollPane threadTreeScroller = new JScrollPane(threadTree);
		// create main Panel for hold debugger's panel

		debugPanel.add(toolbarDebug, java.awt.BorderLayout.NORTH);
		debugPanel.add(threadTreeScroller, java.awt.BorderLayout.CENTER);
		// Each scroller in `init` gets a `ScrollAdjustmentListener` on both its bars, built with
		// the component it scrolls.
		threadTreeScroller.getHorizontalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(threadTree));

		threadTreeScroller.getVerticalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(threadTree));

		threadStatusBar = new JTextField();
		threadStatusBar.setEditable(false);
		threadStatusBar.setText("");
		debugPanel.add(threadStatusBar, java.awt.BorderLayout.SOUTH);
		// end second item(main_debugerPanel)

		JPanel tabbedThreadsPane = debugPanel;
		// 4. Create left tabbed pane
		leftTopTabs = new JTabbedPane();
		// Tabs are added in the order Variables, Breakpoints, Classloaders, Expressions, which
		// gives indexes 0 to 3.
		leftTopTabs.setBorder(javax.swing.BorderFactory.createMatteBorder(2, 2, 2, 2, java.awt.Color.gray));

		// Variables TAB*****************************************************************************************************
		JToolBar toolbarVar = new JToolBar();
		toolbarVar.setMaximumSize(new Dimension(10, 550));
		toolbarVar.setRollover(true);

		// Shown under the variable tree in `variablePanel`'s SOUTH region.
		variableTextArea = new JTextArea();

		DefaultMutableTreeNode variableRoot = new DefaultMutableTreeNode("Variables");
		DefaultTreeModel variableModel = new DefaultTreeModel(variableRoot);
		// A `VariableTree` built with `main`. Unlike the other trees, it shows root handles.
		variableTree = new VariableTree(variableModel, main);
		variableTree.setCellRenderer(new MyTreeCellRenderer());
		variableTree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		variableTree.setAutoscrolls(true);
		variableTree.setExpandsSelectedPaths(true);
		variableTree.setShowsRootHandles(true);
		variableTree.setToggleClickCount(2);
		variableTree.setRootVisible(true);
		variableTree.setScrollsOnExpand(true);
		variableTree.setEditable(false);
		
		JScrollPane variableTreeView = new JScrollPane(variableTree);
		variableTreeView.getHorizontalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(variableTree));

		variableTreeView.getVerticalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(variableTree));

		variableTreeView.setDoubleBuffered(true);

		variableTextArea.setBorder(javax.swing.BorderFactory.createMatteBorder(3, 1, 1, 1, java.awt.Color.GRAY));

		JPanel variablePanel = new JPanel();
		variablePanel.setOpaque(false);
		variablePanel.setLayout(new BorderLayout());
		// A `BorderLayout` region holds one component, so adding `toolbarVariables` to NORTH below
		// takes this slot over from `toolbarVar`.
		variablePanel.add(toolbarVar, BorderLayout.NORTH);
		variablePanel.add(variableTreeView, BorderLayout.CENTER);
		variablePanel.add(variableTextArea, BorderLayout.SOUTH);

		JToolBar toolbarVariables = new JToolBar();
		toolbarVariables.setMaximumSize(new Dimension(10, 550));
		toolbarVariables.setRollover(true);

		buttonShowStatic = new JButton("Show Static");
		buttonShowStatic.setActionCommand("ShowStatic");
		buttonShowStatic.addActionListener(main);

		buttonFilters = new JButton(FILTERS);
		toolbarVariables.add(buttonFilters);
		buttonFilters.setActionCommand("FiltersFull");
		buttonFilters.addActionListener(main);

		variablePanel.add(toolbarVariables, BorderLayout.NORTH);
		// Arguments are the tab title, no icon, the panel and the tooltip.
		leftTopTabs.addTab("Variables", null, variablePanel, "Local variables");

		// Breakpoints TAB*****************************************************************************************************
		JToolBar toolbarBreakpoints = new JToolBar();
		toolbarBreakpoints.setMaximumSize(new Dimension(10, 550));
		toolbarBreakpoints.setRollover(true);

		buttonAdd = new JButton("Add");
		toolbarBreakpoints.add(buttonAdd);
		buttonAdd.setActionCommand("addbreak");
		buttonAdd.addActionListener(main);

		buttonRemove = new JButton("Remove");
		toolbarBreakpoints.add(buttonRemove);
		buttonRemove.setActionCommand("removebreak");
		buttonRemove.addActionListener(main);

		buttonRemoveAll = new JButton("Remove All");
		toolbarBreakpoints.add(buttonRemoveAll);
		buttonRemoveAll.setActionCommand("deleteallbreaks");
		buttonRemoveAll.addActionListener(main);

		toolbarBreakpoints.addSeparator();

		buttonDeactivate = new JButton("Deactivate");
		toolbarBreakpoints.add(buttonDeactivate);
		buttonDeactivate.setActionCommand("Deactivate");
		buttonDeactivate.addActionListener(main);

		buttonDeactivateAll = new JButton("Deactivate All");
		toolbarBreakpoints.add(buttonDeactivateAll);
		buttonDeactivateAll.setActionCommand("Deactivate All");
		buttonDeactivateAll.addActionListener(main);

		buttonActivate = new JButton("Activate");
		toolbarBreakpoints.add(buttonActivate);
		buttonActivate.setActionCommand("Activate");
		buttonActivate.addActionListener(main);

		buttonRefresh = new JButton("Refresh");
		toolbarBreakpoints.addSeparator();
		toolbarBreakpoints.add(buttonRefresh);
		buttonRefresh.setActionCommand("refreshbreacks");
		buttonRefresh.addActionListener(main);

		// The same model object is passed to `BreakpointMouseAdapter`, so the adapter works on
		// exactly the entries the list shows.
		DefaultListModel listBreakpointsModel = new DefaultListModel();
		breakpointsList = new javax.swing.JList(listBreakpointsModel);
		// Any set of breakpoints can be selected, including ranges with gaps.
		breakpointsList.getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		breakpointsList.setLayoutOrientation(javax.swing.JList.VERTICAL);

		breakpointsList.setVisibleRowCount(-1);
		breakpointsList.addMouseListener(new BreakpointMouseAdapter(main, listBreakpointsModel));

		// The renderer is given this `MainFrame`.
		breakpointsList.setCellRenderer(new BreakPointListCellRenderer(this));
		JScrollPane breakpointsScroller = new JScrollPane(breakpointsList);
		breakpointsScroller.getHorizontalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(breakpointsList));
		breakpointsScroller.getVerticalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(breakpointsList));

		JPanel breakPanel = new JPanel();
		breakPanel.setLayout(new BorderLayout());

		breakPanel.add(toolbarBreakpoints, BorderLayout.NORTH);
		breakPanel.add(breakpointsScroller, BorderLayout.CENTER);
		leftTopTabs.addTab("Breakpoints", null, breakPanel, "Breakpoints");

		leftTopTabs.setOpaque(false);

		// Classloaders TAB*****************************************************************************************************
		JToolBar toolbarClassloaders = new JToolBar();
		toolbarClassloaders.setMaximumSize(new Dimension(10, 550));
		toolbarClassloaders.setRollover(true);

		DefaultMutableTreeNode classloadersRoot = new DefaultMutableTreeNode("Classloaders");

		DefaultTreeModel classloadersModel = new DefaultTreeModel(classloadersRoot);
		classloadersTree = new JTree(classloadersModel);
		classloadersTree.setCellRenderer(new MyTreeCellRenderer());
		classloadersTree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		classloadersTree.setAutoscrolls(true);
		classloadersTree.setExpandsSelectedPaths(true);
		classloadersTree.setShowsRootHandles(false);
		classloadersTree.setToggleClickCount(2);
		classloadersTree.setRootVisible(true);
		classloadersTree.setScrollsOnExpand(true);
		classloadersTree.setEditable(false);
		// Selecting a classloader node notifies a `ClassloadersTreeSelectionListener` built with
		// `main`.
		classloadersTree.addTreeSelectionListener(new ClassloadersTreeSelectionListener(main));
		JScrollPane classloaderTreeView = new JScrollPane(classloadersTree);

		JPanel classloadersPanel = new JPanel();
		classloadersPanel.setOpaque(false);
		classloadersPanel.setLayout(new BorderLayout());
		classloadersPanel.add(toolbarClassloaders, BorderLayout.NORTH);
		classloadersPanel.add(classloaderTreeView, BorderLayout.CENTER);

		JToolBar toolbarClassloaderActions = new JToolBar();
		toolbarClassloaderActions.setMaximumSize(new Dimension(10, 550));
		toolbarClassloaderActions.setRollover(true);

		JButton buttonFiltersClassloaders = new JButton(FILTERS);
		buttonFiltersClassloaders.setActionCommand("Filters");
		buttonFiltersClassloaders.addActionListener(main);
		toolbarClassloaderActions.add(buttonFiltersClassloaders);
		toolbarClassloaderActions.addSeparator();
		buttonRefreshClassLoaders = new JButton("Refresh");
		toolbarClassloaderActions.add(buttonRefreshClassLoaders);
		buttonRefreshClassLoaders.setActionCommand("RefreshClassLoaders");
		buttonRefreshClassLoaders.addActionListener(al);
		// Takes the NORTH slot from `toolbarClassloaders`, added to the same panel above.
		classloadersPanel.add(toolbarClassloaderActions, BorderLayout.NORTH);
		leftTopTabs.addTab("Classloaders", null, classloadersPanel, "Classloaders on the VM");

		// Expressions TAB*****************************************************************************************************
		JToolBar toolbarExpressions = new JToolBar();
		toolbarExpressions.setMaximumSize(new Dimension(10, 550));
		toolbarExpressions.setRollover(true);

		buttonExpressionsAdd = new JButton("Add");
		toolbarExpressions.add(buttonExpressionsAdd);
		buttonExpressionsAdd.setActionCommand("addexpr");
		buttonExpressionsAdd.addActionListener(main);

		buttonExpressionsRemove = new JButton("Remove");
		toolbarExpressions.add(buttonExpressionsRemove);
		buttonExpressionsRemove.setActionCommand("removeexpr");
		buttonExpressionsRemove.addActionListener(main);

		buttonExpressionsRemoveAll = new JButton("Remove All");
		toolbarExpressions.add(buttonExpressionsRemoveAll);
		buttonExpressionsRemoveAll.setActionCommand("removeallexpr");
		buttonExpressionsRemoveAll.addActionListener(main);

		JButton buttonFiltersExpressions = new JButton(FILTERS);

		buttonFiltersExpressions.setActionCommand("Filters");
		buttonFiltersExpressions.addActionListener(main);
		toolbarExpressions.addSeparator();

		toolbarExpressions.add(buttonFiltersExpressions);

		buttonExpressionsRefresh = new JButton("Refresh");
		toolbarExpressions.addSeparator();
		toolbarExpressions.add(buttonExpressionsRefresh);
		buttonExpressionsRefresh.setActionCommand("refreshexpr");
		buttonExpressionsRefresh.addActionListener(main);

		DefaultMutableTreeNode expressionsRoot = new DefaultMutableTreeNode("Expressions");

		DefaultTreeModel expressionsModel = new DefaultTreeModel(expressionsRoot);
		expressionsList = new JTree(expressionsModel);
		expressionsList.setCellRenderer(new MyTreeCellRenderer());
		expressionsList.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		expressionsList.setAutoscrolls(true);
		expressionsList.setExpandsSelectedPaths(true);
		expressionsList.setShowsRootHandles(false);
		expressionsList.setToggleClickCount(2);
		expressionsList.setRootVisible(true);
		expressionsList.setScrollsOnExpand(true);
		expressionsList.setEditable(false);
		// Selection changes in the expressions tree are handled by an
		// `ExpressionsTreeSelectionListener` built with `main`.
		expressionsList.addTreeSelectionListener(new ExpressionsTreeSelectionListener(main));
		expressionsTextArea = new JTextArea();

		expressionsTextArea.setBorder(javax.swing.BorderFactory.createMatteBorder(3, 1, 1, 1, java.awt.Color.GRAY));

		JScrollPane expressionsScroller = new JScrollPane(expressionsList);
		expressionsScroller.getHorizontalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(expressionsList));
		expressionsScroller.getVerticalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(expressionsList));

		JPanel exprPanel = new JPanel();
		exprPanel.setLayout(new BorderLayout());
		exprPanel.add(toolbarExpressions, BorderLayout.NORTH);
		exprPanel.add(expressionsScroller, BorderLayout.CENTER);
		// `expressionsTextArea` sits below the expressions tree.
		exprPanel.add(expressionsTextArea, BorderLayout.SOUTH);

		leftTopTabs.addTab("Expressions", null, exprPanel, "Expressions");

		// end third item(expressions)
		leftTopTabs.setOpaque(false);
		// Fires on every tab switch in `leftTopTabs`, not only when Expressions is chosen, so
		// `main.refreshExpressions()` runs whichever tab is selected.
		leftTopTabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				JTabbedPane pane = (JTabbedPane) changeEvent.getSource();
				int tabNumber = pane.getSelectedIndex();
				// An index of -1 means the pane has no selected tab, for example once every tab is
				// gone.
				if (tabNumber == -1) {
					// no tab selected
					return;
				}

				main.refreshExpressions();
			}

		});


		// Left side holds the thread panel and right side holds the four tabs; the divider is
		// requested at half the width.
		JSplitPane horizontSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabbedThreadsPane, leftTopTabs);

		horizontSplit.setOneTouchExpandable(true);
		horizontSplit.setDividerLocation(0.5);

		// bottom item (source panel,console) ==============================================================
		// SOURCE AREA
		// contains separated panel with tabs holding .java
		sourcePanel = new JPanel();
		sourcePanel.setOpaque(false);
		sourcePanel.setLayout(new BorderLayout());
		tabbedSourcePane = new JTabbedPane();

		// Every source tab is expected to carry its class name as its tooltip, since this listener
		// reads the name back from the tooltip.
		tabbedSourcePane.addChangeListener(new ChangeListener() {
			// This method is called whenever the selected tab changes
			public void stateChanged(ChangeEvent evt) {
				// get selected tab at time

				JTabbedPane pane = (JTabbedPane) evt.getSource();

				// Get the index of the selected tab in the tabbed pane.
				int index = pane.getSelectedIndex();
				// -1 occurs once the last source tab is closed; the status bar is then emptied.
				if (index == -1) {
					// no source file opened
					MainFrame.this.sourceStatusBar.setText("");
					return;
				}

				// Get the tooltip of the selected tab, which holds the class name

				String className = pane.getToolTipTextAt(index);
				// For a tab with tooltip "a.b.C", the status bar shows "a.b.C".
				MainFrame.this.sourceStatusBar.setText(className);
				// The comparison ignores case, so "Source" and "SOURCE" also select the class in
				// the source tree.
				if (LightDebugger.WORKING_MODE.equalsIgnoreCase("source")) {
					// select tree item
					SourceFrame.selectInSourceTree(className);
				}
			}
		});

		// Only Close Tab goes on this top toolbar; the file and check buttons go on `newButtons`,
		// a vertical toolbar on the east side.
		JToolBar toolbarSource = new JToolBar();
		toolbarSource.setMaximumSize(new Dimension(10, 550));
		toolbarSource.setRollover(true);
		toolbarSource.setFloatable(true);

		JToolBar newButtons = new JToolBar();
		newButtons.setMaximumSize(new Dimension(10, 550));
		newButtons.setRollover(true);
		newButtons.setFloatable(true);
		newButtons.setOrientation(SwingConstants.VERTICAL);

		buttonRemoveTab = new JButton("Close Tab");
		buttonRemoveTab.setActionCommand("removesourcetab");
		buttonRemoveTab.addActionListener(main);
		toolbarSource.add(buttonRemoveTab);

		buttonSaveTab = new JButton("Save");
		buttonSaveTab.setActionCommand("save");
		buttonSaveTab.addActionListener(main);
		newButtons.add(buttonSaveTab);

		buttonSaveAllTab = new JButton("Save All");
		buttonSaveAllTab.setActionCommand("Save All");
		buttonSaveAllTab.addActionListener(main);
		newButtons.add(buttonSaveAllTab);

		newButtons.addSeparator();

		// COMPILE BUTTON
		buttonCompile = new JButton("Compile");
		buttonCompile.setActionCommand("compile");
		buttonCompile.addActionListener(al);
		newButtons.add(buttonCompile);

		// DECOMPILE BUTTON
		decompileButton = new JButton("Decompile");
		decompileButton.setActionCommand("Decompile");
		decompileButton.addActionListener(main);
		newButtons.add(decompileButton);
		newButtons.addSeparator();
		// Only the label depends on `hasPerforce()`. The action command is "Perforce" either way,
		// so `main` receives the same command under both labels.
		String perfFuncButtonLabel = "Fingerprint";
		if (PerforceInterface.hasPerforce()) {
			perfFuncButtonLabel = "Perforce";
		}
		perforceButton = new JButton(perfFuncButtonLabel);
		perforceButton.setActionCommand("Perforce");
		perforceButton.addActionListener(main);
		newButtons.add(perforceButton);

		buttonSourceCheck = new JButton("Check");
		buttonSourceCheck.setActionCommand("sourceCheck");
		buttonSourceCheck.addActionListener(main);
		newButtons.add(buttonSourceCheck);

		buttonInfo = new JButton("Info");
		buttonInfo.setActionCommand("metadataInfo");
		// Info is routed through `al`, like Compile.
		buttonInfo.addActionListener(al);

		newButtons.add(buttonInfo);

		sourceStatusBar = new JTextField();
		sourceStatusBar.setEditable(false);
		sourceStatusBar.setText("");
		sourcePanel.add(toolbarSource, BorderLayout.NORTH);
		sourcePanel.add(tabbedSourcePane, BorderLayout.CENTER);

		sourcePanel.add(sourceStatusBar, BorderLayout.SOUTH);
		// Source panel layout: the tab toolbar goes north, the tabs in the center, the status bar
		// south and the vertical buttons east.
		sourcePanel.add(newButtons, BorderLayout.EAST);

		// SOURCE SPLIT
		// contains left source tree and right tabs with the source area
		JPanel sourcePathPanel = new JPanel();

		// The source tree's model starts with just the root node "Source Path".
		DefaultMutableTreeNode sourceRoot = new DefaultMutableTreeNode("Source Path");
		DefaultTreeModel sourceModel = new DefaultTreeModel(sourceRoot);
		sourceTree = new JTree(sourceModel);

		// A single adapter serves both as mouse listener and as selection listener for the source
		// tree.
		SourceTreeMouseAdapter adapter = new SourceTreeMouseAdapter(main);
		sourceTree.addMouseListener(adapter);
		sourceTree.addTreeSelectionListener(adapter);

		sourceTree.setCellRenderer(new MyTreeCellRenderer());
		// Unlike the other trees, only one source node can be selected at a time.
		sourceTree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
		sourceTree.setAutoscrolls(true);
		sourceTree.setActionMap(null);
		sourceTree.setExpandsSelectedPaths(true);
		sourceTree.setShowsRootHandles(false);
		sourceTree.setToggleClickCount(2);
		sourceTree.setRootVisible(true);
		sourceTree.setScrollsOnExpand(true);
		sourceTree.setEditable(false);
		// Runs once `sourceTree` exists with its listeners and renderer, before the tree is placed
		// in its scroll pane.
		main.refreshSourceTree();
		JScrollPane sourceTreeView = new JScrollPane(sourceTree);
		sourceTreeView.getHorizontalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(sourceTree));
		sourceTreeView.getVerticalScrollBar().addAdjustmentListener(new ScrollAdjustmentListener(sourceTree));

		sourcePathPanel.setOpaque(false);
		sourcePathPanel.setLayout(new BorderLayout());
		sourcePathPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(2, 2, 2, 2, java.awt.Color.gray));
		sourcePathPanel.add(sourceTreeView, BorderLayout.CENTER);

		// consoleArea contains p4 log traces which is not visisble by default
		consoleArea = new JEditorPane();
		consoleArea.setEditable(false);
		// Caret at the start.
		consoleArea.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane();

		scrollPane.getViewport().add(consoleArea);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		consolePanel = new JPanel();
		consolePanel.setOpaque(false);
		consolePanel.setLayout(new BorderLayout());
		JTextField field = new JTextField(5);
		field.setText("P4 Traces");
		field.setEditable(false);
		// A fixed, read-only header field above the console's scroll pane.
		consolePanel.add(field, BorderLayout.NORTH);
		consolePanel.add(scrollPane, BorderLayout.CENTER);
		consolePanel.setBorder(BorderFactory.createEtchedBorder());

		JComponent sourceCodeP4ConsoleSplit = null;
		sourceCodeP4ConsoleSplit = sourcePanel;
		// The source tree panel goes left and `sourcePanel` right.
		sourceSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sourcePathPanel, sourceCodeP4ConsoleSplit);

		sourceSplit.setOneTouchExpandable(true);
		// Location 0 pushes the divider fully left, so at first only the source panel is visible;
		// `windowOpened` sets it to 0.0 again once the window is shown.
		sourceSplit.setDividerLocation(0);

		// Top half holds the thread and tab area, bottom half the source area.
		verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, horizontSplit, sourceSplit);

		verticalSplit.setOneTouchExpandable(true);

		verticalSplit.repaint();

		// These refresh calls come last, when every tree, list and text area they could touch has
		// been created.
		main.refreshThreads();
		main.refreshBreakPoints();
		main.refreshExpressions();
		main.refreshVariables(null);
	}

	/**
	 * Loads a plugin class by name, instantiates it through its no-argument constructor and
	 * registers it in `plugins`. It returns a submenu with Start, Stop, Configure and About items,
	 * or null with a console message when the class is missing, cannot be instantiated, is not a
	 * `PluginInterface`, or reuses a registered name.
	 */
	private JMenu initPlugin(String aClassName) {
		int pos = aClassName.lastIndexOf('.');
		Class aPluginClass = null;
		try {
			try {
				aPluginClass = java.lang.Class.forName(aClassName);
			} catch (java.lang.ClassNotFoundException ex) {
				// A name with no dot has no shorter form to retry, so the exception goes to the
				// outer catch, which logs it and returns null.
				if (pos == -1) {
					// default package
					throw ex;
				}
				// Retries with the simple name: "com.x.DemoPlugin" becomes "DemoPlugin", looked up
				// in the default package.
				String fixedClassName = aClassName.substring(pos + 1);
				aPluginClass = java.lang.Class.forName(fixedClassName);
			}
		} catch (java.lang.ClassNotFoundException ex) {
			System.out.println("ERROR : " + aClassName);
			System.out.println(ex.toString());
			return null;
		}
		Object object = null;

		try {
			object = aPluginClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}
		if ((object instanceof PluginInterface) == false) {
			System.out.println("ERROR : " + aClassName + " is not a plugin class ");
			return null;
		}
		final PluginInterface pluginInterface = (PluginInterface) object;

		String pluginName = pluginInterface.getName();
		// The first plugin registered under a name keeps it; the later instance is dropped without
		// a menu.
		if (plugins.containsKey(pluginName)) {
			System.out.println("ERROR : " + pluginName + " duplicate plugins with this name ");
			return null;
		}
		// Registered before its menu exists, so `plugins` and `pluginMenu` stay in step only when
		// this method returns non-null.
		plugins.put(pluginName, pluginInterface);

		JMenu jmenu = new JMenu(pluginName);
		jmenu.setEnabled(true);

		JMenuItem start = new JMenuItem(PLUGIN_START);
		// `getText()` equals `PLUGIN_START`, so a plugin named "Demo" gets the command
		// "plugin_Start_Demo"; the other three items follow the same pattern.
		start.setActionCommand(getActionCommand(start.getText(), pluginName));
		start.addActionListener(this.main);
		jmenu.add(start);

		JMenuItem stop = new JMenuItem(PLUGIN_STOP);
		stop.setActionCommand(getActionCommand(stop.getText(), pluginName));
		stop.addActionListener(this.main);
		jmenu.add(stop);

		JMenuItem configure = new JMenuItem(PLUGIN_CONFIGURE);
		configure.setActionCommand(getActionCommand(configure.getText(), pluginName));
		configure.addActionListener(this.main);
		jmenu.add(configure);

		// `JMenu.getItem` returns null for this separator, which is why `getMenu` checks for null.
		jmenu.addSeparator();

		JMenuItem about = new JMenuItem(PLUGIN_ABOUT);
		about.setActionCommand(getActionCommand(about.getText(), pluginName));
		about.addActionListener(this.main);
		jmenu.add(about);

		return jmenu;
	}

	public static String getActionCommand(String aMenuItemName, String aPlugin) {
		return PLUGIN_PREFIX + aMenuItemName + PLUGIN_SEPARATOR + aPlugin;
	}

	/*
	 * Method for init frame object
	 */

	public void initFrame() {
		/* 1. Create new frame if not created */
		if (frame != null) { return; }
		// The frame is built only on the first call; later calls return at the null check. It
		// takes `menuBar` and `verticalSplit` from `init`, which must have run first.
		frame = new JFrame(FRAME_TITLE);
		// 2. Attach menu to frame created menuBar (see init)
		frame.setJMenuBar(menuBar);

		frame.getContentPane().add(verticalSplit); // main work space

		// 3. Set frame size
		Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// The window spans the full screen width and the height minus 100 pixels; a 1920x1080
		// screen gives 1920x980 at the top-left corner.
		frame.setSize((int) d.getWidth(), ((int) d.getHeight()) - 100);
		frame.setLocation(0, 0);
		// 4. Display the frame
		frame.setVisible(true);

		// Closing the window does nothing by itself; `windowClosing` below calls
		// `main.disconnect(true)` instead.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		frame.addWindowListener(new java.awt.event.WindowListener() {

			public void windowActivated(java.awt.event.WindowEvent arg0) {
			}

			public void windowClosed(java.awt.event.WindowEvent arg0) {
			}

			public void windowClosing(java.awt.event.WindowEvent arg0) {
				main.disconnect(true);
			}

			public void windowDeactivated(java.awt.event.WindowEvent arg0) {
			}

			public void windowDeiconified(java.awt.event.WindowEvent arg0) {
			}

			public void windowIconified(java.awt.event.WindowEvent arg0) {
			}

			public void windowOpened(java.awt.event.WindowEvent arg0) {
				// Divider placement is queued behind events already pending on the event thread,
				// so the split panes have their real sizes by the time proportional locations are
				// applied: 1.0 moves the console divider to the far end, 0.0 keeps the source tree
				// collapsed.
				Runnable doAwtWork = new Runnable() {
					public void run() {
						if (consoleSplit != null) consoleSplit.setDividerLocation(1.0);
						sourceSplit.setDividerLocation(0.0);
					}
				};
				javax.swing.SwingUtilities.invokeLater(doAwtWork);
			}
		});
	}

	// Shows the main frame unless running in console mode
	public void flashWindow() {
		// In console mode the frame is never shown.
		if (LightDebugger.consoleMode) { // consoleMode hence just return
			return;
		}
		// Requires that `initFrame` has already created `frame`.
		frame.setVisible(true);
	}

	/**
	 * Returns the same constant HTML fragment on every call, made of centered headings, a link and
	 * a notice text joined by `<br>` tags.
	 */
	public String createAuthorsPane() {
		return "<H3 align=\"center\"> Jane Doe (u000001)<BR> John Roe(u000002) <br> </H3>"
				+ "<H4 align=\"center\"><I>Example Team (AA)</I><BR><I>Example Group (BB)</I><br><br>"
				+ "<a  align=\"center\" href=\"https://wiki.corp.example/wiki/display/LightDebugger\">https://wiki.corp.example/wiki/display/LightDebugger</a><br>"

				+ "<H4><H4>"
				+ " <I>  Copyright (c) 2001 by Example Corp. <br>\n"
				+ " http://www.corp.example<br>\n"
				+ " All rights reserved.<br>\n"
				+ " <br>\n"
				+ " This software is the confidential and proprietary information<br>\n"
				+ " of Example Corp. You shall not disclose such Confidential<br>\n"
				+ " Information and shall use it only in accordance with the terms<br>\n"
				+ " of the license agreement you entered into with Example Corp.<br>\n" + "<br>"

				+ "<I></H4>";

	}

	/**
	 * Decodes a plugin command built by `getActionCommand` and runs that operation on the named
	 * plugin; commands without the separator, or naming an unregistered plugin, are ignored. It is
	 * an ordinary public method here and runs only when called.
	 */
	public void actionPerformed(ActionEvent e) {

		String actionCommand = e.getActionCommand();
		// The plugin name is everything after the last separator, so a name containing "_" keeps
		// only its tail, which is not found in `plugins`, and the event is ignored.
		int splitIndex = actionCommand.lastIndexOf(PLUGIN_SEPARATOR);
		if (splitIndex == -1) { return; }
		String pluginName = actionCommand.substring(splitIndex + PLUGIN_SEPARATOR.length());
		final PluginInterface pluginInterface = (PluginInterface) this.plugins.get(pluginName);
		if (pluginInterface == null) {
			return;
		}
		// Takes the text between the first and last separators. For "plugin_Start_Demo", the first
		// "_" is at 6 and the last at 12, so `substring(7, 12)` gives "Start".
		String commandName = actionCommand.substring(actionCommand.indexOf(PLUGIN_SEPARATOR) + PLUGIN_SEPARATOR.length(),
				splitIndex);
		try {
			if (commandName.equals(PLUGIN_START) == true) {
				System.out.println("starting plugin : " + pluginInterface.getName());

				// Start runs on its own thread so a slow plugin does not block the event thread.
				// Its finally block has the menu items refreshed once start has returned or failed.
				new Thread(new Runnable() {
					// Start runs off the event thread; the `return` in the catch still lets the
					// `finally` block schedule the menu refresh.
					public void run() {
						try {
							pluginInterface.start(MainFrame.this.main);
						} catch (Exception ex) {
							ex.printStackTrace();
							return;
						} finally {
							// the menu items change on the event thread
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									MainFrame.this.updatePluginButtons();
								}
							});
						}
					}
				}).start();
			} else if (commandName.equals(PLUGIN_STOP) == true) {
				System.out.println("stoping plugin : " + pluginInterface.getName());
				// Stop, Configure and About run synchronously on the calling thread.
				pluginInterface.stop();
			} else if (commandName.equals(PLUGIN_CONFIGURE)) {
				// The dialog opens on the plugin's current properties, which are replaced only
				// when the user confirms with OK.
				Properties defaultProps = pluginInterface.getProperties();
				PluginConfigDialog configDialog = new PluginConfigDialog("Configure " + '"' + pluginName + '"' + " plugin",
						defaultProps);

				configDialog.createDialog(main);

				int returnValue = configDialog.getInputOption();
				if (returnValue == JOptionPane.OK_OPTION) {
					pluginInterface.setProperties(configDialog.getProperties());
				}
			} else if (commandName.equals(PLUGIN_ABOUT) == true) {
				StringBuffer buffer = new StringBuffer();
				// The help text is shown in a dialog owned by `frame`; `helpInHTMLFormat()` tells
				// `Utility.createDialog` how to render it.
				buffer.append(pluginInterface.getHelp());

				String title = "About" + " " + '"' + pluginName + '"' + " plugin";

				Utility.createDialog(title, buffer.toString(), frame, pluginInterface.helpInHTMLFormat());
			} else {
				System.out.println("ERROR : not recognized command : " + commandName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs for every command. After Start it usually runs before the plugin thread finishes,
		// which is why that thread schedules one more refresh.
		updatePluginButtons();
	}

	/**
	 * For each registered plugin, a plugin that needs a connection while `main.connected` is false
	 * has both Start and Stop disabled. Otherwise exactly one of them is enabled: Stop if the
	 * plugin reports started, Start if not. Configure and About are left untouched, and the order
	 * in which plugins are visited does not matter.
	 */
	public void updatePluginButtons() {
		Enumeration enu = this.plugins.keys();
		PluginInterface pluginInterface = null;
		while (enu.hasMoreElements()) {
			String pluginName = (String) enu.nextElement();
			pluginInterface = (PluginInterface) this.plugins.get(pluginName);
			// The submenu is found by exact title, which matches because `initPlugin` titled it
			// with the same `getName()`.
			JMenu pluginMenu = (JMenu) getMenu(this.pluginMenu, pluginInterface.getName(), false);
			JMenuItem start = getMenu(pluginMenu, PLUGIN_START, true);
			JMenuItem stop = getMenu(pluginMenu, PLUGIN_STOP, true);

			// disconnected mode
			boolean ignore = false;
			if (pluginInterface.needsConnection() == true && main.connected == false) {
				stop.setEnabled(false);
				start.setEnabled(false);
				ignore = true;
			}

			if (ignore == false) {
				if (pluginInterface.isStarted() == true) {
					start.setEnabled(false);
					stop.setEnabled(true);
				} else {
					start.setEnabled(true);
					stop.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Scans items by position and returns the first one whose text equals `title`, or, when
	 * `pattern` is true, contains it; null if none. An earlier item containing `title` wins over a
	 * later exact match. For Start, Stop, Configure and About, though, searching "Start" or "Stop"
	 * hits the exact item first.
	 */
	public JMenuItem getMenu(JMenu initialMenu, String title, boolean pattern) {
		int count = initialMenu.getItemCount();
		for (int i = 0; i < count; i++) {
			if (initialMenu.getItem(i) != null) {
				String menuName = initialMenu.getItem(i).getText();
				if (menuName.equals(title)) {
					return initialMenu.getItem(i);
				}
				// optional substring match
				if (pattern == true && menuName.indexOf(title) != -1) {
					// The substring match returns the component cast to `JMenu`, so this branch
					// applies to submenu entries.
					return (JMenu) initialMenu.getMenuComponent(i);
				}
			}
		}
		return null;
	}

	/**
	 * Draws each breakpoint as a small colored oval followed by its text, using a fresh panel per
	 * cell.
	 */
	static class BreakPointListCellRenderer extends javax.swing.DefaultListCellRenderer {

		/**
		 * `brkInfo` and `brkColor` are set on each `getListCellRendererComponent` call and read by
		 * the returned panel when it paints or is sized, so a panel shows the values of the latest
		 * call.
		 */
		BreakpointInfo brkInfo;

		Color brkColor;

		Font myFont;

		/**
		 * Pixel layout: 3 pixels of margin, an 8-pixel-wide oval, then 5 pixels before the text.
		 */
		private final int shapeWidth;

		private final int spaceBetwingShapeAndText;

		private final int spaceBeforeShape;

		private final MainFrame mainFrame;

		public BreakPointListCellRenderer(MainFrame frame) {
			this.mainFrame = frame;
			shapeWidth = 8;
			spaceBetwingShapeAndText = 5;
			spaceBeforeShape = 3;

			DefaultListCellRenderer def = new DefaultListCellRenderer();
			// Uses the list cell font of the look and feel in force when the renderer is
			// constructed.
			myFont = def.getFont();
		}

		public java.awt.Component getListCellRendererComponent(javax.swing.JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// The superclass call is used only for its background color, which already reflects
			// selection.
			java.awt.Component cmp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			brkColor = cmp.getBackground();

			// Any other value leaves the previous `brkInfo` in place, so the list is expected to
			// hold only `BreakpointInfo` entries.
			if (value instanceof BreakpointInfo) this.brkInfo = (BreakpointInfo) value;

			javax.swing.JPanel pnlCell = new javax.swing.JPanel() {
				@Override
				public void paint(Graphics grph) {
					super.paint(grph);

					Graphics2D g2d = (Graphics2D) grph;

					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					int width = getWidth();
					int height = getHeight();

					g2d.setColor(brkColor);
					// The whole panel is repainted in the captured background before the shape and
					// text are drawn.
					g2d.fillRect(0, 0, width, height);

					// default font
					FontMetrics fm = grph.getFontMetrics(myFont);

					// breakpoint shape, colored by breakpoint status
					if (brkInfo.status == 2) {
						// Status 2 is drawn red, 1 green, 4 gray and 0 yellow. Any other value
						// keeps the background color, so only the black outline shows.
						g2d.setColor(Color.RED);
					} else if (brkInfo.status == 1) {
						g2d.setColor(Color.GREEN);
					} else if (brkInfo.status == 4) {
						g2d.setColor(Color.GRAY);
					} else if (brkInfo.status == 0) {
						g2d.setColor(Color.YELLOW);
					}

					// For a cell 18 pixels high with a descent of 4, `ovalHeight` is 12 - 4 = 8
					// and `startY` is (18 - 8) / 2 + 1 = 6.
					int ovalHeight = (int) (height / 1.5) - fm.getDescent();

					int startX = spaceBeforeShape;
					int startY = (height - ovalHeight) / 2 + 1;

					// Arcs from 0 to 360 degrees draw a full oval, filled first and then outlined
					// in black.
					g2d.fillArc(startX, startY, shapeWidth, ovalHeight, 0, 360);
					g2d.setColor(Color.BLACK);
					g2d.drawArc(startX, startY, shapeWidth, ovalHeight, 0, 360);

					// draw text
					g2d.setFont(myFont);
					g2d.setColor(Color.BLACK);
					// The text starts at x = 8 + 5 + 3 = 16, with its baseline at the font ascent
					// so the glyphs begin at the top edge.
					g2d.drawString(brkInfo.toString(), (shapeWidth + spaceBetwingShapeAndText + spaceBeforeShape), fm
							.getAscent());
				}

				// For breakpoint text 100 pixels wide, the preferred width is 3 + 100 + 8 + 5 =
				// 116, and the height is one line of `myFont`.
				@Override
				public Dimension getPreferredSize() {
					// the component's own metrics: a list that was never shown (console mode) has no graphics
					FontMetrics fm = getFontMetrics(myFont);

					// The height is one line of the default font. The width is the shape and
					// spacing plus the width of the breakpoint's text.
					return new Dimension(spaceBeforeShape + fm.stringWidth(brkInfo.toString()) + shapeWidth
							+ spaceBetwingShapeAndText, fm.getHeight());
				}
			};

			return pnlCell;
		}
	}
}
