/*
 * Overrides the IDWBExecTask settings for processor MAP2XHTML: xhm.bom and xhm.log suffixes, not a
 * PDF processor, default arguments /L, /H and /COPYART.
 */
package com.ibm.tools.antz.ut.idwb;

public class Map2xhtml extends IDWBExecTask {

	protected String getBomFileSuffix()
	{
		return "xhm.bom";
	}
	
	protected String getLogFileSuffix()
	{
		return "xhm.log";
	}
	
	protected String getProcessor()
	{
		return "MAP2XHTML";
	}
	
	protected boolean isPdfProcessor()
	{
		return false;
	}
	
	protected String[] getDefaultArgs()
	{
		return new String[] {"/L", "/H", "/COPYART"};
	}
}
