/*
 * Groups a connection config with changelist, branch and offset values.
 */
package com.sap.ims.debug.gui.perforce;

public class PerforceFilter {
  PerforceConfig perforceConfig;
  String changeList;
  String branch;
  String offset;
}
