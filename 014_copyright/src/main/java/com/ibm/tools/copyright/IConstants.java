/*
 * Gathers shared constants: program exit codes, file-operation result codes, year bounds fixed
 * once at class load from the current calendar year, display titles built from Info, and the text
 * encoding used by CodUtil's readers and writers.
 */
package com.ibm.tools.copyright;

import java.util.Calendar;

public interface IConstants {

	/**
	 * Program return codes
	 */
	public static final int EXIT_OK       = 0x00;
	public static final int EXIT_ARG_ERROR= 0x01;
	public static final int EXIT_ERROR    = 0x02;
	public static final int EXIT_CANCEL   = 0x03; 
	public static final int EXIT_GUI      = 0x04;
	
	/**
	 * File operation return codes
	 */
	public static final int RC_OK       =  1;
	public static final int RC_ASIS     =  2;
	public static final int RC_ERROR    = -1;
	public static final int RC_READ_ONLY= -2;
	

	/**
	 * Evaluated once when the interface is initialised, so a long-running process keeps the year
	 * it started in.
	 */
	public static final int NUM_DEF_YEAR = java.util.Calendar.getInstance().get( Calendar.YEAR );
	public static final int NUM_MIN_YEAR = NUM_DEF_YEAR - 1; 
	public static final int NUM_MAX_YEAR = NUM_DEF_YEAR + 1;
	
	public static final String TITLE   = Info.getAcro() + ": " 
			+ Info.getName() + " - v" + Info.getVRM();
	
	public static final String VERSION = TITLE	+ " [Build: "+Info.getBuildDate()+"]";

	public static final String PREV_YEAR  = String.valueOf(NUM_MIN_YEAR);
	public static final String DEF_YEAR   = String.valueOf(NUM_DEF_YEAR);
	public static final String NEXT_YEAR  = String.valueOf(NUM_MAX_YEAR);
	/**
	 * With current year Y this reads "Y-1..Y+1".
	 */
	public static final String RANGE_YEAR = PREV_YEAR + ".." + NEXT_YEAR;
	
	public static final String FILE_ENCODING = "UTF-8";
}
