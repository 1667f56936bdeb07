/*
 * Pairs a name with a growable list of string values, starting from the single value given to the
 * constructor.
 */
package com.ibm.tools;

import java.util.Vector;

final class NamedValues
{
	public String name;
	public Vector<String> values;

	/**
	 * Constructor.
	 * 
	 * @param name
	 * @param value
	 */
	public NamedValues(String name, String value)
	{
		this.name = name;
		this.values = new Vector<String>();
		this.values.add(value);
	}
}
