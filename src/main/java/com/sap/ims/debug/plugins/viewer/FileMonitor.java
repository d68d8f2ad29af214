/*
 * Polls one file on a loop and, when its last-modified time or length differs from the values last
 * seen, shows the new text in the viewer. The check runs on the thread that calls run(), and
 * fileChanged runs on the Swing event thread through invokeAndWait. fileChanged finds the
 * non-binary tab whose path matches the file. It keeps that tab's text up to the stored length,
 * reads the file from that offset and appends what it reads. It then saves the new offset and
 * updates the status. setFile changes which file is watched, and stop ends the loop.
 */
package com.sap.ims.debug.plugins.viewer;

import com.sap.ims.debug.gui.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class FileMonitor implements Runnable {
  private ViewerFrame frame;

  private long pollingInterval;

  private File theFile;

  private long lastModifiedTime;

  private long lastLength;

  private boolean isActive;

  /**
   * The time and length are read when the monitor is built, so run() reports only changes made
   * after that point; a null file starts both at 0.
   */
  public FileMonitor(long poolTime, File file, ViewerFrame fr) {
    pollingInterval = poolTime;
    theFile = file;
    if (theFile != null) {
      lastModifiedTime = theFile.lastModified();
      lastLength = theFile.length();
    } else {
      lastModifiedTime = 0;
      lastLength = 0;
    }
    isActive = false;
    frame = fr;
  }

  /**
   * @see java.lang.Runnable#run()
   */
  public void run() {
    isActive = true;
    while (isActive) {
      if (theFile != null) {
        // A missing file gives -1 for both values, so deleting the file, and creating it again,
        // each count as a change.
        long newModifiedTime = theFile.exists() ? theFile.lastModified()
            : -1;
        long newLength = theFile.exists() ? theFile.length() : -1;
        if (lastModifiedTime != newModifiedTime
            || lastLength != newLength) {
          lastModifiedTime = newModifiedTime;
          lastLength = newLength;
          // Any failure while reading is printed and polling continues, so the loop keeps running.
          // The text areas change on the event thread.
          try {
            // The file is copied into a final local so the event-thread task works on the file
            // that changed, even if setFile replaces theFile before the task runs.
            final File changed = theFile;
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                fileChanged(changed);
              }
            });
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }
        try {
          Thread.sleep(pollingInterval);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      } else { // no file to check
        try {
          Thread.sleep(pollingInterval);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      }
    }
  }

  /**
   * The saved time and length are not reset here, so if the new file's time or size differs, the
   * next poll calls fileChanged.
   */
  public void setFile(File f) {
    theFile = f;
  }

  /**
   * set the stopping flag
   * 
   */
  public void stop() {
    // The loop checks this flag only after its current sleep ends.
    isActive = false;
  }

  /**
   * append the content to the JTextArea
   * 
   * @param file
   */
  public void fileChanged(File file) {
    JTabbedPane thePane = frame.getTabbedPane();
    // Text is appended to the text tab that owns the file being watched, which need not be the
    // selected one.
    FilePanel filePanel = null;
    // The loop does not break, so if several tabs match, the last one is used.
    for (int i = 0; i < thePane.getTabCount(); i++) {
      FilePanel next = (FilePanel) thePane.getComponentAt(i);
      if (!next.binary && file.getPath().equals(next.getFilePath())) {
        filePanel = next;
      }
    }
    if (filePanel == null) {
      return;
    }
    // read file
    RandomAccessFile randomFile = null;
    try {
      randomFile = new RandomAccessFile(file, "r");
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();
    }
    JScrollPane scroll = (JScrollPane) filePanel.getComponent(0);
    JTextArea area = (JTextArea) scroll.getViewport().getView();
    // The stored length marks how much text the tab already holds; for example, with 100 stored
    // and a 150-byte file, the first 100 characters are kept and reading starts at offset 100.
    long pointer = filePanel.getFileLength();
    try {
      // A file shorter than the stored length has been cut or rewritten; answer 0 is YES, and
      // after the reload the stored length is read again.
      if (pointer > randomFile.length()) {
        int choise = JOptionPane
            .showConfirmDialog(
                filePanel,
                "The content in the editor may be is corrupted. Would you like to reload the file?",
                "", JOptionPane.YES_NO_OPTION);
        if (choise == 0) {
          frame.reload();
          pointer = filePanel.getFileLength();
        }
      }
      StringBuffer sb = new StringBuffer(area.getText().substring(0,
          (int) pointer));
      randomFile.seek(pointer);
      String line = null;
      while ((line = randomFile.readLine()) != null) {
        sb.append(line + Constants.LINE_SEPARATOR);
        // The pointer advances past the line and its terminator.
        pointer = randomFile.getFilePointer();
      }
      area.setText(sb.toString());
      // Saving the reached offset means the next change appends only the text after it.
      filePanel.setFileLength(pointer);
      ViewerFrame.setStatus(filePanel, file.getAbsolutePath(),
          (int) pointer, 0);
      frame.setStatus(filePanel.getStatus());
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (randomFile != null) {
        try {
          randomFile.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
