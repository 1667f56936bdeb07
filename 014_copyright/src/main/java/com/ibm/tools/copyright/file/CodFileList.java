/*
 * Collects CodFile entries in insertion order, duplicates included, and exposes them only through
 * size and the list's own iterator.
 */
package com.ibm.tools.copyright.file;

import com.ibm.tools.copyright.Info;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CodFileList {
	
	private final List<CodFile> list_ = new ArrayList<CodFile>();

	private static final String C = Info.COPYRIGHT;


	public final void add( CodFile f ) {
		list_.add(f);
	}

	
	public final int size() {
		return list_.size();
	}
	
	public final Iterator<CodFile> iterator() {
		return list_.iterator();
	}
}
