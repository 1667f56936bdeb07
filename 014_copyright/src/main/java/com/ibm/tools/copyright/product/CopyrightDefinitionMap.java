package com.ibm.tools.copyright.product;

import com.ibm.tools.copyright.CodUtil;

import java.io.File;
import java.util.HashMap;

/**
 * HashMap of extensions mapped to their product specific copyright definitions.
 */
public class CopyrightDefinitionMap extends HashMap<String, CopyrightDefinition> {
	
	/**
	 * Gets the copyright definition to apply to a file
	 * @param cFile the file
	 * @return the copyright definition or null when no copyright definition found
	 */
	public final CopyrightDefinition forFile(File cFile) {
		CopyrightDefinition def = null;
		
		// The lookup uses the extension as CodUtil.getExtension returns it. An extension with no
		// entry gives null; there is no fallback definition.
		String ext = CodUtil.getExtension(cFile);
		if(this.containsKey(ext)) {
			def = this.get(ext);
		} 
		
		return def;
	}
}
