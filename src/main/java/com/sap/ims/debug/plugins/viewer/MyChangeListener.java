/*
 * Updates the frame when the selected tab changes. It copies the selected panel's status to the
 * frame and points the file monitor at that panel's file. If no tab is selected, it clears the
 * status.
 */
package com.sap.ims.debug.plugins.viewer;

import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MyChangeListener implements ChangeListener {
  ViewerFrame frame;

  public MyChangeListener(ViewerFrame vf) {
    this.frame = vf;
  }

  /**
   * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
   */
  public void stateChanged(ChangeEvent e) {
    JTabbedPane tabbedPane = frame.getTabbedPane();
    // Change the status
    FilePanel currentPanel = (FilePanel) tabbedPane.getSelectedComponent();
    if (currentPanel != null) {
      frame.setStatus(currentPanel.getStatus());
      // An empty path, or one ending in .zip, .war or .jar, leaves the monitor's file as it was,
      // so the file watched before stays watched.
      if (currentPanel.getFilePath() != null
          && !currentPanel.getFilePath().equals("")
          && !currentPanel.getFilePath().endsWith(".zip")
          && !currentPanel.getFilePath().endsWith(".war")
          && !currentPanel.getFilePath().endsWith(".jar")) {
        // Binary tabs set the file to null, so the monitor only sleeps.
        if (currentPanel.binary) {
          frame.getMonitor().setFile(null);
        } else {
          frame.getMonitor().setFile(
              new File(currentPanel.getFilePath()));
        }
      }
    } else {
      frame.setStatus("");
    }
  }
}
