package com.ibm.tools.antz.ut.idwb;

/**
 * Ant task to run IDWCHKPK.
 */
public class Idwchkpk extends IDWBCheckPackage {

  /**
   * Plain suffix, with no format prefix as the transform tasks use.
   */
  protected String getLogFileSuffix() {
    return ".log";
  }

  protected String getCommand() {
    return "IDWCHKPK";
  }

  protected String[] getDefaultArgs() {
    //
    // Run in non-GUI mode
    // 
    return new String[] { "/h", "/m:NONGUI" };
  }

}
