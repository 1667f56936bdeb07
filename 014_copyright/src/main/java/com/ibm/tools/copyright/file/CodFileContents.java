package com.ibm.tools.copyright.file;

import com.ibm.tools.copyright.CodUtil;
import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.Info;
import com.ibm.tools.copyright.product.CopyrightDefinition;
import com.ibm.tools.copyright.product.ProductDefs;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a file into six consecutive sections: head, pre-banner, banner top line, banner body,
 * banner end line and tail. rewriteFile writes them back in this order, so only changed banner
 * lines differ.
 */
public class CodFileContents {
	
	private static final String C = Info.COPYRIGHT;

	// COPYRIGHT DATE MARKER
	private static final String CD_MARKER = "<COPYRIGHT DATE>";

	private final CodRuntimeContext ivContext;

	private final CopyrightDefinition ivDef;

	/**
	 * A one-line pushback, so a tag line that ends one section is read again as the first line of
	 * the next.
	 */
	private String        ivPushedLine;

	private CodFile        	ivFile;

	private boolean 	   	ivChanged = false;

	private List<String>   	ivHeadLines = new ArrayList<String>();

	private List<String>   	ivPreBannerLines = new ArrayList<String>();

	private List<String>   	ivBannerTopLine = new ArrayList<String>();

	private List<String>   	ivBannerLines = new ArrayList<String>();

	private List<String>   	ivBannerEndLine = new ArrayList<String>();

	private List<String>   	ivTailLines = new ArrayList<String>();


	public CodFileContents( CodRuntimeContext context, CopyrightDefinition def ) {
		ivContext = context;
		ivDef = def;
	}

	
	private final void pushLine( String line ) {
		ivPushedLine = line;
	}
	
	
	private final String readNextLine( BufferedReader br ) throws IOException {
		String s = null;
		if ( ivPushedLine == null ) {
			s = br.readLine();
			if ( s == null ) {
				// End of input is signalled by EOFException. load treats it as normal completion.
				throw new EOFException();
			}
		} else {
			s = ivPushedLine;
			ivPushedLine = null;
		}
		return s;
	}


	/*
	 * Collects lines into the list. A trigger line is kept in the list and ends
	 * the read; a line containing 'until' ends the read and is pushed back.
	 */
	private final void readLinesUntil( BufferedReader br, List<String> triggers, String until, List<String> list )
	throws IOException {
		
		String line;
		while ( true ) {
			line = readNextLine(br);
			// Triggers are checked before 'until', so a line matching both is kept in the list and
			// is not pushed back.
			if ( triggers != null && containsTrigger( triggers, line ) ) {
				list.add(line);
				return;
			}
			if ( until != null && line.indexOf(until) >= 0 ) {
				break;
			}
			list.add(line);
		}
		pushLine(line);
	}


	public final boolean isReadOnly() {
		return ! ivFile.canWrite();
	}


	/*
	 * Does this line contain any of the specified trigger strings?
	 */
	private final boolean containsTrigger( List<String> triggers, String line ) {
		boolean contains = false;
		for ( int i = 0; i < triggers.size(); i++ ) {
			String trigger = triggers.get(i);
			// Triggers match as plain substrings anywhere in the line.
			contains = line.indexOf(trigger) >= 0;
			if ( contains ) break;
		}
		return contains;
	}


	/**
	 * Reads specified file into internal storage.
	 * 
	 * @return true if the whole file was read
	 */
	public final boolean load( CodFile file )  {
		
		boolean 				loaded = false;

		BufferedReader 			br = null;

		ProductDefs				prodDefs = ivContext.getProductDefs();

		try {
			// Every read ends in EOFException, because the last call has no stop condition. If the
			// top tag is missing, all lines land in the head or pre-banner lists and both tag
			// lists stay empty.
			br = CodUtil.makeReader(file);
			
			if ( ivDef.hasHeadLines() ) {
				readLinesUntil( br, ivDef.getHeadLines(), prodDefs.getTopTag(), ivHeadLines );
			}
			readLinesUntil( br, null, prodDefs.getTopTag(), ivPreBannerLines );
			// This is the top tag line pushed back by the previous call.
			ivBannerTopLine.add( readNextLine(br) );
			readLinesUntil( br, null, prodDefs.getEndTag(), ivBannerLines );
			ivBannerEndLine.add( readNextLine(br) );
			readLinesUntil( br, null, null, ivTailLines );

			
		} catch( EOFException e ) {
			loaded = true;
			ivFile = file;

		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();

		} finally {
			// Errors on close are ignored, since the contents are already in memory.
			try { if ( br != null ) br.close(); } catch (Exception e) { }
		}
		return loaded;
	}


	public final boolean containsTop() {

		// The size is 1 only if the tag line was found during load, or was set by createBanner or
		// updateBannerLine.
		return ivBannerTopLine.size() == 1;
	}


	/**
	 * True when the definition has no head lines or one of them was read; the head read stops at
	 * the line holding it.
	 */
	public final boolean containsHead() {
		return ! ivDef.hasHeadLines()
			|| ( ivHeadLines.size() > 0 && containsTrigger( ivDef.getHeadLines(), ivHeadLines.get( ivHeadLines.size()-1 ) ) );
	}


	public final boolean containsEnd() {

		return ivBannerEndLine.size() == 1;

	}


	public final CopyrightDates getCopyrightDates() {
		String         copyright = null;
		CopyrightDates dates     = null;
		String         lowerCase = null;
		for ( String s : ivBannerLines ) {
			lowerCase = s.toLowerCase();
			if ( lowerCase.indexOf("(c)") >= 0 && lowerCase.indexOf("copyright") >= 0 ) {
				copyright = s;
				break;
			}
		}

		if ( copyright != null ) {
			dates = new CopyrightDates( copyright );
			dates.exclude( ivContext.getProductDefs().getExcludeYears() );
		}

		return dates;
	}




	/**
	 * Sets year into banner body
	 */
	private final void updateBannerContent() {
		
		CopyrightDates curDates    = getCopyrightDates();

		int endYear = ivContext.getOptions().getCopyrightYearAsInt();

		if ( curDates == null ) {
			curDates = new CopyrightDates( endYear );
		} else {
			curDates.addYear( endYear );
		}

		// Build replacement banner body
		String         cr          = null;
		String         line        = null;
		int            iCopyrightDate = 0;
		String         nLine = null;
		String         oLine = null;
		boolean        changed = false;

		List<String> bl = new ArrayList<String>();
		for ( Iterator<String> iter = ivDef.getCopyrightLines() ; iter.hasNext();) {
			line = iter.next();
			iCopyrightDate = line.indexOf( CD_MARKER );
			if ( iCopyrightDate >= 0 ) {
				cr = ivContext.getProductDefs().getCopyrightFormatter().format( curDates );
				// Only the first marker on a line is replaced.
				line = CodUtil.replace( line, CD_MARKER, cr );
			}
			bl.add( line );
		}

		// The body is replaced whole by the definition lines. The comparison ignores surrounding
		// whitespace, blanks and case, so mere reformatting does not force a rewrite.
		changed = ivBannerLines.size() != bl.size();

		if ( !changed ) {
			for ( int i = 0; i < bl.size(); i++ ) {
				oLine = ivBannerLines.get(i).trim();
				nLine = bl.get(i).trim();
				changed = ! CodUtil.xequals( oLine, nLine );
				if ( changed ) break;
			}					
		}

		if ( changed ) {
			// ivChanged is only ever raised here, never cleared, so a change to the top line made
			// earlier is kept.
			ivChanged = changed;
			ivBannerLines = bl;
		}
	}


	/**
	 * Compares the top of banner with product definition.
	 */
	private final void updateTopBannerLine() {
		updateBannerLine( ivBannerTopLine, ivDef.getTopLine() );
	}


	/**
	 * Compares the end of banner with product definition.
	 */
	private final void updateEndBannerLine() {
		updateBannerLine( ivBannerEndLine, ivDef.getEndLine() );
	}


	/**
	 * Verifies and / or reformats banner line if necessary. Top and end banner
	 * lines must always be equal to the product definition.
	 */
	private final void updateBannerLine( List<String> bannerLines, String defLine ) {

		// Does nothing when the tag line was not found. Only createBanner adds missing tag lines.
		if ( bannerLines.size() != 1 ) return;

		String curLine   = bannerLines.get(0);
		// Unlike the body, tag lines must match exactly.
		if ( ! curLine.equals(defLine) ) {
			ivChanged = true;
			bannerLines.clear();
			bannerLines.add( defLine );
		}
	}

	
	/**
	 * @return result code, RC_*
	 */
	public final int rewrite() {
		boolean migrate = ivContext.getProductDefs().migrate();
		
		// Without migrate, only the body is brought up to date and the tag lines are left as read.
		if ( migrate ) {
			updateTopBannerLine();
		}
		updateBannerContent();

		if ( migrate ) {
			updateEndBannerLine();
		}

		return ivChanged ?
				rewriteFile() :
				IConstants.RC_ASIS;
	}


	/**
	 * Rewrite file after replacing current (e.g. outdated) banner. File
	 * is STICKY, i.e., after rewrite is looks exactly like the original
	 * file, except for the the banner.
	 * 
	 * @return result code, RC_*
	 */
	final int rewriteFile() {

		// Checked before any temporary file is created.
		if ( isReadOnly() ) return IConstants.RC_READ_ONLY;

		PrintWriter pw = null;
		File   				tf = null;

		int rc = IConstants.RC_ERROR;
		try {
			// The temporary file is placed in the same directory, so the final rename stays within
			// one file system.
			tf = File.createTempFile("COD", ".$$$", ivFile.getParentFile());
			pw = CodUtil.makeWriter(tf);
			
			// The order must match the order in which load split the file. println ends every line
			// with the platform separator.
			rewriteArray( pw, ivHeadLines );
			rewriteArray( pw, ivPreBannerLines );
			rewriteArray( pw, ivBannerTopLine );
			rewriteArray( pw, ivBannerLines );
			rewriteArray( pw, ivBannerEndLine );
			rewriteArray( pw, ivTailLines );
						
			rc = IConstants.RC_OK;
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();

		} finally {
			try { if ( pw != null ) pw.close(); } catch (Exception e) { rc = IConstants.RC_ERROR; }
			// PrintWriter keeps write errors (e.g. a full disk) to itself; checkError reports them.
			if ( pw != null && pw.checkError() ) rc = IConstants.RC_ERROR;
		}
		
		try {
			if ( rc == IConstants.RC_OK && tf != null ) {						// replacement file is in place 

				// The original is deleted first, because renameTo may refuse an existing target on
				// some platforms. If the rename then fails, the new content exists only in the
				// temporary file named in the exception.
				if ( ! ivFile.delete() ) {										// remove original file
					throw new IOException("Removal of original file failed: "+ivFile);
				}

				if ( ! tf.renameTo( ivFile ) ) {								// rename replacement file
					throw new IOException(
						"Rename of temporary --> original file failed!"
							+"\n\tTemporary: "+tf
							+"\n\tOriginal:  "+ivFile);
				}
			}

		} catch (Exception e) {
			rc = IConstants.RC_ERROR;
			System.out.println(e);
			e.printStackTrace();
		}

		return rc;
	}

	
	private final void rewriteArray(PrintWriter pw, List<String> lines) throws IOException {
		for ( String line : lines ) {
			pw.println( line );
		}
	}
	
	
	/**
	 * Sets up a new banner; lines read before it are moved behind it.
	 */
	public final void createBanner() {
		// Lines found before the banner are moved after it, while head lines stay above it. The
		// body is left for updateBannerContent to fill.
		ivChanged = true;
		// Without its head lines the whole file was read as head; head.notfound=top puts the
		// banner above it, bottom leaves it below.
		if ( !containsHead() && ivDef.getHeadNotFound() == CopyrightDefinition.HEAD_NOT_FOUND.top ) {
			ivPreBannerLines.addAll( 0, ivHeadLines );
			ivHeadLines.clear();
		}
		ivTailLines.addAll( ivPreBannerLines );
		ivPreBannerLines.clear();
		ivBannerTopLine.clear();
		ivBannerTopLine.add( ivDef.getTopLine() );
		ivBannerEndLine.clear();
		ivBannerEndLine.add( ivDef.getEndLine() );
	}
	
	
}
