/*
 * Overrides the IDWBExecTask settings for processor MAP2IDD: idd.bom and idd.log suffixes, not a
 * PDF processor, default arguments /L and /H.
 */
package com.ibm.tools.antz.ut.idwb;

public class Map2idd extends IDWBExecTask {

	protected String getBomFileSuffix()
	{
		return "idd.bom";
	}
	
	protected String getLogFileSuffix()
	{
		return "idd.log";
	}
	
	protected String getProcessor()
	{
		return "MAP2IDD";
	}
	
	protected boolean isPdfProcessor()
	{
		return false;
	}
	
	protected String[] getDefaultArgs()
	{
		return new String[] {"/L", "/H"};
	}
}
