package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.VariableInfo;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class VariableTree extends JTree implements ActionListener,
		TreeSelectionListener {
	
	LightDebugger main;
	
	// Context menu
	JPopupMenu variableContextMenu;
	JMenuItem variableContextMenuItem;

	// Context menu
	JMenuItem exceptionTraceMenuItem;

	private static String CHANGE_VALUE = "Change Value";
	public static String EXCEPTION_TRACE = "Exception trace"; 
	
	/**
	 * currently selected variable
	 */
	VariableInfo varSelected;

	public VariableTree(DefaultTreeModel variableModel, LightDebugger main) {
		super(variableModel);
		this.main = main;
		addTreeSelectionListener(this);

		// Create the popup menu.
		variableContextMenu = new JPopupMenu();

		// Context Menu items
		variableContextMenuItem = new JMenuItem(CHANGE_VALUE);
		variableContextMenuItem.addActionListener(this);
		variableContextMenuItem.setActionCommand("changeVariableValue");
		variableContextMenu.add(variableContextMenuItem);
		
		exceptionTraceMenuItem = new JMenuItem(EXCEPTION_TRACE);
		exceptionTraceMenuItem.addActionListener(this);
		exceptionTraceMenuItem.setActionCommand(EXCEPTION_TRACE);
		variableContextMenu.add(exceptionTraceMenuItem);

		
		variableContextMenu.setOpaque(true);
		variableContextMenu.setLightWeightPopupEnabled(true);

		// Add listener to components that can bring up popup menus.
		addMouseListener(new MouseAdapter() {
			// the popup trigger comes with the press on some platforms (X11), with the release on others
			public void mousePressed(MouseEvent e) {
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
				// The popup is only shown for a selected, non-system variable. The selection must
				// be set first, which valueChanged does.
				if (e.isPopupTrigger() && varSelected != null && !varSelected.isSystemObject()) {
					
					// special treatment for exception
					exceptionTraceMenuItem.setEnabled(varSelected.isException());
					
					variableContextMenu.show((JComponent) e.getSource(), e
							.getX(), e.getY());
				}
			}
		});

	}

	/**
	 * rebuilds the sub nodes and the text area for the newly selected variable
	 */
	public void valueChanged(TreeSelectionEvent e) {
		
		// depending on what is currently selected, update the value
		// find out current node
		TreePath path = e.getNewLeadSelectionPath();
		
		// nothing selected
		if (path == null) {
			main.rootFrame.variableTextArea.setText("");
			return;
		}
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

		Object obj = node.getUserObject();
		if (!(obj instanceof VariableInfo)) {
			varSelected = null;
			main.rootFrame.variableTextArea.setText("");
			return;
		}

		// remove old child nodes
		node.removeAllChildren();

		// get sub elements of the selected object
		varSelected = (VariableInfo) obj;
		
		// special treatment	
		ThreadReference breakThread = LightDebugger.currentBreakThread == null ? null : LightDebugger.currentBreakThread.inner;
		if (varSelected.val == VariableInfo.threadReference) {
			readCurrentThread(main, varSelected, breakThread);
		}
		
		// the user, application and session of no stopped thread are not read
		if (varSelected.val == VariableInfo.userReference && breakThread != null) {
			readUserName(main, varSelected, breakThread);
		}
				
		if (varSelected.val == VariableInfo.appReference && breakThread != null) {
			readAppName(main, varSelected);
		}
		
		if (varSelected.val == VariableInfo.sessionReference && breakThread != null) {
			readSession(main, varSelected);
		}				

		// Child nodes are rebuilt on every selection, so expanding a node always reflects the
		// current state of the target VM.
		VariableInfo subVarsSelected[] = varSelected.getFields();
		DefaultMutableTreeNode nodes[] = new DefaultMutableTreeNode[subVarsSelected.length];

		for (int j = 0; j < subVarsSelected.length; j++) {
			DefaultMutableTreeNode nextSubNode = new DefaultMutableTreeNode(subVarsSelected[j],subVarsSelected[j].complexType());
			nodes[j] = nextSubNode;
		}

		// sort if it is not an array
		if (!varSelected.isArray()) {
			Arrays.sort(nodes,
					new Comparator() {
						public int compare(Object o1, Object o2) {
							DefaultMutableTreeNode n1 = (DefaultMutableTreeNode) o1;
							DefaultMutableTreeNode n2 = (DefaultMutableTreeNode) o2;
							return n1.toString().compareTo(n2.toString());
						}
					});
		}

		for (int i = 0; i < nodes.length; i++) {
			DefaultMutableTreeNode nextSubNode = nodes[i];
			node.add(nextSubNode);
		}

		// The path's last component was already cast to VariableInfo above, so this cast cannot
		// fail. It is the same object as varSelected.
		main.rootFrame.variableTextArea.setText(
				((VariableInfo) ((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject())
				.toStringFull()
				);
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("changeVariableValue")) {
			if (varSelected != null) {
				String variableName = varSelected.name;
				createChangeValueDialog(variableName);
			}
		} else if (ae.getActionCommand().equals(EXCEPTION_TRACE)) {
			if (varSelected != null && varSelected.isException()) {
				createExceptionTraceDialog();
			}
		}
	}

	private void createExceptionTraceDialog() {	
		StringBuffer buffer = new StringBuffer();
		// The variable's expression, from the frame down its parents, is the root for evaluating
		// stack traces, so a nested exception resolves as well.
		readException(main, (ObjectReference) varSelected.val, expression(varSelected), buffer);
		String title = new StringBuffer("Full exception trace on variable : ").append(varSelected.name).toString();
		String text = buffer.toString();
		Utility.createDialog(title, text, MainFrame.frame, false);
	}
	
	/**
	 * The expression of a variable in the frame: "this" and locals by name, a field after its
	 * parent's expression (a static one after its class), an array element after its array.
	 */
	static String expression(VariableInfo var) {
		if (var.name.equals("\"this\"")) {
			return "this";
		}
		VariableInfo parent = var.getParent();
		if (parent == null) {
			return var.name;
		}
		String root = parent.name.equals("\"static\"") ? parent.typeName : expression(parent);
		return var.name.startsWith("[") ? root + var.name : root + "." + var.name;
	}

	public static void readException(LightDebugger main, ObjectReference val, String path, StringBuffer buffer) {
		if (val == null) {
			return;
		}
		
		// append message
		Field field = val.referenceType().fieldByName("detailMessage");
		// detailMessage is read straight from the field, so the text shown comes from the field
		// and not from any getMessage() override in the target class.
		Value fieldValue = val.getValue(field);
		buffer.append(new StringBuffer(val.referenceType().name()).append(":").append(fieldValue)).append("\n");

		// append stack trace
		Object stacks = Utility.evaluate(new StringBuffer(path).append(".getOurStackTrace()").toString(), LightDebugger.currentBreakThread.inner, main);
		if (stacks instanceof ArrayReference) {
			ArrayReference array = (ArrayReference)stacks;
			List elements = array.getValues();
			for (int i = 0; i < elements.size(); i++) {
				Object nextObject = elements.get(i);
				String nextStackLine = VariableInfo.getStackString((ObjectReference)nextObject);
				buffer.append(new StringBuffer("  at ").append(nextStackLine)).append("\n");
			}
		}
		
		// read trace for "cause"
		field = val.referenceType().fieldByName("cause");
		fieldValue = val.getValue(field);
		// This cast assumes the cause field holds an object reference or null.
		ObjectReference cause=(ObjectReference)fieldValue;
		// The recursion stops when cause is null or points back to the exception itself. A
		// Throwable whose cause was never set holds itself in this field, so without the identity
		// check the loop would never end.
		if (cause != null && val.uniqueID() != cause.uniqueID()) {
			buffer.append("Caused by: ");
			readException(main, cause, new StringBuffer(path).append(".cause").toString(), buffer);
		}
	}

	
	/**
	 * create the new change value dialog
	 * 
	 * @param variableName string containing the name of the variable
	 */
	private void createChangeValueDialog(String variableName) {

		int maxInput = 50;
		String labelNewVariableValue = new StringBuffer("Enter expression for variable named : \"").append(variableName).append("\"").toString();
		
		// path
		JLabel pathLabel = new JLabel("full path");
		JTextField pathField = new JTextField();
		pathField.setEditable(false);
		TreePath path = getSelectionPath();
		String fullPath = "";
		Object all[] = path.getPath();
		// Index 0 is the tree root, which is skipped. Every other node on the path must hold a
		// VariableInfo, or the cast fails. For example, the nodes root, a, b give "a.b".
		for (int i=1; i < all.length; i++) {
			DefaultMutableTreeNode o = (DefaultMutableTreeNode)all[i];
			if (fullPath.length() != 0) {
				fullPath = new StringBuffer(fullPath).append(".").toString();
			}
			fullPath = new StringBuffer(fullPath).append(((VariableInfo)o.getUserObject()).name).toString();
		}
		pathField.setText(fullPath);
		pathLabel.setLabelFor(pathField);
		
		// the variable type and the editable new value
		JLabel typeLabel = new JLabel("type");
		JTextField typeField = new JTextField();
		typeField.setEditable(false);
		String type = varSelected.typeName;
		
		typeField.setText(type);
		typeLabel.setLabelFor(typeField);

		JLabel newValueLabel = new JLabel("new value");
		JTextField newValueField = new JTextField(maxInput);
		newValueLabel.setLabelFor(newValueField);

		// the stuff to display in the dialog
		Object[] components = {
				pathLabel, pathField, typeLabel, typeField, newValueLabel, newValueField };

		// display the JOptionPane
		JOptionPane optionPane = new JOptionPane(components,
				JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
		JDialog dialog = optionPane.createDialog(this,
				labelNewVariableValue);
		// show() blocks on the modal dialog, so getValue() below reads the user's choice. A null
		// or non-Integer value, such as from closing the window, counts as NO_OPTION.
		dialog.show();
		dialog.dispose();

		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new DisposeWindowAdapter(dialog));

		// get value and check
		Object objValue = optionPane.getValue();
		int value = JOptionPane.NO_OPTION;
		if (objValue != null) {
			value = ((Integer) objValue).intValue();
		}

		// process response
		if (value == JOptionPane.OK_OPTION) {

			// get the new variable value and set it into the currently selected
			// variable
			String newVariableValue = newValueField.getText();

			try {
				setNewValue(newVariableValue);
				dialog.setVisible(false);
				dialog.dispose();
			} catch (Exception e) {
				String message = e.toString();
				Utility.showMessageDialog(MainFrame.frame,
						message, "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}

	/**
	 * TODO: read the variable type from the returned object directly
	 */
	private String getType(Object obj) {
		// Primitive wrappers are checked before ReferenceType. Anything unmatched falls back to
		// the Java class name of the JDI object.
		if (obj instanceof BooleanValue) {
			return "boolean";
		} else if (obj instanceof ByteValue) {
			return "byte";
		} else if (obj instanceof CharValue) {
			return "char";
		} else if (obj instanceof DoubleValue) {
			return "double";
		} else if (obj instanceof FloatValue) {
			return "float";
		} else if (obj instanceof IntegerValue) {
			return "int";
		} else if (obj instanceof LongValue) {
			return "long";
		} else if (obj instanceof ShortValue) {
			return "short";
		} else if (obj instanceof StringReference) {
			 return "java.lang.String";
		}  else if (obj instanceof ReferenceType) {
			 return ((ReferenceType)obj).name();
		}
		// unknown type
		return obj.getClass().getName();
	}

	/**
	 * handle changing the current variable
	 */
	private void setNewValue(String newVariableString) throws Exception {

		// check for breakpoint
		if (LightDebugger.currentBreakThread == null)
			throw new Exception("no thread at breakpoint");

		// check if some variable is selected
		if (varSelected == null) {
			throw new Exception("no variable selected");
		}
		// This takes a local copy so that the rest of the method works on one consistent
		// selection.
		VariableInfo varSelected = this.varSelected;
		
		// Extract information from variable
		String variableName = varSelected.name;
		ThreadReference thread = LightDebugger.currentBreakThread.inner;
		
		// evaluate the expression for the new value
		Object valueObject = Utility.evaluate(newVariableString, thread,
				this.main);

		// The frame index comes from the last breakpoint state. The frame is taken after the
		// evaluation, which resumes the VM and so invalidates the frames taken before it. If the
		// thread has resumed, frame() throws instead of returning null.
		StackFrame stackFrame = thread
				.frame(LightDebugger.currentBreakThreadFrame);
		if (stackFrame == null)
			throw new IllegalThreadStateException("thread not running");
		Value valueObj;
		
		// Utility.evaluate returns either a JDI Value, null for a null result, or a String that
		// carries an error message.
		if (valueObject instanceof Value) {
			valueObj = (Value)valueObject;
		} else {
			if (valueObject == null) {
				valueObj = null;
			} else if (valueObject instanceof String) {
				throw new Exception((String)valueObject);
			} else {
				throw new Exception(new StringBuffer("not recognized type : ").append(valueObject).toString());
			}
		}

		// determine which kind of variable it is
		boolean localVariable = false;
		boolean staticVar = false;

		Object objectParent = null;
		// A variable with a parent is a field of that parent, whether a class or an object. Only
		// top-level entries are classed as local or static.
		if (varSelected.getParent() != null) {
			objectParent = varSelected.getParent().val;
		} else {
			localVariable = varSelected.isLocalObject();
			staticVar = varSelected.isStaticObject();
		}
		
		// now change the variable itself
		if (localVariable) {
			LocalVariable localVar = stackFrame.visibleVariableByName(variableName);
			if (localVar == null) {
				throw new Exception(new StringBuffer("not recognized stack variable : ").append(variableName).toString());				
			}
			stackFrame.setValue(localVar, valueObj);
		} else if (staticVar || (objectParent instanceof ClassType)) {
			
			// check for current location
			ReferenceType refType;
			
			// A static variable without a parent is looked up in the class that declares the
			// current frame's location.
			if (objectParent == null) {
				refType = stackFrame.location().declaringType();
			} else {
				refType = (ClassType)objectParent;
			}

			if (!(refType instanceof ClassType)) {
				throw new IllegalArgumentException("abstract class could not be parsed");
			}
			Field field = refType.fieldByName(variableName); 
			if (field == null) {
				throw new Exception(new StringBuffer("not recognized class variable : ").append(variableName).toString());				
			}
			ClassType clazz = (ClassType)refType;
			clazz.setValue(field, valueObj);
						
		} else {
			ObjectReference objectRef = (ObjectReference)objectParent;
			Field field = objectRef.referenceType().fieldByName(variableName); 
			if (field == null) {
				throw new Exception(new StringBuffer("not recognized instance variable : ").append(variableName).toString());				
			}
			objectRef.setValue(field, valueObj);
		}
		
		// refresh the variable view!
		VariableTree variableTree = (VariableTree) this.main.rootFrame.variableTree;
		// The returned path is not used. The refresh below rebuilds the variables for the same
		// frame.
		variableTree.getSelectionPath();
		this.main.refreshVariables(thread, LightDebugger.currentBreakThreadFrame);
	}

	public static void readSession(LightDebugger main, VariableInfo varSelected) {
		// A null session id is shown as "<unknown>". val is overwritten with a display string, not
		// a JDI value.
		Object session = SapJvmProxy
				.getSapJvmProxy(main, LightDebugger.currentBreakThread.inner)
				.getSessionId(LightDebugger.currentBreakThread.inner);
		if (session == null) {
			session = "<unknown>";
		}
		varSelected.val = new StringBuffer("\"session \"=").append(session).toString();
	}
	
	public static void readAppName(LightDebugger main, VariableInfo varSelected) {
		String appName = SapJvmProxy
				.getSapJvmProxy(main, LightDebugger.currentBreakThread.inner)
				.getApplicationName(LightDebugger.currentBreakThread.inner);
		if (appName == null) {
			appName = "<unknown>";
		}
		varSelected.val = new StringBuffer("\"application \"=").append(appName).toString();
	}
	
	public static void readUserName(LightDebugger main, VariableInfo varSelected, ThreadReference thread) {
		// get the current thread
		Object threadObject = Utility.evaluate(
				"java.lang.Thread.currentThread()",
				thread, main);
		String userName = readUserName(main, threadObject);
		if (userName == null) {
			userName = "<unknown>";
		}
		varSelected.val = new StringBuffer("\"user\"=").append(userName).toString();
	}

	/**
	 * tries to determine the user name for the passed thread object
	 */
	public static String readUserName(LightDebugger main, Object threadObject) {

		// first try the SAP JVM proxy, then known field paths of the thread
		String userName = null;
		
		// The proxy is tried first. The field paths below are only walked when it returns nothing.
		if (threadObject instanceof ObjectReference) {
			userName = SapJvmProxy.getSapJvmProxy(main,
					threadObject).getUserName((ThreadReference) threadObject);
		}
		
		if (userName == null && threadObject instanceof ObjectReference) {
			ArrayList list = new ArrayList();
			String pathBelow710 = "inheritableThreadLocals.table.value.coTable.session.principal.name";
			// The dotted path is walked from the thread object, and any matches are added to list.
			// Only the first match is used.
			Utility.getClassPath((ObjectReference)threadObject, pathBelow710, 0, list);

			if (list.size() > 0) {
				userName = (String)list.get(0);
			} else {
				// The second path is tried only when the first one yields nothing. Both searches
				// share the same list.
				String path710 = "monitoredThread.shmThread.aggregate.userName";				
				Utility.getClassPath((ObjectReference)threadObject, path710, 0, list);
				if (list.size() > 0) {
					userName = (String)list.get(0);
				}
			}
		}
		
		return userName;	
	}
	
	public static void readCurrentThread(LightDebugger main, VariableInfo varSelected, ThreadReference thread) {

		// Without a thread nothing is read, and the variable keeps its marker value.
		if (thread == null) {
			return;
		}
		Object resultObject = Utility.evaluate("java.lang.Thread.currentThread()",
				thread, main);
		// Once the thread is found, this node is rewritten in place into a real thread object
		// reference, with its name, signature and type. Its fields then expand like any other
		// object's.
		if (resultObject instanceof ObjectReference) {
			varSelected.name="\"thread\"";
			varSelected.signature = ((ObjectReference) resultObject).referenceType()
					.signature();
			varSelected.typeName = ((ObjectReference) resultObject).referenceType()
					.name();
			varSelected.val = (ObjectReference) resultObject;
		}
	}
		
}
