/*
 * Builds a Swing dialog for defining a breakpoint, either by typing a class name and line number
 * or by picking a class, method and line from the classes loaded in the debugged VM. The "loaded
 * classes" card fills its class combo on a background thread from main.connection.cm.allClasses().
 * It keeps every class and interface entry in a static list and a filtered copy, which typing in
 * the combo editor narrows with a case-insensitive wildcard match. Choosing a class fills the
 * method combo sorted by name, and choosing a method fills the line combo from its line locations.
 * Callers read the choice back through getClassName, getMethodName, getLineNumber and
 * getChildsAlso.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.gui.handlers.HeapHandler;
import com.sap.ims.debug.jpda.ClassInfo;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * The constructor shows a separate dialog built from a JOptionPane around the panels; this object
 * holds the components that the getters and the action-panel fields expose.
 */
public class BreakpointDialog
	extends JDialog
	implements ActionListener, ListSelectionListener {

	/**
	 * Each of these strings is a radio button's text, its action command and the name of its card,
	 * and actionPerformed relies on all three being equal.
	 */
	String lineMessage = "line breakpoint";
	String loadedMessage = "loaded classes";
	private static final String STAR = "*";
	private static final int MAX_ROWS = 20;
	private static final int MAX_LENGTH = 80;
	/**
	 * Once filterArray grows past this bound (to 499 matches), the "more" placeholder is appended
	 * and filtering stops, so the combo holds at most 500 entries plus the optional blank first
	 * item.
	 */
	private static final int MAX_Results = 498;
	/**
	 * Placeholder entry appended to a truncated filter result; its name is set in the constructor.
	 */
	UserObject more = new UserObject();
	/**
	 * Set true on every key release in the class editor and false on Enter; when the search timer
	 * fires it reopens the popup only while this is true, so Enter leaves the popup closed.
	 */
	private boolean hideClassPopUp;

	LightDebugger main;
	JOptionPane optionPane;

	JTextField classField;
	JTextField rowField;
	JComboBox comboClass;
	JComboBox comboMethod;
	JComboBox comboLine;
	JCheckBox childsAlsoCheck;
	final JTextField loaderField = new JTextField(50);
	/**
	 * Created on the first edit in the class editor and restarted on each later edit, so its delay
	 * counts from the last keystroke.
	 */
	private Timer comboClassSearchTimer;

	/**
	 * Text typed into the class combo editor; null, "" or " " means no filter, and initClasses()
	 * resets it to null before each reload.
	 */
	private String pattern;

	JPanel breakpointPanel;	

	JRadioButton lineButton;

	JRadioButton loadedButton;

	JCheckBox showSystem;
	JCheckBox showGeneric;
	JTextField classCount;
	JButton refreshButton;

	JPanel mainPanel;

	JPanel card1;
	JPanel card4;

	String lastBreakpointClass;

	/**
	 * When false, the constructor builds the panels without showing any dialog and the loaded card
	 * leaves out the child-classes check box.
	 */
	boolean show;

	JCheckBox threadSuspend;
	JCheckBox vmSuspend;
	JCheckBox conditional;
	JCheckBox appName;
	JCheckBox sessionId;
	JCheckBox userName;
	JCheckBox threadDump;
	JCheckBox variableDump;
	JCheckBox expressionDump;
	JCheckBox timestampDump;
	JCheckBox heapDump;

	/**
	 * Convenience constructor that always shows the dialog.
	 */
	public BreakpointDialog(
			LightDebugger main,
			String lastBreakpointClass,
			String lastBreakpointLine) {
			this(main, lastBreakpointClass, lastBreakpointLine, true);
	
}
	
	/**
	 * Builds both cards, then, when show is true, wraps them with the option check boxes in a
	 * JOptionPane dialog and shows it.
	 */
	public BreakpointDialog(
		LightDebugger main,
		String lastBreakpointClass,
		String lastBreakpointLine,
		boolean show) {

		this.show = show;
		this.lastBreakpointClass = lastBreakpointClass;
		addWindowListener(new DisposeWindowAdapter(this));

		// Must be assigned before createMainPanel, because createLoadedPanel reads main.connected
		// to decide which rows to build.
		this.main = main;
		
		// Create the JComponents to pass to JOptionPane.
		mainPanel = createMainPanel(lastBreakpointClass, lastBreakpointLine);
		more.name = "... Type to filter available classes ...";

		if (show) {
			JPanel actionPanel = createActionPanel();
			JPanel p = new JPanel(new BorderLayout());
			p.add(mainPanel, BorderLayout.CENTER);
			p.add(actionPanel, BorderLayout.SOUTH);
			p.setBorder(BorderFactory.createEtchedBorder());

			// Create the JOptionPane.
			optionPane =
				new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null);

			// Make a JDialog containing the JOptionPane.

			JDialog dialog =
				optionPane.createDialog(MainFrame.frame, "Create breakpoint");

			// Replace JDialog's contentPane.
			dialog.setContentPane(optionPane);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setResizable(true);
			// The dialog from JOptionPane.createDialog is modal, so setVisible blocks and the
			// constructor returns only after the user closes it.
			dialog.pack();
			dialog.setVisible(true);
		}
	}	

	/**
	 * Builds three bordered rows of check boxes: suspension, extra conditions and dumps. Only
	 * "suspend thread" starts selected, and "heap dump" is enabled only when HeapHandler reports
	 * heap dumps as enabled.
	 */
	JPanel createActionPanel() {
		
		JPanel general = new JPanel(new FlowLayout(FlowLayout.LEFT));

		threadSuspend = new JCheckBox("suspend thread");
		threadSuspend.setSelected(true);
		general.add(threadSuspend);

		vmSuspend = new JCheckBox("suspend vm");
		general.add(vmSuspend);	
		
		general.setBorder(BorderFactory.createEtchedBorder());
		
		JPanel additional = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		conditional = new JCheckBox("condition");
		additional.add(conditional);		
		conditional.setEnabled(true);

		appName = new JCheckBox("application");
		additional.add(appName);

		sessionId = new JCheckBox("session id");
		additional.add(sessionId);

		userName = new JCheckBox("user");
		additional.add(userName);	
			
		additional.setBorder(BorderFactory.createEtchedBorder());
		
		JPanel dumps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		threadDump = new JCheckBox("thread dump");
		dumps.add(threadDump);

		variableDump = new JCheckBox("variable dump");
		dumps.add(variableDump);

		expressionDump = new JCheckBox("expression dump");
		dumps.add(expressionDump);
		expressionDump.setEnabled(true);

		timestampDump = new JCheckBox("timestamp dump");
		dumps.add(timestampDump);

		heapDump = new JCheckBox("heap dump");
		dumps.add(heapDump);
		heapDump.setEnabled(HeapHandler.isEnabledHeapDumps());
		
		dumps.setBorder(BorderFactory.createEtchedBorder());

		// A one-column grid gives the three rows equal height.
		JPanel accumulate = new JPanel(new GridLayout(3, 1));
		accumulate.add(general);
		accumulate.add(additional);
		accumulate.add(dumps);
		
		// Most boxes take the preferred size of "timestamp dump" so the three flow rows line up in
		// columns.
		Dimension size = timestampDump.getPreferredSize();
		threadSuspend.setPreferredSize(size);
		vmSuspend.setPreferredSize(size);
		conditional.setPreferredSize(size);
		appName.setPreferredSize(size);
		sessionId.setPreferredSize(size);
		userName.setPreferredSize(size);
		threadDump.setPreferredSize(size);
		variableDump.setPreferredSize(size);
		heapDump.setPreferredSize(size);

		// The left-aligned flow wrapper keeps the grid at its preferred size instead of stretching
		// it across the dialog.
		JPanel result = new JPanel(new FlowLayout(FlowLayout.LEFT));
		result.add(accumulate);
		return result;		
	}

	/**
	 * Builds the radio row and a CardLayout panel whose two cards are switched by actionPerformed
	 * using the radio action commands.
	 */
	JPanel createMainPanel(String lastBreakpointClass, String lastBreakpointLine) {

		final JPanel mainPanel = new JPanel(new BorderLayout());

		// Create the radio buttons
		final ButtonGroup group = new ButtonGroup();
		JPanel radioPanel = new JPanel(new GridLayout(1, 4));

		lineButton = new JRadioButton(lineMessage);
		lineButton.setActionCommand(lineMessage);
		lineButton.setSelected(true);
		lineButton.addActionListener(this);
		group.add(lineButton);
		radioPanel.add(lineButton);

		loadedButton = new JRadioButton(loadedMessage);
		loadedButton.setActionCommand(loadedMessage);
		loadedButton.setSelected(true);
		loadedButton.addActionListener(this);
		// ButtonGroup.add clears the selection of a selected button when the group already has
		// one, so lineButton stays selected and the line card, added first, is shown first.
		group.add(loadedButton);
		radioPanel.add(loadedButton);

		radioPanel.setBorder(BorderFactory.createEtchedBorder());
		mainPanel.add(radioPanel, BorderLayout.NORTH);

		// Create the panel that contains the "cards".
		breakpointPanel = new JPanel(new CardLayout());

		card1 = createLinePanel(lastBreakpointClass, lastBreakpointLine);
		breakpointPanel.add(card1, lineMessage);

		// Runs after loadedButton exists because createLoadedPanel disables it when no VM is
		// connected.
		card4 = createLoadedPanel(lastBreakpointClass, lastBreakpointLine);
		breakpointPanel.add(card4, loadedMessage);	

		mainPanel.add(breakpointPanel, BorderLayout.CENTER);

		return mainPanel;
	}

	/**
	 * When connected, builds class, method and line combos chained by listeners, plus signature
	 * and loader fields; otherwise it adds only the count and refresh rows and disables the
	 * "loaded classes" radio button. The 9-row grid holds the seven connected rows plus those two.
	 */
	JPanel createLoadedPanel(String lastBreakpointClass, String lastBreakpointLine) {

		JPanel result = new JPanel(new BorderLayout());

		JPanel panel = new JPanel(new GridLayout(9, 1));

		final JTextField fullSignature = new JTextField(50);
		fullSignature.setText("");
		fullSignature.setEditable(false);

		comboClass = new JComboBox();
		comboClass.setMaximumRowCount(MAX_ROWS);

		comboMethod = new JComboBox();
		comboMethod.setMaximumRowCount(MAX_ROWS);

		comboLine = new JComboBox();
		comboLine.setMaximumRowCount(MAX_ROWS);

		childsAlsoCheck = new JCheckBox("");
		JLabel lblMethodSignature = new JLabel("Method signature");

		if (main.connected) {

			comboClass.setEditable(true);
			comboClass.setRenderer(new ComboboxListRenderer());
			configureCbEditor(comboClass.getEditor());

			comboMethod.setEditable(false);
			comboLine.setEditable(false);

			// initMethods refills the method combo, whose listener fires for each change but skips
			// initLines while updateMethods is set; the explicit initLines here then fills lines
			// for the method finally selected.
			comboClass.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					initMethods();
					initLines();
				}
			});
			// Shows the JDI name and signature, for example "toString ()Ljava/lang/String;", with
			// the caret at 0 so the start of a long signature stays visible.
			comboMethod.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					initLines();
					UserObject uoc = (UserObject) comboMethod.getSelectedItem();
					Method methodName = uoc == null ? null : (Method) uoc.value;
					if (methodName != null) {
						fullSignature.setText(methodName.name() + " " + methodName.signature());
						fullSignature.setCaretPosition(0);
					} else {
						fullSignature.setText("");
					}
				}
			});

			JLabel next = new JLabel("Class ");
			next.setLabelFor(comboClass);

			//set width the same as last label (MethodSignature)
			Dimension labelSize = lblMethodSignature.getPreferredSize();
			Dimension valueFieldSize =
				new Dimension(
					fullSignature.getPreferredSize().width,
					comboClass.getPreferredSize().height);
			next.setPreferredSize(labelSize);
			comboClass.setPreferredSize(valueFieldSize);

			JPanel pnlClass = new JPanel(new FlowLayout(FlowLayout.LEFT));

			pnlClass.add(next);
			pnlClass.add(comboClass);

			JLabel lblMethod = new JLabel("Method");

			// fix width
			lblMethod.setPreferredSize(labelSize);
			comboMethod.setPreferredSize(valueFieldSize);

			JPanel pnlMethods = new JPanel(new FlowLayout(FlowLayout.LEFT));

			pnlMethods.add(lblMethod);
			pnlMethods.add(comboMethod);

			JPanel pnlMethodSignature = new JPanel(new FlowLayout(FlowLayout.LEFT));

			pnlMethodSignature.add(lblMethodSignature);
			pnlMethodSignature.add(fullSignature);

			JLabel lblLoader = new JLabel("Class loader");
			lblLoader.setPreferredSize(lblMethodSignature.getPreferredSize());

			loaderField.setText("");
			loaderField.setEditable(false);
			loaderField.setPreferredSize(fullSignature.getPreferredSize());

			JPanel pnlLoader = new JPanel(new FlowLayout(FlowLayout.LEFT));

			pnlLoader.add(lblLoader);
			pnlLoader.add(loaderField);

			JLabel lblLine = new JLabel("Line");

			// fix width
			lblLine.setPreferredSize(labelSize);
			JPanel pnlLine = new JPanel(new FlowLayout(FlowLayout.LEFT));

			pnlLine.add(lblLine);
			pnlLine.add(comboLine);

			// The line combo is only as wide as its label, since it shows short line numbers.
			comboLine.setPreferredSize(
				new Dimension(
					(int) lblLine.getPreferredSize().getWidth(),
					(int) comboMethod.getPreferredSize().getHeight()));

			panel.add(pnlClass);
			panel.add(pnlMethods);
			panel.add(pnlLine);

			JPanel childsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			if (show) {
				
				JLabel lbl = new JLabel("Child classes");
				lbl.setPreferredSize(labelSize);
				childsPanel.add(lbl);
				childsPanel.add(childsAlsoCheck);
			}
			panel.add(childsPanel);
			// Empty panel used as a spacer row in the grid.
			panel.add(new JPanel());
			panel.add(pnlMethodSignature);
			panel.add(pnlLoader);
		} else {
			loadedButton.setEnabled(false);
		}

		// The default flow layout of this wrapper keeps the grid from stretching to the card's
		// size.
		JPanel doNotStretchPanel = new JPanel();
		doNotStretchPanel.add(panel);
		result.add(doNotStretchPanel, BorderLayout.CENTER);

		JPanel checkBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		showSystem = new JCheckBox("show system");
		showSystem.setSelected(true);
		showSystem.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				initClassesNewThread(false);
			}
		});

		showGeneric = new JCheckBox("show generic");
		showGeneric.setSelected(true);
		showGeneric.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				initClassesNewThread(false);
			}
		});

		// Blank label pads the status field so it lines up under the value column.
		JLabel lblLoader = new JLabel("      ");
		lblLoader.setPreferredSize(lblMethodSignature.getPreferredSize());

		classCount = new JTextField();
		classCount.setPreferredSize(fullSignature.getPreferredSize());
		classCount.setEditable(false);

		checkBoxPanel.add(lblLoader);
		checkBoxPanel.add(classCount);

		panel.add(checkBoxPanel);

		JPanel checkBoxPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));

		JLabel lblLoader1 = new JLabel("      ");
		lblLoader1.setPreferredSize(lblMethodSignature.getPreferredSize());

		refreshButton = new JButton("refresh classes");
		refreshButton.addActionListener(this);
		refreshButton.setActionCommand("refresh classes");

		checkBoxPanel1.add(lblLoader1);
		checkBoxPanel1.add(refreshButton);

		panel.add(checkBoxPanel1);

		return result;
	}

	/**
	 * Static, so a class list read once is shared by every dialog instance and survives reopening;
	 * classArray holds an entry for each class or interface and filterArray the subset that
	 * matches pattern.
	 */
	static List classArray = new ArrayList();
	static List filterArray = new ArrayList();
	
	/**
	 * Drops the shared lists, so the next reload reads all classes from the VM again.
	 */
	public static void clear() {
		classArray.clear();
		filterArray.clear();		
	}

	/**
	 * With fullParsing it rereads every class from the VM, showing progress every 100 classes ("0
	 * classes", "100 classes", ...) and skipping entries whose inner type is neither ClassType nor
	 * InterfaceType. It then rebuilds filterArray from classArray using pattern, restoring the
	 * previous status text afterwards.
	 */
	private void applyFilters(boolean fullParsing) {

		if (fullParsing) {

			classArray.clear();
			ClassInfo infos[] = main.connection.cm.allClasses();

			for (int i = 0; i < infos.length; i++) {
				ClassInfo info = infos[i];
				if (i % 100 == 0) {
					classCount.setText(i + " classes");
				}

				if (info.inner instanceof ClassType || info.inner instanceof InterfaceType) {
					UserObject uo = new UserObject();
					uo.name = info.name();
					uo.value = info;
					classArray.add(uo);
				}
			}
		}			

		String temp = classCount.getText();
		classCount.setText("filter classes");					

		filterArray.clear();

		for (int i = 0; i < classArray.size(); i++) {
			UserObject uo = (UserObject) classArray.get(i);
			// A match that throws is printed and that class is left out; the remaining classes are
			// still filtered.
			try {
				boolean isItemVisible = checkItemAndPattern(uo.name, pattern);
				if (isItemVisible) {
					filterArray.add(uo);

					if (MAX_Results < filterArray.size()) {
						filterArray.add(more);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			

		classCount.setText(temp);
	}    
	
	/**
	 * Coalesce reload requests: at most one loader thread runs, and any number of requests
	 * arriving during a pass make it run exactly one more pass.
	 */
	Object monitor = new Object();
	boolean running = false;
	boolean oneMoreTime = false;

	/**
	 * A repeat pass reuses the firstLoad value of the request that started the thread.
	 */
	private void initClassesNewThread(final boolean firstLoad) {

		synchronized (monitor) {
			if (running) {
				oneMoreTime = true;
				return;
			}
			
			running = true;
		}

		final Runnable initClasses = new Runnable() {
			public void run() {
				
				while (true) {

					try {
						// The refresh button stays disabled for the whole pass and is re-enabled
						// in finally, even when loading throws.
						refreshButton.setEnabled(false);

						if (firstLoad) {
							// On the first load the class combo is made non-editable so typing
							// cannot refilter while classes are read.
							comboClass.setEditable(false);
							classCount.setText("reading classes ...");						
						}						

						initClasses();

						if (firstLoad) {

							String temp = classCount.getText();			
							classCount.setText("reading methods ...");						

							initMethods();

							initLines();

							classCount.setText(temp);
							comboClass.setEditable(true);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					} finally {
						refreshButton.setEnabled(true);
					}

					// The exit check and clearing running happen under the monitor, so a request
					// arriving at that moment either sets oneMoreTime for this loop or starts a
					// new thread.
					synchronized (monitor) {
						if (oneMoreTime) {
							oneMoreTime = false;
						} else {
							running = false;
							break;
						}
					}
				}
			}

		};
		
		new Thread(initClasses).start();
	}
	
	/**
	 * Resets the filter and parses classes from the VM only when the shared list is empty;
	 * otherwise it refilters the cached list.
	 */
	private synchronized void initClasses() {

		pattern = null;
		if (classArray.size() == 0) {
			initClasses(true);	
		} 
		else {
			initClasses(false);	
		}
	}


	// under the same lock as the loader thread's pass, as typing in the class combo refilters too
	private synchronized void initClasses(boolean fullParsing) {

			
		// The combo is rebuilt from scratch from filterArray on every pass.
		comboClass.removeAllItems();

		applyFilters(fullParsing);

		classCount.setText(
			"totally "
				+ classArray.size()
				+ " classes found, list filtered to "
				+ filterArray.size());

		// With no filter a blank first entry is added, so the combo starts on "" and initMethods
		// sees a String and shows no methods; the renderer accepts this non-UserObject at index 0.
		if (pattern == null|| pattern.equals("") || pattern.equals(" ")) {
				comboClass.addItem("");
		}

		for (int i = 0; i < filterArray.size(); i++) {
			UserObject uo = (UserObject) filterArray.get(i);
			comboClass.addItem(uo);
		}			
	}

	/**
	 * True while initMethods refills the method combo, so the selection events it triggers do not
	 * make initLines run on a half-filled list.
	 */
	boolean updateMethods = false;

	/**
	 * A selected String (the blank entry or typed text) clears the loader field and leaves no
	 * methods. Methods are sorted by name only; the sort is stable, so overloads keep the order
	 * methods() returned.
	 */
	private void initMethods() {

		updateMethods = true;

		try {

			comboMethod.removeAllItems();

			Object obSelectedItem = comboClass.getSelectedItem();
			if (obSelectedItem instanceof UserObject) {
			  UserObject uoc = (UserObject) obSelectedItem;
			  ClassInfo className = uoc == null ? null : (ClassInfo) uoc.value;
			  if (className != null) {
				loaderField.setText(className.classLoader());
				List list = className.inner.methods();
				Object[] array = list.toArray();
				Arrays.sort(
					array,
					new Comparator() {
						public int compare(Object o1, Object o2) {
							Method m1 = (Method) o1;
							Method m2 = (Method) o2;
							return m1.name().compareTo(m2.name());
						}
					});

				for (int i = 0; i < array.length; i++) {
					Method candidate = (Method) array[i];
					UserObject uo = new UserObject();
					uo.name = candidate.name();
					uo.value = candidate;
					comboMethod.addItem(uo);
				}
			  } else {
				loaderField.setText("");
			  }

			} else {
				loaderField.setText("");
			}
			
		} finally {
			updateMethods = false;
		}
	}

	/**
	 * Adds one entry per line location, named by its line number as text and holding the Location.
	 */
	private void initLines() {

		if (updateMethods) {
			return;
		}

		comboLine.removeAllItems();
		UserObject uoc = (UserObject) comboMethod.getSelectedItem();
		Method methodName = uoc == null ? null : (Method) uoc.value;

		if (methodName != null) {
			try {
				List list = methodName.allLineLocations();

				for (int j = 0; j < list.size(); j++) {
					Location currentLineLocation = (Location) list.get(j);
					UserObject uo = new UserObject();
					uo.name = currentLineLocation.lineNumber() + "";
					uo.value = currentLineLocation;
					comboLine.addItem(uo);
				}
			} catch (AbsentInformationException ex) {
				// no line information: the line list stays empty
			} catch (InternalException ex) {
				// line information not readable: the line list stays empty
			}
		}
	}

	/**
	 * Builds the manual card: a class text field and a line field prefilled from the last
	 * breakpoint, with the line field limited to digits by MyKeyAdapter.
	 */
	JPanel createLinePanel(String lastBreakpointClass, String lastBreakpointLine) {

		JPanel result = new JPanel(new BorderLayout());

		classField = new JTextField(50);
		classField.setText(lastBreakpointClass);

		rowField = new JTextField(5);
		rowField.setText(lastBreakpointLine);
		rowField.addKeyListener(new MyKeyAdapter(this));

		JLabel className = new JLabel("Class ");
		className.setLabelFor(classField);

		//set width the same as the class label
		JLabel breakPoint = new JLabel("Line ");
		breakPoint.setPreferredSize(className.getPreferredSize());

		breakPoint.setLabelFor(rowField);

		JPanel pnlClassName = new JPanel(new FlowLayout(FlowLayout.LEFT));

		pnlClassName.add(className);
		pnlClassName.add(classField);

		JPanel pnlLine = new JPanel(new FlowLayout(FlowLayout.LEFT));

		pnlLine.add(breakPoint);
		pnlLine.add(rowField);

		JPanel panel =
			new JPanel(new GridLayout(2, 1));

		panel.add(pnlClassName);
		panel.add(pnlLine);

		result.add(panel, BorderLayout.NORTH);

		return result;
	}

	/**
	 * The first switch to the loaded card triggers a first-load pass; later switches while the
	 * combo is still empty trigger plain reloads.
	 */
	boolean firstTime = true;
	public void actionPerformed(java.awt.event.ActionEvent e) {

		String action = e.getActionCommand();

		// Loading starts only while the class combo is empty, so switching back and forth after a
		// load does not reread classes.
		if (action.equals(loadedMessage) && comboClass.getItemCount() == 0) {
			boolean ft = firstTime;
			firstTime = false;
			initClassesNewThread(ft);
		} 
		else if (action.equals("refresh classes")) {
			refreshButton.setEnabled(false);
			// The refresh runs a first-load pass, which also refills methods and lines; the class
			// list itself is read from the VM again only if classArray is empty.
			initClassesNewThread(true);

		}

		// For "refresh classes" no card has that name, and CardLayout.show leaves the current card
		// unchanged.
		CardLayout cl = (CardLayout) (breakpointPanel.getLayout());
		cl.show(breakpointPanel, action);
	}

	public void valueChanged(ListSelectionEvent e) {
	}

	/**
	 * Consumes every typed key that is not a digit, Backspace or Delete, so typing "1a2" leaves
	 * "12".
	 */
	static class MyKeyAdapter extends KeyAdapter {
		private final BreakpointDialog outer;
		MyKeyAdapter(BreakpointDialog outer) {
			this.outer = outer;
		}

		public void keyTyped(KeyEvent e) {
			char c = e.getKeyChar();
			if (!(((c >= '0') && (c <= '9')) || (c == KeyEvent.VK_BACK_SPACE) || (c == KeyEvent.VK_DELETE))) {
				e.consume();  // ignore event
			}
		}
	}

	/**
	 * Returns false when the check box was never created.
	 */
	public boolean getChildsAlso() {

		if(childsAlsoCheck == null)
			return false;
		return childsAlsoCheck.isSelected();
	}

	/**
	 * In line mode returns the trimmed class field; otherwise the chosen entry's name, or the
	 * combo's text when the selection is a String such as the blank entry.
	 */
	public String getClassName() {
		if (lineButton.isSelected()) {
			return classField.getText().trim();
		} else {
			Object objuo = comboClass.getSelectedItem();
			if (objuo instanceof UserObject) {
				UserObject uo = (UserObject) objuo;
				if (uo == null) {
					return "";
				} else {
					return uo.name;
				}
			} else {
				// the filter clears the selection: then the name is the text typed into the combo
				if (objuo == null) return ((JTextComponent) comboClass.getEditor().getEditorComponent()).getText();
				return (String) comboClass.getSelectedItem();
			}
		}
	}
	/**
	 * Always null in line mode, and null when no method is chosen.
	 */
	public String getMethodName() {
		if (lineButton.isSelected()) {
			return null;
		} else {
			UserObject uo = (UserObject) comboMethod.getSelectedItem();		
			if (uo == null) {
				return null;
			} else {
				return uo.name;
			}
		}
	}
	/**
	 * In line mode returns the line field text untrimmed; otherwise the chosen line number, or ""
	 * when none is chosen.
	 */
	public String getLineNumber() {
		if (lineButton.isSelected()) {
			return rowField.getText();
		} else {
			UserObject uo = (UserObject) comboLine.getSelectedItem();
			if (uo == null) {
				return "";
			} else {
				return uo.name;
			}
		}
	}
	/**
	 * Hooks the key listener on the combo's text editor, which drives the filtering.
	 */
	void configureCbEditor(ComboBoxEditor comboEditor) {
				
		if (comboEditor != null){
			JTextComponent cbEditor = (JTextComponent)comboEditor.getEditorComponent();
			cbEditor.addKeyListener(new EditorKeyListener());
		}
	}


	/**
	 * A null, "" or " " pattern matches every item; any other pattern goes to the wildcard search,
	 * whose exception is passed on.
	 */
	public static boolean checkItemAndPattern(String strItem, String strpattern) throws Exception {

		boolean result = true;
		if (strpattern != null && !" ".equals(strpattern) && !"".equals(strpattern) && !"".equals(STAR)) {
			result = isItemApplyOnThePattern(strItem, strpattern);
		}
					
		return result;
	}

	private static boolean isItemApplyOnThePattern(String strItem, String strpattern)throws Exception {

		boolean result = false;

		result = starSearch(strItem, strpattern);
						
		return result;
	}

	/**
	 * The pattern gets a leading star, is split on stars, and each piece must occur in the trimmed
	 * item in order, ignoring case, each search starting after the previous match. For "util*List"
	 * the pieces are "", "util" and "List"; in "java.util.ArrayList" "util" ends at 9 and "List"
	 * is found at 15, so it matches.
	 */
	private static boolean starSearch(String strSelectedItem, String strSearchpattern) throws Exception {

		boolean result = false;

		if (!strSearchpattern.startsWith(STAR)) {
			strSearchpattern = STAR + strSearchpattern;
		}
				

		strSelectedItem = strSelectedItem.trim();
		// Trailing stars add no pieces, so "util*" behaves like "util"; a pattern of just "*"
		// splits to an empty array and is handled by the else branch.
		String[] searchPatterns =  strSearchpattern.split("\\*");
		if (searchPatterns != null && searchPatterns.length > 0) {

			int findWordLastPosition = 0;						

			for (int i = 0; i < searchPatterns.length; i++) {

				String currenSearchPattern = searchPatterns[i];

				int findWordFirstPosition =
					strSelectedItem.toUpperCase().indexOf(
						currenSearchPattern.toUpperCase(),
						findWordLastPosition);

				if	(findWordFirstPosition == -1) {							
					result = false;
					return result;
				}

				findWordLastPosition = findWordFirstPosition + currenSearchPattern.length();

				result = true;

				if (findWordLastPosition > strSelectedItem.length()) {
					throw new Exception(
						" Incorect last word position. It can't be bigger than selected item "
							+ "string lenght.  Selected item lenght is : "
							+ strSelectedItem.length()
							+ " last word position is : "
							+ findWordLastPosition);
				}
							
			}
		} else if (STAR.equals(strSearchpattern)) {								
			result = true;				
		}					

		return result;
	}			

	/**
	 * Takes the editor text as the filter and refilters the cached list. It then restores the text
	 * and caret, which the combo rebuild overwrites, opens the popup and starts or restarts the
	 * 500 ms timer.
	 */
	private void updateClassComboBox() {

		try {					

			JTextComponent cbEditor = (JTextComponent)comboClass.getEditor().getEditorComponent();

			pattern = cbEditor.getText();
			int caretPosition = cbEditor.getCaretPosition();
			initClasses(false);
			cbEditor.setText(pattern);			
			cbEditor.setCaretPosition(caretPosition);

			if (comboClassSearchTimer == null) {
				comboClassSearchTimer = new Timer(500, new ActionListener() {
					public void actionPerformed(ActionEvent e){ 
										
						// After 500 ms without further edits the popup is closed and reopened only
						// if hideClassPopUp is true.
						if (comboClass.isDisplayable()){
							comboClass.setPopupVisible(false);
							comboClass.setPopupVisible(hideClassPopUp);
						}
					}
				});
				comboClassSearchTimer.setRepeats(false);
				comboClassSearchTimer.start();
			} else {
				comboClassSearchTimer.restart();
			}	
			if (comboClass.isDisplayable()) {
				comboClass.setPopupVisible(true);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}


			
	// ======== InnerClasses ===================================================
	public class EditorKeyListener implements KeyListener {

			
		public EditorKeyListener() {
		}

		public void keyPressed(java.awt.event.KeyEvent e) {
		}

		/**
		 * Backspace and Delete also refilter on release; Enter only marks the popup to stay
		 * closed.
		 */
		public void keyReleased(java.awt.event.KeyEvent e) {
				hideClassPopUp = true;
				switch (e.getKeyCode()) {
				case KeyEvent.VK_BACK_SPACE:
						updateClassComboBox();
						break;
				case KeyEvent.VK_DELETE:
						updateClassComboBox();
						break;
				case KeyEvent.VK_ENTER:
						hideClassPopUp = false;
						break;
				default:
						//do nothing
						break;
				}
		}

		public void keyTyped(java.awt.event.KeyEvent e) {
						
				SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							BreakpointDialog.this.updateClassComboBox();
						}
				});
		}    
	}

	/**
	 * Renders UserObject entries with the default renderer, showing the name cut to MAX_LENGTH
	 * with the full name as tooltip. A non-UserObject at index 0 or -1 (the combo's own display)
	 * gets an empty label, and elsewhere the error is printed and an empty label returned.
	 */
	class ComboboxListRenderer implements ListCellRenderer {
	    private DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
	    
	    public Component getListCellRendererComponent(
	            JList list,
	            Object value,
	            int index,
	            boolean isSelected,
	            boolean cellHasFocus) {
	        JLabel lblItem = new JLabel();

	        try {
	            if (value instanceof UserObject) {
	                UserObject uo = (UserObject) value;
	                String name = uo.name;

	                lblItem = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index,
	                        isSelected, cellHasFocus);

	                setItemNameAndTooltype(lblItem, name);
	            } else if (index > 0) {
	                throw new Exception("Object in position: " + index + " is not of type UserObject. It is : " + value);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        return lblItem;
	    }

	    /**
	     * A 95-character name shows as its first 80 characters plus "...", 83 in all.
	     */
	    private void setItemNameAndTooltype(JLabel lblItem, String name) {
	        lblItem.setToolTipText(name);

	        if (name.length() > MAX_LENGTH) {
	            name = name.substring(0, MAX_LENGTH);
	            name = name + "...";
	        }

	        lblItem.setText(name);
	    }
	}
}
