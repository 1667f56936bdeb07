package com.ibm.tools.antz.ut.idwb;

/**
 * Ant task to run IIDDHTM.
 */
public class Iiddhtm extends IDWBExecTask {

  /**
   * The "htm" prefix keeps these bom and log names apart from the XHTML task's "xhm" ones.
   */
  protected String getBomFileSuffix() {
    return "htm.bom";
  }

  protected String getLogFileSuffix() {
    return "htm.log";
  }

  protected String getProcessor() {
    //
    // Choose IIDDHTM 
    // 
    return "IIDDHTM";
  }

  protected boolean isPdfProcessor() {
    //
    // No PDF Processor
    // 
    return false;
  }

  /**
   * Same defaults as Iiddtxt; Iiddxhtm adds two more switches.
   */
  protected String[] getDefaultArgs() {
    //
    // Include pages and run in headless mode
    // 
    return new String[] { "/L", "/H" };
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
