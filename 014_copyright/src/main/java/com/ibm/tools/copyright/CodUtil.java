package com.ibm.tools.copyright;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CodUtil {
	
	private static final String C = Info.COPYRIGHT;
	
	private static final char CURLY_BRACE_LEFT  = '{';
	private static final char CURLY_BRACE_RIGHT = '}';

	private static final int FSTATE_PASS_ON   = 0;
	private static final int FSTATE_GATHERING = 1;
	
	/** @return just the name, no extension */
	public static final String getJustName( File file ) {
		// StringTokenizer skips empty tokens, so the result is the text before the first
		// non-leading dot: "a.b.c" gives "a" and ".profile" gives "profile". A name made only of
		// dots has no token and throws NoSuchElementException.
		StringTokenizer st = new StringTokenizer( file.getName(), "." );
		return st.nextToken();
	}

	
	public static final String getExtension( File file ) {
		return getExtension( file.getName() );
	}

	
	public static final String getExtension( String file ) {
		String ext = null;
		// the extension is whatever follows the last dot (lower-cased)
		int pos = file.lastIndexOf( '.' );
		// A dot in first place or last place yields no extension, so ".project" and "name." both
		// give null. "Archive.TAR" gives "tar".
		if ( pos > 0 && pos < file.length()-1) {
			ext = file.substring( pos+1 ).toLowerCase();
		} 
		return ext;
	}

	
	/**
	 * Lists every directory below rootDir that the filter accepts, depth first, with rootDir
	 * itself left out.
	 */
	public static final List<File> getSubDirectories( File rootDir, FilenameFilter dirFilter ) {
		File[] dirs = rootDir.listFiles( dirFilter );
		List<File> al = new ArrayList<File>();
		// listFiles returns null when rootDir is not a readable directory, and then the result is
		// an empty list.
		if ( dirs != null ) {
			for ( int i = 0; i < dirs.length; i++) {
				if ( !dirs[i].equals(rootDir)) {
					al.add(dirs[i]);
				}
				// This recurses into every accepted entry. An accepted plain file lists as null
				// and adds nothing.
				al.addAll( getSubDirectories( dirs[i], dirFilter ) );
			}
		}
		return al;
	}

	
	/**
	 * Formats insert values into the specified pattern. Inserts without
	 * a value are left in the pattern unchanged. For example:  
	 * <pre>
	 *  	Map&lt;String, String&gt; vm = new HashMap&lt;String, String&gt;();
	 *  	vm.put("abc", "123");
	 *  	vm.put("date", "20080108");
	 *  	String fn = format( "{abc}-{date}.log", vm );
	 * </pre>
	 * fn will be '123-20080108.log'
	 * 
	 * @throws IllegalStateException if an insert is not closed
	 */
	public static String format( String pattern, Map insertValues ) {
		StringBuffer s = new StringBuffer( pattern.length() + 200 );	
		StringBuffer insert = new StringBuffer(32);
		int state = FSTATE_PASS_ON;
		char c;
		int length = pattern.length();
		
		for ( int i = 0; i < length; i++ ) {
			
			c = pattern.charAt(i);
			
			switch( state ) {

				case FSTATE_PASS_ON: 
	
					switch(c) {
						case CURLY_BRACE_LEFT:
							state = FSTATE_GATHERING;
							// The buffer is cleared at each '{', so a name never carries over from
							// an earlier insert.
							insert.setLength(0);
							break;
						default:
							s.append( c );
							break;
					}

					break;

				case FSTATE_GATHERING: 

					switch(c) {
						case CURLY_BRACE_RIGHT:
							state = FSTATE_PASS_ON;

							// Names are trimmed before lookup, so "{ abc }" and "{abc}" resolve to
							// the same key.
							String insertName = insert.toString().trim();
							Object insertValue = insertValues.get(insertName);

							if ( insertValue == null ) {
								// An unknown insert is written back with its trimmed name, so "{ x
								// }" comes out as "{x}". A '{' inside an insert becomes part of
								// the name.
								s.append(CURLY_BRACE_LEFT).append( insertName ).append(CURLY_BRACE_RIGHT);
							} else {
								s.append( insertValue.toString() );

							}
							break;

						default:
							insert.append(c);
					}
					break;

			}
		}

		if ( state == FSTATE_GATHERING ) {
			throw new IllegalStateException(
				"Run-away pattern insert specification!"+
				"\n\tPattern: "+pattern+
				"\n\tInsert:  "+insert 
			);
		}

	   return s.toString();
	}
	

	/**
	 * replace first occurrence of substring in original string
	 */
	public static final String replace( String original, String substring, String replacement ) {
		String result = original;
		// If the substring is not found, the original is returned unchanged. An empty substring
		// matches at 0, so the replacement is prepended.
		int iSubstring = original.indexOf( substring );
		int oLen = original.length();		
		int sLen = substring.length();
		
		if ( iSubstring == 0 ) {							// start == replacement
			result = ( oLen == sLen )						// same, replacement
				? replacement								// diff, replacement + [postfix]
				: replacement + original.substring(sLen);

		} else if ( iSubstring > 0 ) {						// [prefix]replacement[postfix] 

			String head = original.substring( 0,iSubstring );

			// Example: replace("a-b-b", "b", "X") gives "a-X-b". Only the first match is replaced.
			String tail = iSubstring+sLen >= oLen  			// postfix exists 
				? ""										// none, nothing
				: original.substring( iSubstring + sLen );	// yes, postfix

			result = head + replacement + tail;
		}
			
		return result;
	}
	
	
	/**
	 * Determines whether the input specification evaluates
	 * to true. Acceptable values are: On | True | Y | Yes
	 * 
	 * @param specification the String to be evaluated
	 * @return <i>true</i> if evaluation true<br>otherwise <i>false</i>
	 */
	public static final boolean asBoolean( String specification ) {
		boolean result = false;
		try {
			// The match ignores case and surrounding blanks. A null specification throws NPE here,
			// which is caught and gives false. Any unlisted value is false.
			String s = specification.trim().toUpperCase();
			Boolean v = booleanMap_.get( s );
			if ( v != null ) {
				result = v;
			}
		} catch( NullPointerException e ) {
			/* no-op */
		}
		return result;
	}



	private static final Map<String, Boolean> booleanMap_ = new HashMap<String, Boolean>();
	static {
		booleanMap_.put("ON", Boolean.TRUE); 
		booleanMap_.put("TRUE", Boolean.TRUE);
		booleanMap_.put("Y", Boolean.TRUE);
		booleanMap_.put("YES", Boolean.TRUE);
	}

	

	public static final String acro( String msg ) {
		return Info.getAcro() + ": " + msg;
	}
	

	public static final String acroRTC( String msg ) {
		return Info.getAcroRTC() + ": " + msg;
	}
	
	
	public static final BufferedReader makeReader( File file ) throws IOException {
		// Files are always read with FILE_ENCODING, whatever the platform default is.
		return new BufferedReader(	
					new InputStreamReader(new FileInputStream( file ), IConstants.FILE_ENCODING) );
	}
	
	
	public static final PrintWriter makeWriter( File file ) throws IOException {
		// This writer has no autoflush, so buffered output reaches the file only on flush or
		// close.
		return new PrintWriter( 
					new BufferedWriter( 
						new OutputStreamWriter( new FileOutputStream( file ), IConstants.FILE_ENCODING ) ) );
	}


	/**
	 * Only blanks are removed before the case-insensitive compare, so "(C) 1999,2001" equals "(c)
	 * 1999, 2001". Tabs still count. Null arguments throw NPE.
	 */
	public static final boolean xequals( String s1, String s2 ) {
		String x1 = s1.replace(" ", "");
		String x2 = s2.replace(" ", "");

		return x1.equalsIgnoreCase( x2 );
	}
}
