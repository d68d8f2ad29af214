/*
 * Table model with 100 empty rows; its headers read Key and Value when it has two columns, and the
 * class, method and parameter-count labels otherwise.
 */
package com.sap.ims.debug.gui;

import javax.swing.table.DefaultTableModel;

class MyTableModel extends DefaultTableModel {

  /**
   * Each model keeps its own count, which chooses its column labels.
   */
  int columnCount = 0;

  public MyTableModel(int col) {
    super(100, col);
    columnCount = col;
  }

  String[] labels1 = new String[] { "Key", "Value" };
  String[] labels2 = new String[] { "Class", "Method (optional)",
      "Parameter count (optional)" };

  public String getColumnName(int column) {
    if (columnCount == labels1.length) {
      return labels1[column];
    } else {
      return labels2[column];
    }
  }
}
