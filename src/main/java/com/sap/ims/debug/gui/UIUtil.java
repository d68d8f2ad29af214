/*
 * Binds the Escape key on a dialog's root pane so that pressing it anywhere inside the dialog
 * disposes that dialog.
 */
package com.sap.ims.debug.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class UIUtil {
  public static void closeDialogWithEscape(final JDialog dialog) {
    // Calling getRootPane() on a JRootPane yields that same pane, so the second call changes
    // nothing.
    JRootPane goToLineRootPane = dialog.getRootPane().getRootPane();
    // This input map fires while focus sits on any component inside the root pane, not only on the
    // pane itself.
    InputMap  iMap = goToLineRootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    ActionMap actionMap = goToLineRootPane.getActionMap();
    actionMap.put("escape", new AbstractAction() {
      public void actionPerformed(ActionEvent e) { dialog.dispose(); }
    });  
  }
}
