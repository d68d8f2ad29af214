/*
 * Shows an editable table inside an OK/Cancel option pane. The table is either a sorted key/value
 * list filled from Properties or class/method/parameter-count rows for method tracing.
 * createDialog must run first: it builds the table and shows a modal dialog, so it returns only
 * after the user closes it. The caller then reads the button with getInputOption and the edited
 * rows with getProperties or getMethodTraceInfo.
 */
package com.sap.ims.debug.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PluginConfigDialog extends JDialog {

  private JPanel panel;

  JOptionPane optionPane;
  
  JTable table;

  private String dialogTitle;

  private Properties props;

  public PluginConfigDialog(String title, Properties props) {
    this.dialogTitle = title;
    this.props = props;
    panel = new JPanel();
  }

  public void createDialog(LightDebugger main) {
    createDialog(main, 2, null);
  }

  /**
   * colCount picks the model's headers. Properties fill columns 0 and 1 and trace entries fill
   * columns 0 to 2, each starting from row 0 of the model's fixed 100 rows.
   */
  public void createDialog(LightDebugger main, int colCount,
      MethodTraceInfo[] methodTraceArray) {

    panel.setOpaque(false);

    panel.setLayout(new BorderLayout());

    panel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.GRAY));

    table = new JTable(new MyTableModel(colCount));

    setProperties();

    setMethodTraceInfo(methodTraceArray);

    JScrollPane scrollPaneSource = new JScrollPane
        (table);

    scrollPaneSource.setVerticalScrollBarPolicy
        (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    scrollPaneSource.setHorizontalScrollBarPolicy
        (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    Dimension di = LightDebugger.getFrameDimensionH1();

    panel.setMinimumSize(di);
    panel.setPreferredSize(di);

    panel.add(scrollPaneSource, BorderLayout.CENTER);

    Object[] params = new Object[1];
    params[0] = panel;

    optionPane = new JOptionPane(
        params, JOptionPane.PLAIN_MESSAGE,
        JOptionPane.OK_CANCEL_OPTION, null);

    JDialog dialog = optionPane.createDialog
        (main.rootFrame.frame, dialogTitle);

    dialog.setContentPane(optionPane);

    dialog.setResizable(true);
    dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    dialog.addWindowListener(new DisposeWindowAdapter(dialog));

    dialog.pack();
    // The option pane's dialog is modal, so this call blocks until the user presses a button or
    // closes the window.
    dialog.setVisible(true);
  }

  /**
   * Returns OK_OPTION or CANCEL_OPTION for a button press, and NO_OPTION when the window was
   * closed without one, since the pane's value is then null.
   */
  public int getInputOption() {
    Object selectedValue = optionPane.getValue();
    int option = JOptionPane.NO_OPTION;
    if (selectedValue != null) {
      Integer input = (Integer) selectedValue;

      option = input.intValue();

    }
    return option;
  }

  /**
   * Keys are sorted so rows appear alphabetically, e.g. keys b, a, c fill rows 0, 1, 2 as a, b, c;
   * keys and values are cast to String.
   */
  private void setProperties() {

    if (props == null) {
      return;
    }
    Enumeration keys = props.keys();
    ArrayList aList = new ArrayList(props.size());
    String key;
    int k = 0;
    for (; keys.hasMoreElements();) {
      key = (String) keys.nextElement();
      aList.add(key);
    }

    String[] keyList = (String[]) aList.toArray(new String[aList.size()]);
    Arrays.sort(keyList);

    for (int i = 0; i < keyList.length; i++) {
      key = keyList[i];
      String value = (String) props.get(key);
      table.getModel().setValueAt(key, k, 0);
      table.getModel().setValueAt(value, k, 1);
      k++;
    }
  }

  private void setMethodTraceInfo(MethodTraceInfo[] mTraceInfoArray) {
    if (mTraceInfoArray == null) {
      return;
    }
    for (int i = 0; i < mTraceInfoArray.length; i++) {
      MethodTraceInfo minfo = mTraceInfoArray[i];
      table.getModel().setValueAt(minfo.className, i, 0);
      table.getModel().setValueAt(minfo.methodName, i, 1);
      table.getModel().setValueAt(minfo.paramCount, i, 2);
    }
  }

    public static class MethodTraceInfo {

    public String className;

    public String methodName;

    public String paramCount;

    public MethodTraceInfo next;
  }

    /**
     * Rows whose class cell is null or blank are dropped, and every kept value is trimmed. A null
     * method cell gives a null method and count, because the count cell is read only when a method
     * cell exists; e.g. a row (Foo, null, 2) becomes Foo with no method and no count.
     */
    public MethodTraceInfo[] getMethodTraceInfo() {

    ArrayList al = new ArrayList();
    Object obj;
    String className;
    String methodName;
    String paramCount;
    MethodTraceInfo mInfo;
    int count = table.getModel().getRowCount();
    for (int i = 0; i < count; i++) {
      obj = table.getModel().getValueAt(i, 0);
      if (obj != null) {
        className = (String) obj;
        className = className.trim();
        if (className.length() > 0) {
          
          obj = table.getModel().getValueAt(i, 1);
          paramCount = null;
          if(obj==null){
            methodName = null;
          } else {
            methodName = ((String) obj).trim();          
            obj = table.getModel().getValueAt(i, 2);
            if(obj!=null){
              paramCount = ((String) obj).trim();
            }            
          }                   
          
          mInfo = new MethodTraceInfo();

          mInfo.className = className;
          mInfo.methodName = methodName;
          mInfo.paramCount = paramCount;
          
          al.add(mInfo);
        }
      }

    }
    return (MethodTraceInfo[]) al.toArray(new MethodTraceInfo[al.size()]);
  }

  /**
   * Rows with a blank key are skipped and a missing value becomes an empty string; when a key
   * repeats, its last row's value is kept.
   */
  public Properties getProperties() {
    Properties prop = new Properties();
    Object obj;
    String key;
    String value;
    int count = table.getModel().getRowCount();
    for (int i = 0; i < count; i++) {
      obj = table.getModel().getValueAt(i, 0);
      if (obj != null) {
        key = (String) obj;
        key = key.trim();
        if (key.length() > 0) {
          obj = table.getModel().getValueAt(i, 1);
          if (obj == null) {
            value = "";
          } else {
            value = ((String) obj).trim();
          }
          prop.put(key, value);
        }
      }

    }
    return prop;
  }
}
