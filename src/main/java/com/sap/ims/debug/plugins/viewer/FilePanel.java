package com.sap.ims.debug.plugins.viewer;

import javax.swing.JPanel;

/**
 * One tab of the viewer, holding its status text, path and the length already shown.
 */
class FilePanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private String status;

  private String filePath;

  /**
   * Offset up to which the file's content is already in the text area; the monitor reads on from
   * here.
   */
  private long fileLength;

  /**
   * Binary tabs are not watched; the listener clears the monitor's file for them.
   */
  boolean binary;

  /**
   * @return the filePath
   */
  public String getFilePath() {
    return filePath;
  }

  /**
   * @param filePath
   *          the filePath to set
   */
  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  /**
   * @param s
   *          the status text
   */
  public FilePanel(String s, String file, long fileLength, boolean binary) {
    super();
    this.binary = binary;
    this.status = s;
    this.filePath = file;
    this.setFileLength(fileLength);
  }

  /**
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * @param s
   *          the status to set
   */
  public void setStatus(String s) {
    this.status = s;
  }

  /**
   * @param fileLength
   *          the fileLength to set
   */
  public void setFileLength(long fileLength) {
    this.fileLength = fileLength;
  }

  /**
   * @return the fileLength
   */
  public long getFileLength() {
    return fileLength;
  }

}
