package com.ibm.tools.copyright.file;

import com.ibm.tools.copyright.Info;

import java.util.BitSet;
import java.util.StringTokenizer;

public class CopyrightDates {

	private static final String C = Info.COPYRIGHT;

	private static final String YEAR_SEP = ", ";

	private final BitSet dates_ = new BitSet();


	public CopyrightDates() {
		// empty
	}

	
	public CopyrightDates( int year ) {
		addYear( year );
	}

	
	public CopyrightDates( String copyright ) {
		// Because '-' is a delimiter, a range "X-Y" adds only X and Y, not the years between, and
		// no token parses as negative.
		StringTokenizer st = new StringTokenizer( copyright, " ,-." );
		while ( st.hasMoreTokens() ) {
			String t = st.nextToken();
			try {
				int thisDate = Integer.parseInt( t );
				addYear( thisDate );
			} catch (NumberFormatException e) {
				// Skip non-year token
			}
		}
	}

	/**
	 * BitSet.set throws IndexOutOfBoundsException for a negative year.
	 */
	public final void addYear( int year ) {
		dates_.set( year );
	}


	public final boolean containsYear( int year ) {
		return dates_.get( year );
	}


	public final int size() {
		return dates_.cardinality();
	}


	/**
	 * Removes every year also present in other, leaving the rest untouched.
	 */
	public final void exclude( CopyrightDates other ) {
		dates_.andNot( other.dates_ );
	}


	@Override
	public String toString() {
		return FORMATS.ALL.format( this );
	}


	public enum FORMATS {

		ALL {
			@Override
			public String format( CopyrightDates cd ) {
				StringBuilder s = new StringBuilder( 100 );
				for ( int year = cd.dates_.nextSetBit( 0 ); year >= 0; year = cd.dates_.nextSetBit( year+1 ) ) {
					if ( s.length() != 0 ) {
						s.append( CopyrightDates.YEAR_SEP );
					}
					s.append( year );
				}

				return s.toString();
			}
		},

		FIRST_LAST {
			@Override
			public String format( CopyrightDates cd ) {
				StringBuilder s = new StringBuilder( 100 );
				// One year is printed alone so it never appears as "Y, Y".
				switch( cd.size() ) {
				case 0:
					break;

				case 1:
					s.append( cd.dates_.nextSetBit( 0 ) );
					break;

				default:
					int first = cd.dates_.nextSetBit( 0 );
					int last  = first;
					// Walks every set bit to find the highest; for {3, 5, 9} the output is "3, 9".
					for ( int year = cd.dates_.nextSetBit( first ); year >= 0; year = cd.dates_.nextSetBit( last+1 ) ) {
						last = year;
					}
					s.append( first ).append( CopyrightDates.YEAR_SEP ).append( last );
				}
				return s.toString();
			}
		};

		abstract public String format( CopyrightDates cd );

	}


}
