/*
 * Accepts only regular files whose extension, as returned by CodUtil.getExtension, is a key in the
 * map. Only the keys matter, so the map is used as a set of extensions.
 */
package com.ibm.tools.copyright.filter;

import com.ibm.tools.copyright.CodUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

//=============================================================================
// A basic FilenameFilter that only accepts files where the extension
// is in the Map.
//=============================================================================
public class ExtensionFileFilter implements FilenameFilter
{
    private static final String C =
          "\nLicensed Internal Code - Property of Sample Vendor"
        + "\nCopyrights On Demand (COD)"
        + "\n(C) Copyright Sample Vendor 2004, 2011. All rights reserved";

    private final Map<String, ?> extMap_;

    /**
     * The single extension goes into a new map with a null value, since only the key is checked.
     */
    public ExtensionFileFilter(String extension)
    {
        this(new HashMap<String, Object>());
        extMap_.put(extension, null);
    }

    public ExtensionFileFilter(Map<String, ?> extMap)
    {
        // The caller's map is kept by reference, so later changes to it affect what accept passes.
        extMap_ = extMap;
    }


	public boolean accept(File dir, String name)
	{
	    File f = new File(dir, name);
	    if (f.isFile())
	    {
	        String extOfFile = CodUtil.getExtension(f);
	        // A file with no extension is rejected.
	        if (extOfFile != null)
	            return extMap_.containsKey(extOfFile);
	    }

	    return false;
    }
}
