/*
 * Holds one name together with a growable list of aliases, seeded with one alias.
 */
package com.ibm.tools;

import java.util.Vector;

class AliasedName {
	public String name;
	public Vector aliases;
	
	public AliasedName(String name, String alias) {
		this.name = name;
		this.aliases = new Vector();
		this.aliases.add(alias);
	}
}
