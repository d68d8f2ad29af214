/*
 * Opens a single-selection Swing file chooser and returns the absolute path the user picks, or
 * null if they back out. loadDir and loadFile both lead into the seven-argument load, which builds
 * a filter from colon-separated suffixes and the folder-only and files-only flags, then shows an
 * open or save dialog.
 */
package com.sap.ims.debug.gui;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class UseFileDialog { 
  
  /**
   * Public and mutable; whatever value it holds is applied to each chooser built in load.
   */
  public int FileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
  
  public String loadDir(Frame f, String title, String fromFolder) {
    return load(f, title, fromFolder, "", true);
  }  
  
  /**
   * Directories stay listed because filesOnly is false here, so the user can still move between
   * folders while only matching files appear.
   */
  public String loadFile(Frame f, String title, String fromFolder, String fileType) {
    return load(f, title, fromFolder, fileType, false);
  }  
  
  public String load(Frame f, String title, String fromFolder, String fileType, final boolean folderOnly) {
    // folderOnly is passed on, so a folder choice shows folders only; filesOnly is false.
    return load(f, title, fromFolder, fileType, folderOnly, false, true);
  }
      
  public String load(Frame f, String title, String fromFolder, String fileType, final boolean folderOnly, final boolean filesOnly, boolean open) {
    
    JFileChooser fc = new JFileChooser();
    
    fc.setMultiSelectionEnabled(false);
    fc.setCurrentDirectory(new File(fromFolder));    
    fc.setDialogTitle(title);        
    fc.setFileSelectionMode(FileSelectionMode);
    
    // A fileType such as ".txt:.log" becomes two suffixes; a name matches when its lower-cased
    // form ends with any one of them, so upper-case suffixes never match.
    final String[] patterns =  fileType.split(":");    
    
    fc.setFileFilter(new FileFilter() {
      public String getDescription() {
        return null;
      }

      public boolean accept(File selected) {        
        // Directories pass unless filesOnly is set, which decides whether the user can browse into
        // them at all.
        if (selected.isDirectory()) {
          return !filesOnly;
        }      
        else if (folderOnly) {
          return false;
        }
        else {
          String name = selected.getName();
          String nameToLowerCase = name.toLowerCase();
          for (int i=0; i<patterns.length; i++) {
            String pattern = patterns[i];
            if (nameToLowerCase.endsWith(pattern)) return true;
          }
          return false;
        }        
      }      
    });
    
    int returnVal;
    
    // Both dialogs are modal and return only once the user approves, cancels or an error occurs.
    if (open) returnVal = fc.showOpenDialog(f);
    else      returnVal = fc.showSaveDialog(f);
    
    // Cancel and error results both come back as null, so callers must check for null before using
    // the path.
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile();
      return file.getAbsolutePath();
    } else {
      return null;
    } 
  }
  
  
}
