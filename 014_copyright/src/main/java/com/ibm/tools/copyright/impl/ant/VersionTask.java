/*
 * Ant task that logs a fixed notice, then the version and build date from Info, at Ant's default
 * info level.
 */
package com.ibm.tools.copyright.impl.ant;

import com.ibm.tools.copyright.Info;

import org.apache.tools.ant.Task;

public class VersionTask extends Task
{
	public void execute()
	{
	    final String text = "\nLicensed Internal Code - Property of Sample Vendor"
			+ "\nCopyrights On Demand (COD)"
			+ "\n(C) Copyright Sample Vendor 2004, 2011. All rights reserved"
	        + "\n\n- Version: " + Info.getVRM()
	        + "\n"
	        + "- Build:   " + Info.getBuildDate()
	        + "\n"
	        ;
		log(text);
	}
}
