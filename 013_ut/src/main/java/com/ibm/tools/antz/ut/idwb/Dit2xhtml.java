/*
 * Sets up the IDWB exec task for the DIT2XHTML processor: the bom and log files end in "xhm", it
 * is not a PDF processor, and its default arguments are /L, /H and /COPYART.
 */
package com.ibm.tools.antz.ut.idwb;

/**
 * IDWB task running the DIT2XHTML processor.
 */
public class Dit2xhtml
  extends IDWBExecTask
{


  @Override
  protected String getBomFileSuffix()
  {
    return "xhm.bom";
  }


  @Override
  protected String getLogFileSuffix()
  {
    return "xhm.log";
  }


  @Override
  protected String getProcessor()
  {
    return "DIT2XHTML";
  }


  @Override
  protected boolean isPdfProcessor()
  {
    return false;
  }
  
  
  @Override
  protected String[] getDefaultArgs ()
  {
    return new String[] {"/L", "/H", "/COPYART"};
  }
}
