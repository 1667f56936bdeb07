/*
 * Holds the results of processing one source file for a summary: the constructor records the
 * source, processor and start time, setFails fills the counts, the other setters add the outcome
 * flag and output and log files, and getDuration reports elapsed time.
 */
package com.ibm.tools.antz.ut.idwb;

import java.io.File;
import java.io.Serializable;

/**
 * This object holds summarised data about the processing performed on a source file
 * that can be used to populate the utilities summary file.
 */
public class IDWBCheckPackageSummaryData implements Serializable
{
	private static final long serialVersionUID = 3157214136089624288L;
	File         source      = null;
	String       processor   = null;
	long         started     = 0;
	/**
	 * Set when the object is built and never updated, so getDuration gives construction time minus
	 * started; started 1000 and construction at 4000 give 3000.
	 */
	long         ended       = System.currentTimeMillis();
	boolean      catastrophic = false;
	/**
	 * Each count from here to notrequired stays -1 until setFails is called.
	 */
	int          fatals      = -1;
	int          severe      = -1;
	int          errors      = -1;
	int          warnings    = -1;
	int          ignorable   = -1;
	int       	 missing     = -1;
	int       	 possmissing = -1;
	int       	 posscorrupt = -1;
	int       	 notrequired = -1;
	File         out         = null;
	File         log         = null;
	
	public IDWBCheckPackageSummaryData(File source,String processor,long started)
	{
		this.source    = source;
		this.processor = processor;
		this.started   = started;
	}

	public void setFails(int fatals,int severe, int errors, int warnings,int ignorable,int missing,int possmissing,int posscorrupt, int notrequired)
	{
		this.fatals      = fatals;
		this.severe      = severe;
		this.errors      = errors;
		this.warnings    = warnings;
		this.ignorable   = ignorable;
		this.missing     = missing;
		this.possmissing = possmissing;
		this.posscorrupt = posscorrupt;
		this.notrequired = notrequired;
	}

	public void setCatastrophic(boolean catastrophic)
	{
		this.catastrophic = catastrophic;
	}
	public void setOut(File out)
	{
		this.out = out;
	}
	public void setLog(File log)
	{
		this.log = log;
	}
	public long getDuration()
	{
		return ended - started;
	}
}
