package com.ibm.tools.copyright.product;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Represents the copyright comments used for one or more file extensions.
 * Each definition <code>MUST</code> be associated to an extension specific
 * to a definitions file found in the defs directory.
 */
public class CopyrightDefinition {
	
	
	private static final String D_TOPLINE = "top-line";
	private static final String D_ENDLINE = "end-line";
	private static final String D_TEXT = "text.";
	private static final String D_HEAD = "head.";
	/** heads that are not found */
	private static final String D_HEAD_NOTFOUND = D_HEAD + "notfound";
	
	/** other extension definitions to use for this one */
	private static final String D_USE_FOR = "use-for";
	
	/** default top line to be used when not specified explicitly */
	private static final String DEF_TOPLINE = "/********************************************************* " + ProductDefs.TAG_TOP + " ***";
	/** default end line to be used when not specified explicitly */
	private static final String DEF_ENDLINE = "********************************************************** " + ProductDefs.TAG_END + " **/";
	
	private final List<String> ivCopyrightLines = new ArrayList<String>();
	private final List<String> ivHeadLines = new ArrayList<String>();
	private final String ivExt;
	private String ivTopLine;
	private String ivEndLine;
	
	public enum HEAD_NOT_FOUND {
		top,
		bottom,
		error
	};
	private HEAD_NOT_FOUND ivHeadNotFound = HEAD_NOT_FOUND.top;
	
	public CopyrightDefinition(String extension) {
		ivExt = extension;
	}
	
	
	/**
	 * Returns the file extension associated to the copyright definitions.
	 * @return the file extension
	 */
	public final String getExtension() {
		return ivExt;
	}
	
	public final String getTopLine() {
		return ivTopLine;
	}
	
	public final String getEndLine() {
		return ivEndLine;
	}
	
	/**
	 * Returns an <code>Iterator</code> for the copyright lines.
	 * @return to iterate thru the copyright lines
	 */
	public final Iterator<String> getCopyrightLines() {
		return ivCopyrightLines.iterator();
	}
	
	/**
	 * Returns the list of head text lines.
	 * @return the list of head text lines
	 */
	public final List<String> getHeadLines() {
		return ivHeadLines;
	}
	
	/**
	 * Return whether any "head.x" lines found in the 
	 * definition file.
	 * @return whether any "head.x" lines found
	 */
	public final boolean hasHeadLines() {
		return ivHeadLines.size() != 0;
	}
	
	/**
	 * Indicate handling if head is not found.
	 * 
	 * @return result for "head.notfound"
	 */
	public final HEAD_NOT_FOUND getHeadNotFound() {
		return ivHeadNotFound;
	}
	
	/**
	 * Load a copyright definition.
	 * 
	 * @param prop representing the definition
	 * @param prodDefs product definitions
	 * @return any other file extensions to use this definition...
	 */
	public List<useForData> load(Properties prop, ProductDefs prodDefs) {
		// Top and end lines fall back to the built-in defaults. Each line is formatted with the
		// product properties before leading characters are blanked, so a leading character
		// produced by formatting is also replaced.
		String before = prop.getProperty(D_TOPLINE, DEF_TOPLINE);
		String after = prodDefs.format(before);
		ivTopLine = prodDefs.editPropertyValue(after);
		before = prop.getProperty(D_ENDLINE, DEF_ENDLINE);
		after = prodDefs.format(before);
		ivEndLine = prodDefs.editPropertyValue(after);
		// Text lines are read as text.1, text.2, ... up to the first missing number. A gap such as
		// text.1 then text.3 drops text.3 and everything after it. Values are trimmed, so
		// indentation must come from the leading character.
		for(int j=1;prop.containsKey(D_TEXT + j);j++) {
			before = prop.getProperty(D_TEXT + j).trim();
			after = prodDefs.format(before);
			ivCopyrightLines.add(prodDefs.editPropertyValue(after));
		}
		if(prop.containsKey(D_HEAD_NOTFOUND)) {
			// Matched case-insensitively against top, bottom and error. Any other value fails the
			// whole load. When the key is absent, the default of top is kept.
			String value = prop.getProperty(D_HEAD_NOTFOUND).trim().toLowerCase();
			try {
				ivHeadNotFound = HEAD_NOT_FOUND.valueOf(value);
			} catch(IllegalArgumentException e) {
				throw new IllegalArgumentException("Invalid \"" + D_HEAD_NOTFOUND 
						+ "\" value (" + value + ") in the " + ivExt 
						+ " copyright definition file...",
						e);
			}
		}
		
		// Head lines use the same numbering and stop at the first gap. Unlike text lines, they are
		// neither trimmed nor formatted; only leading characters are blanked.
		for(int j=1;prop.containsKey(D_HEAD + j);j++) {
			after = prop.getProperty(D_HEAD + j);
			ivHeadLines.add(prodDefs.editPropertyValue(after));
		}
		
		List<useForData> useForList = new ArrayList<useForData>();
		before = prop.getProperty(D_USE_FOR, "").trim();
		if(before.length() > 0) {
			// Splits on spaces, tabs, commas and semicolons, so "h, hpp;cxx" yields three entries,
			// each pointing at this definition. An absent or blank value returns an empty list.
			StringTokenizer st = new StringTokenizer(before, " \t,;");
			while(st.countTokens() > 0) {
				String ext = st.nextToken();
				useForList.add(new useForData(ext, this));
			}
		}
		
		return useForList;
	}
	
	/**
	 * Pairs an extension with the definition it should reuse. These pairs are resolved by the
	 * caller only after all definition files are loaded.
	 */
	public static class useForData {	
		public final String ivForExt;
		public final CopyrightDefinition ivUseCD;
		
		useForData(String forExt, CopyrightDefinition useCD) {
			ivForExt = forExt;
			ivUseCD = useCD;
		}
	}

}
