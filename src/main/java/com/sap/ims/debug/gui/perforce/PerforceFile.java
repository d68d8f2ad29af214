/*
 * Carries a depot file's server, class name, path, fetched source and changelists; toString shows
 * its path in lists.
 */
package com.sap.ims.debug.gui.perforce;

import java.io.Serializable;

public class PerforceFile implements Serializable {
  public PerforceChangelist[] changelists;
  public String perforce;
  public String className;
  public String perforcePath;
  public String source;

  public PerforceFile() {
  }

  public String toString() {
    return perforcePath;
  }


}
