/*
 * Overrides the IDWBExecTask settings for processor MAP2PDF: pdf.bom and pdf.log suffixes, marked
 * as a PDF processor, default argument /H.
 */
package com.ibm.tools.antz.ut.idwb;

public class Map2pdf extends IDWBExecTask {

	protected String getBomFileSuffix()
	{
		return "pdf.bom";
	}
	
	protected String getLogFileSuffix()
	{
		return "pdf.log";
	}
	
	protected String getProcessor()
	{
		return "MAP2PDF";
	}
	
	protected boolean isPdfProcessor()
	{
		return true;
	}
	
	protected String[] getDefaultArgs()
	{
		return new String[] {"/H"};
	}
}
