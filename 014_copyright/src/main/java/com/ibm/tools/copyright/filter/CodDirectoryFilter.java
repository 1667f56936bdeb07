/*
 * Provides two FilenameFilter variants for walking a tree that accept only names resolving to
 * directories. Each one joins the parent directory and the entry name into a File and tests it, so
 * plain files and missing entries are always rejected. JustIncludable also asks the run arguments
 * whether that directory should be included.
 */
package com.ibm.tools.copyright.filter;

import com.ibm.tools.copyright.runtime.CodArgs;

import java.io.File;
import java.io.FilenameFilter;

public class CodDirectoryFilter
{
    private static final String C =
          "\nLicensed Internal Code - Property of Sample Vendor"
        + "\nCopyrights On Demand (COD)"
        + "\n(C) Copyright Sample Vendor 2004, 2011. All rights reserved";

    //=========================================================================
    // A FilenameFilter that only accepts sub-directories the run arguments
    // allow to be included.
    //=========================================================================
    public static class JustIncludable implements FilenameFilter
    {
        private static final String C =
              "\nLicensed Internal Code - Property of Sample Vendor"
            + "\nCopyrights On Demand (COD)"
            + "\n(C) Copyright Sample Vendor 2004, 2011. All rights reserved";

        /**
         * These arguments decide which directories pass, and the same ones are consulted on every
         * accept call.
         */
        private final CodArgs args_;

		/**
		 * There is no null check here, so a null argument only fails later, when accept reaches a
		 * directory.
		 */
		public JustIncludable(CodArgs args)
		{
		    args_ = args;
		}

		public boolean accept(File rootDir, String name)
		{
		    //-------------------------------------------------------------
		    // Result is TRUE if "rootDir" combined with "name" yields a
		    // directory that the run arguments include.
		    //-------------------------------------------------------------
		    File f = new File(rootDir, name);
			// The directory test runs first, so includeThisDir is only asked about real
			// directories; files and missing entries return false without consulting the
			// arguments.
			return f.isDirectory() && args_.includeThisDir(f);
		}
    }

    //=========================================================================
    // A basic FilenameFilter that only accepts sub-directories.
    //=========================================================================
	public static class All implements FilenameFilter
	{
        private static final String C =
              "\nLicensed Internal Code - Property of Sample Vendor"
            + "\nCopyrights On Demand (COD)"
            + "\n(C) Copyright Sample Vendor 2004, 2011. All rights reserved";

		public boolean accept(File rootDir, String name)
		{
		    File f = new File(rootDir, name);
			// isDirectory is also false for a path that does not exist.
			return f.isDirectory();
		}
    }
}
