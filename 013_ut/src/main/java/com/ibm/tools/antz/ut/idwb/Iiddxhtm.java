package com.ibm.tools.antz.ut.idwb;

/**
 * Ant task to run IIDDXHTM.
 */
public class Iiddxhtm extends IDWBExecTask {

  /**
   * Prefix is "xhm", not "xhtm", and differs from Iiddhtm's "htm".
   */
  protected String getBomFileSuffix() {
    return "xhm.bom";
  }

  protected String getLogFileSuffix() {
    return "xhm.log";
  }

  protected String getProcessor() {
    //
    // Choose IIDDXHTM 
    // 
    return "IIDDXHTM";
  }

  protected boolean isPdfProcessor() {
    //
    // No PDF Processor
    // 
    return false;
  }

  /**
   * The first two switches match Iiddhtm; /CHKID and /COPYART are added for this format only.
   */
  protected String[] getDefaultArgs() {
    //
    // Include pages, run in headless mode,
    // perform text id checking and copy artefacts.
    // 
    return new String[] { "/L", "/H", "/CHKID", "/COPYART" };
  }

  /**
   * Returns null; no draft switch is passed.
   */
  protected String getDraftArgument() {
    //
    // No draft
    // 
    return null;
  }

}
