package com.ibm.tools.antz.ut.idwb;

/**
 * Ant task to run IIDDFPSL.
 */
public class Iiddfpsl extends IDWBExecTask {

  /**
   * The "ps" prefix gives this task's bom and log names apart from the other formats.
   */
  protected String getBomFileSuffix() {
    return "ps.bom";
  }

  protected String getLogFileSuffix() {
    return "ps.log";
  }

  protected String getProcessor() {
    //
    // Choose IIDDFPSL 
    // 
    return "IIDDFPSL";
  }

  /**
   * The only one of these four transform tasks that reports true.
   */
  protected boolean isPdfProcessor() {
    //
    // PDF Processor
    // 
    return true;
  }

  protected String[] getDefaultArgs() {
    //
    // Run in headless mode
    // 
    return new String[] { "/H" };
  }

  /**
   * Returns null; this processor takes no draft switch.
   */
  protected String getDraftArgument() {
    //
    // No draft
    // 
    return null;
  }

}
