package com.ibm.tools.antz.ut.idwb;

/**
 * Ant task to run IIDDTXT.
 */
public class Iiddtxt extends IDWBExecTask {

  /**
   * The "txt" prefix keeps these bom and log names apart from the other formats.
   */
  protected String getBomFileSuffix() {
    return "txt.bom";
  }

  protected String getLogFileSuffix() {
    return "txt.log";
  }

  protected String getProcessor() {
    //
    // Choose IIDDTXT 
    // 
    return "IIDDTXT";
  }

  protected boolean isPdfProcessor() {
    //
    // No PDF Processor
    // 
    return false;
  }

  /**
   * Same defaults as Iiddhtm.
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
