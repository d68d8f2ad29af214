/*
 * Holds the viewing options for a variable display and lets the user edit them in a modal
 * OK/Cancel form. The constructor seeds the options from the shared VariableInfo.confDialog when
 * one is set, otherwise the field initializers apply. getInput fills checkboxes and a text field
 * from the current fields, shows the form, and writes the choices back only on OK, reporting the
 * outcome as one of three int codes. Callers then read the public fields.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.VariableInfo;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class VariableConfDialog {

  /**
   * Decides whether getInput adds the breakpoint-thread, classloader and j2ee-data rows to the
   * form.
   */
  public boolean variableView;

  /**
   * Return codes of getInput; CANCEL covers both the Cancel button and closing the window.
   */
  public static final int CANCEL= 1;

  public static final int OK= 2;

  public static final int WRONG_INPUT= 3;

  public boolean showStatic;
  public boolean showStaticFinals;

  public boolean showGenerics = false;

  public boolean showArrayNull= true;

  public boolean showParentFields= true;

  /**
   * Shown as text in the form and replaced only when that text parses as an int.
   */
  public int showArrayMaxCount= 100;

  public boolean showBreakpointThread;
  
  public boolean showUser;
  
  public boolean showLoader;

  
  /**
   * Each option is copied one by one from the shared instance, so later edits here do not touch
   * it; with no shared instance, showStatic, showStaticFinals, showBreakpointThread, showUser and
   * showLoader start false.
   */
  public VariableConfDialog(boolean variableView) {
    
    this.variableView= variableView; 
    
    if (VariableInfo.confDialog != null) {
      this.showStatic= VariableInfo.confDialog.showStatic; 
      this.showStaticFinals= VariableInfo.confDialog.showStaticFinals;
      this.showArrayNull= VariableInfo.confDialog.showArrayNull;
      this.showParentFields= VariableInfo.confDialog.showParentFields;
      this.showArrayMaxCount= VariableInfo.confDialog.showArrayMaxCount;
      this.showBreakpointThread= VariableInfo.confDialog.showBreakpointThread;
      this.showUser= VariableInfo.confDialog.showUser;
      this.showLoader = VariableInfo.confDialog.showLoader;
      this.showGenerics = VariableInfo.confDialog.showGenerics;
    }
    
  }


  /**
   * Each option gets a fresh component built from the current field value, so the form always
   * opens showing the last accepted settings.
   */
  public int getInput(LightDebugger main) {
      
    JLabel showStaticLabel= new JLabel("show static");

    JCheckBox showStaticComponent= new JCheckBox();

    showStaticComponent.setSelected(showStatic);

    JLabel showStaticFinalsLabel= new JLabel("show static finals");

    JCheckBox showStaticFinalsComponent= new JCheckBox();

    showStaticFinalsComponent.setSelected(showStaticFinals);


    JLabel showGenericsLabel= new JLabel("show generics");

    JCheckBox showGenericsComponent= new JCheckBox();

    showGenericsComponent.setSelected(showGenerics);

    JLabel showParentFieldLabel= new JLabel("show parent fields");

    JCheckBox showParentFieldComponent= new JCheckBox();

    showParentFieldComponent.setSelected(showParentFields);

    JLabel showArrayNullLabel= new JLabel("show array null elements");

    JCheckBox showArrayNullComponent= new JCheckBox();

    showArrayNullComponent.setSelected(showArrayNull);

    JLabel showArrayMaxCountLabel= new JLabel("show array max count");

    JTextField showArrayMaxCountComponent= new JTextField(6);

    showArrayMaxCountComponent.setText(showArrayMaxCount + "");

    JLabel showBreakpointThreadLabel= new JLabel("show breakpoint thread");

    JCheckBox showBreakpointThreadComponent= new JCheckBox();

    showBreakpointThreadComponent.setSelected(showBreakpointThread);

    
    JLabel showLoaderLabel = new JLabel("show classloader");

    JCheckBox showLoaderComponent = new JCheckBox();

    showLoaderComponent.setSelected(showLoader);
    
    
    JLabel showUserLabel = new JLabel("show j2ee data");

    JCheckBox showUserComponent = new JCheckBox();

    showUserComponent.setSelected(showUser);
    
    
    // Labels and components are added in pairs, so each pair fills one row of two columns; with
    // variableView false only six of the nine rows get filled.
    JPanel mainPanel= new JPanel(new GridLayout(9, 2));

    mainPanel.add(showStaticLabel);

    mainPanel.add(showStaticComponent);

    mainPanel.add(showStaticFinalsLabel);

    mainPanel.add(showStaticFinalsComponent);
    
    mainPanel.add(showGenericsLabel);

    mainPanel.add(showGenericsComponent);
    
    mainPanel.add(showParentFieldLabel);

    mainPanel.add(showParentFieldComponent);
    
    mainPanel.add(showArrayNullLabel);

    mainPanel.add(showArrayNullComponent);

    mainPanel.add(showArrayMaxCountLabel);

    mainPanel.add(showArrayMaxCountComponent);


    // When these rows are skipped, their checkboxes still exist holding the old values, so the
    // write-back below stores those values unchanged.
    if (variableView) {

      mainPanel.add(showBreakpointThreadLabel);

      mainPanel.add(showBreakpointThreadComponent);
      
      mainPanel.add(showLoaderLabel);

      mainPanel.add(showLoaderComponent);
      
      mainPanel.add(showUserLabel);

      mainPanel.add(showUserComponent);

    
    }
    

    JPanel wrapper= new JPanel();

    wrapper.add(mainPanel);

    wrapper.setBorder(BorderFactory.createEtchedBorder());
    

    final Object[] components= {wrapper};

    // The wrapper panel is the message, and the OK/Cancel buttons come from the option type; no
    // icon is given.
    JOptionPane optionPane= new JOptionPane(components, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null);
    

    // The dialog is centred on the main frame and is modal, which is what lets show() below wait
    // for the answer.
    final JDialog dialog= optionPane.createDialog(MainFrame.frame, "Configure variables' view");
    
    
    // show() blocks until the modal dialog closes; it is disposed then, so the listener and close
    // operation set after it take no part in this showing.
    dialog.show();
    dialog.dispose();

    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    
    
    dialog.addWindowListener(new DisposeWindowAdapter(dialog));
    
    
    // The value is read after the dialog is gone, since the option pane keeps the button result
    // itself.
    Object objValue= optionPane.getValue();

    // A null value counts as Cancel and leaves every field as it was.
    if (objValue == null) {
      return CANCEL;
    }

    int value= ((Integer) objValue).intValue();

    if (value != JOptionPane.OK_OPTION) {
      return CANCEL;
    }

    // The flags are stored before the number is parsed, so they are kept even when the count text
    // turns out to be invalid.
    this.showStatic= showStaticComponent.isSelected();

    this.showStaticFinals= showStaticFinalsComponent.isSelected();

    this.showGenerics= showGenericsComponent.isSelected();

    this.showArrayNull= showArrayNullComponent.isSelected();

    this.showParentFields= showParentFieldComponent.isSelected();

    this.showBreakpointThread= showBreakpointThreadComponent.isSelected();
    
    this.showUser= showUserComponent.isSelected();
    
    this.showLoader = showLoaderComponent.isSelected();
    
    
    // Surrounding spaces are trimmed, so " 50 " becomes 50; text such as "abc" throws, keeping the
    // old count and returning WRONG_INPUT even though the flags were already saved.
    try {
      this.showArrayMaxCount= Integer.parseInt(showArrayMaxCountComponent.getText().trim());

      return OK;
    } catch (NumberFormatException ex) {

      return WRONG_INPUT;
    }

  }
  
}
