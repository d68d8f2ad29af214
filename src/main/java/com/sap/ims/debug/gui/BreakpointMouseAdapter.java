/*
 * Reacts to clicks on the breakpoint list and keeps the Remove, Activate and Deactivate buttons in
 * step with the selected entry. It stores the selected breakpoint's class and line on the shared
 * LightDebugger, and on a double click it opens that line in the source tab. Remove depends only
 * on a selection existing. Activate and Deactivate also need a live connection and a known
 * breakpoint status.
 */
package com.sap.ims.debug.gui;

import com.sap.ims.debug.jpda.BreakpointInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;

public class BreakpointMouseAdapter extends MouseAdapter {

  LightDebugger main;
  DefaultListModel listBreakpointsModel;

  public BreakpointMouseAdapter(LightDebugger main,DefaultListModel listBreakpointsModel) {
    this.main = main;
    this.listBreakpointsModel = listBreakpointsModel;
  }

  public void mouseClicked(MouseEvent e) {

    int selectedIndexBreakpoints = main.rootFrame.breakpointsList.getSelectedIndex();
    // With nothing selected, index -1, all three buttons are disabled and the click is otherwise
    // ignored.
    if(selectedIndexBreakpoints<0) {
        main.rootFrame.buttonRemove.setEnabled(false);
        main.rootFrame.buttonActivate.setEnabled(false);
        main.rootFrame.buttonDeactivate.setEnabled(false);
        return;
    }

    main.rootFrame.buttonRemove.setEnabled(true);

    // Entries that are not BreakpointInfo are reported by printing a stack trace. The button
    // updates then stop, but the double-click branch still runs.
    Object value = listBreakpointsModel.get(selectedIndexBreakpoints);

    try {

        if(!(value instanceof BreakpointInfo))
          throw new Exception(" value type is not BreakpointInfo it is "+value);

        BreakpointInfo breakpointInfo = (BreakpointInfo)value;

        main.lastBreakpointClass = breakpointInfo.className;
        main.lastBreakpointLine = Integer.toString(breakpointInfo.lineNumber);

        if(!main.connected) {
          main.rootFrame.buttonActivate.setEnabled(false);
          main.rootFrame.buttonDeactivate.setEnabled(false);
        }else {
          // status 4: breakpoint disabled
          if(breakpointInfo.status==4) {
            main.rootFrame.buttonActivate.setEnabled(true);
            main.rootFrame.buttonDeactivate.setEnabled(false);
          }
          // status 1: breakpoint enabled
          else if(breakpointInfo.status==1) {
            main.rootFrame.buttonActivate.setEnabled(false);
            main.rootFrame.buttonDeactivate.setEnabled(true);
          }else {
            main.rootFrame.buttonActivate.setEnabled(false);
            main.rootFrame.buttonDeactivate.setEnabled(false);
          }
        }
    } catch(Exception ex) {
        ex.printStackTrace();
    }

    // A double click reads the same selected entry again and shows its class in the source tab at
    // the breakpoint's line.
    if (e.getClickCount() == 2) {
        Object value1 = listBreakpointsModel.get(selectedIndexBreakpoints);
        try {
            if(!(value1 instanceof BreakpointInfo))
              throw new Exception(" value type is not BreakpointInfo it is "+value1);

            BreakpointInfo breakpointInfo = (BreakpointInfo)value1;

            String currentBreakClass = breakpointInfo.className;
            int currentBreakRow = breakpointInfo.lineNumber;

            main.refreshSourceTab(currentBreakClass,currentBreakRow,false);

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
  }
}
