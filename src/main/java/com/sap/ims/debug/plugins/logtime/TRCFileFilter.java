package com.sap.ims.debug.plugins.logtime;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * file filter for .trc and .log files
 * all other files are excluded
 */
class TRCFileFilter extends FileFilter {
    public boolean accept(File f) {
        String name = f.getName();
        int index = name.lastIndexOf(".");
        // With no dot, lastIndexOf gives -1, so the whole name is compared. A file named "log" is
        // therefore accepted.
        String ext = name.substring(index + 1);
        // Directories are accepted so that the chooser can still navigate into them.
        if (ext.equalsIgnoreCase("trc") || ext.equalsIgnoreCase("log") || f.isDirectory()) {
            return true;
        }
        return false;
    }

    public String getDescription() {
        return "*.trc, *.log Files";
    }
}
