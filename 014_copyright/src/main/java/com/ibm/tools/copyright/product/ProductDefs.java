package com.ibm.tools.copyright.product;

import com.ibm.tools.copyright.CodUtil;
import com.ibm.tools.copyright.file.CopyrightDates;

import java.io.File;
import java.util.Properties;

/**
 * Represents the product definition data file.
 *
 */
public class ProductDefs {
	
	/** file name of product properties */
	public static final String PROD_DEFS = "product.properties";
	
	
	/** top tag returned by {@link CopyrightDefinition#getTopLine() CopyrightDefinition#getToplLine}*/
	public static final String TAG_TOP = "{tag.top}";
	/** end tag returned by {@link CopyrightDefinition#getEndLine() CopyrightDefinition#getEndtLine}*/
	public static final String TAG_END = "{tag.end}";
	
	/** indicates a COD property */
	private static final String PF_COD = "cod.";
	/** migrate flag prop name */
	private static final String PF_MIGRATE = PF_COD + "migrate";
	/** leading char prop name */
	private static final String PF_LEADING = PF_COD + "leading";
	/** copyright format */
	private static final String PF_FORMAT = PF_COD + "format";
	/** copyright exclude */
	private static final String PF_EXCLUDE = PF_COD + "exclude";
	
	/** Default character to be scanned for at the start of a string */
	private static final char DEF_LEADING = '^';
	
	
	
	
// PRIVATE
	private final File file_;
	private final Properties prodDefs_;
	private final String topTag_;
	private final String endTag_;
	private final boolean migrate_;
	private final char leading_;
	private final CopyrightDates.FORMATS crFormatter_;
	private final CopyrightDates crExclude_;
	

	
	public ProductDefs(File file, Properties prodDefs) {
		file_ = file;
		prodDefs_ = prodDefs;
		// Tags go through the same format step as definition lines, so getTopTag and getEndTag
		// match the tag text inside a formatted top or end line.
		topTag_ = format(TAG_TOP);
		endTag_ = format(TAG_END);
		// Migration is off unless cod.migrate is set.
		migrate_ = CodUtil.asBoolean(prodDefs.getProperty(PF_MIGRATE, Boolean.FALSE.toString()));
		String s = prodDefs.getProperty(PF_LEADING);
		// Only the first character of cod.leading is used. A missing or empty value falls back to
		// '^'.
		leading_ = ((s == null || s.length() == 0) ? DEF_LEADING : s.charAt(0));
		if(prodDefs.containsKey(PF_FORMAT)) {
			// Any value other than "all" (trimmed, any case) selects FIRST_LAST, which is also the
			// default when the key is unset.
			crFormatter_ = (prodDefs.getProperty(PF_FORMAT).trim().toLowerCase().equals("all") ? CopyrightDates.FORMATS.ALL : CopyrightDates.FORMATS.FIRST_LAST); 
		} else {
			crFormatter_ = CopyrightDates.FORMATS.FIRST_LAST;
		}
		
		crExclude_ = (prodDefs.containsKey(PF_EXCLUDE) ? new CopyrightDates(prodDefs.getProperty(PF_EXCLUDE).trim()) : new CopyrightDates());
	}
	
	public final CopyrightDates.FORMATS getCopyrightFormatter() {
		return crFormatter_;
	}
	
	public final CopyrightDates getExcludeYears() {
		return crExclude_;
	}
	
	public final File getFile() {
		return file_;
	}
	
	public final Properties getDefs() {
		return prodDefs_;
	}
	
	public final String format(String m) {
		return CodUtil.format(m, prodDefs_);
	}
	
	public final String getTopTag() {
		return topTag_;
	}
	
	public final String getEndTag() {
		return endTag_;
	}
	
	/**
	 * Scans a property value for leading character(s)
	 * of the configured leading char, replacing them with blank(s)
	 * until it encounters another char.
	 * 
	 * @param s string to be edited
	 * @return the edited string
	 */
	public final String editPropertyValue(String s) {
		// Properties.load strips leading whitespace from values, so a run of leading characters
		// stands in for it. Only the run at the very start is replaced, one blank per character,
		// and the length is unchanged. With '^', "^^^* text" becomes "   * text". A later '^'
		// stays, and an empty string is returned as is.
		if(s.length() > 0) {
			if(s.charAt(0) == leading_) {
				StringBuffer sb = new StringBuffer(s);
				int max = sb.length();
				for(int i=0;(i < max && sb.charAt(i) == leading_);i++) {
					sb.setCharAt(i, ' ');
				}
				s = sb.toString();
			}
		}
		return s;
	}
	
	public final boolean migrate() {
		return migrate_;
	}
	
	
}
