package com.ibm.tools.copyright.product;

import com.ibm.tools.copyright.CodUtil;
import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.filter.ExtensionFileFilter;
import com.ibm.tools.copyright.impl.ICodEngine;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Utility methods for handling product code and definitions.
 */
public class ProdUtil {


	/**
	 * Load all product definitions from the specified defs directory.
	 * 
	 * @param defsDir directory containing the product definitions
	 * @return the product definitions
	 */
	public static ProductDefs loadProductDefs(File defsDir) {
		File fPD = new File(defsDir, ProductDefs.PROD_DEFS);
		Properties pd = loadProperties(fPD);
		if(pd == null) {
			/*
			 * must have some product definitions for 
			 * copyright management to function
			 */
			System.err.println("Unable to access product " 
						+ "properties from " + fPD.getAbsolutePath());
			// Ends the JVM with code 1 instead of throwing, so callers never receive a null
			// ProductDefs.
			System.exit(IConstants.EXIT_ARG_ERROR); 
		}
		
		return new ProductDefs(fPD, pd);
	}
	
	/**
	 * Loads the extension to copyright definition map.
	 * 
	 * @param defsDir the defs directory
	 * @param prodDefs the product definitions
	 * @param engine the Cod engine
	 * @return the map associating file extensions with their copyright definitions
	 */
	public static CopyrightDefinitionMap loadExtensionToDefinitionMap(File defsDir, ProductDefs prodDefs, ICodEngine engine) {
		List<CopyrightDefinition.useForData> useForList = new ArrayList<CopyrightDefinition.useForData>();
		CopyrightDefinitionMap extMap = new CopyrightDefinitionMap();
		
		File[] propFiles = defsDir.listFiles(new ExtensionFileFilter("copyright"));
		// listFiles returns null when defsDir is not a readable directory; that case and an empty
		// directory both exit with code 1.
		if(propFiles == null || propFiles.length == 0) {
			/*
			 * must have some copyright definitions for 
			 * copyright management to function
			 */
			System.err.println("Unable to access the copyright definitions from \"" 
					+ defsDir.getAbsolutePath() + "\"");
			System.exit(IConstants.EXIT_ARG_ERROR);
		}	
		for(int i=0;i < propFiles.length;i++) {
			Properties prop = ProdUtil.loadProperties(propFiles[i]);
			// A definition file that fails to load is skipped after loadProperties reports it, and
			// the remaining files still load.
			if(prop != null) {
				String extension = CodUtil.getJustName(propFiles[i]);
				CopyrightDefinition cd = new CopyrightDefinition(extension);
				List<CopyrightDefinition.useForData> cdUseForList = cd.load(prop, prodDefs);
				if(cdUseForList.size() > 0) {
					useForList.addAll(cdUseForList);	
				}
				
				engine.log2Status("Loaded \"" + extension + "\" copyright definitions", ICodEngine.SC_SIMPLE);
				extMap.put(cd.getExtension(), cd);
			}
		}
		
		// use-for requests are applied only after every definition file is in the map, so an
		// extension with its own file always wins. Among competing use-for requests, the first one
		// processed wins, and that depends on listFiles order.
		Iterator<CopyrightDefinition.useForData> useForIterator = useForList.iterator();
		
		while(useForIterator.hasNext()) {
			CopyrightDefinition.useForData ufd = useForIterator.next();
			if(!extMap.containsKey(ufd.ivForExt)) {
				engine.log2Status("Using \"" + ufd.ivUseCD.getExtension() + "\" copyright definitions for \"" 
						+ ufd.ivForExt  + "\"", ICodEngine.SC_SIMPLE);
				extMap.put(ufd.ivForExt, ufd.ivUseCD);
			} else {
				engine.log2Status("Ignoring request to use \"" + ufd.ivUseCD.getExtension() + "\" for \"" 
						+ ufd.ivForExt  + "\"...", ICodEngine.SC_SIMPLE);
			}
		}
		
		return extMap;
	}
	
	/**
	 * Load the properties from a file
	 * @param f the file
	 * @return the loaded properties 
	 * or <code>null</code> if unable to be loaded
	 */
	public static Properties loadProperties(File f) {
		Properties p = new Properties();
		try (FileInputStream fis = new FileInputStream(f)) {
			p.load(fis);
		} catch (Exception e) {
			System.err.println(e); 
			e.printStackTrace(System.err);
			// Any failure, whether a missing file, an I/O error or a malformed escape, yields null
			// rather than an exception, so callers must check for null.
			p = null;
		}
		return p;
	}

}
