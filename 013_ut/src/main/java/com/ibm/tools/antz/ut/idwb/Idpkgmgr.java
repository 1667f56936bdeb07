package com.ibm.tools.antz.ut.idwb;

/**
 * Ant task to run IDPKGMGR.
 */
public class Idpkgmgr extends IDWBPackage {

  /**
   * Plain suffix, with no format prefix as the transform tasks use.
   */
  protected String getLogFileSuffix() {
    return ".log";
  }

  protected String getProcessor() {
    return "IDPKGMGR";
  }

  protected String[] getDefaultArgs() {
    //
    // Run in non-GUI mode
    // 
    return new String[] { "/nogui" };
  }

}
