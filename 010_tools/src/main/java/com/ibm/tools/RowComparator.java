/*
 * Orders rows, each a Vector of strings, by their second element. "Volume Serial" comes first,
 * then "Unknown", then all others in String.compareTo order; equal second elements compare as 0.
 */
package com.ibm.tools;

import java.util.Comparator;
import java.util.Vector;

final class RowComparator
	implements Comparator
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public final int compare(Object o1, Object o2)
	{
		Vector<String> row1, row2;

		row1 = (Vector<String>) o1;
		row2 = (Vector<String>) o2;

		if ((row1.get(1)).equals(row2.get(1)))
		{
			return 0;
		}

		if ((row1.get(1)).equals("Volume Serial") || ((row1.get(1)).equals("Unknown") && !(row2.get(1)).equals("Volume Serial")))
		{
			return -1;
		}

		if ((row2.get(1)).equals("Volume Serial") || (row2.get(1)).equals("Unknown"))
		{
			return 1;
		}

		return (row1.get(1)).compareTo((row2.get(1)));
	}
}
