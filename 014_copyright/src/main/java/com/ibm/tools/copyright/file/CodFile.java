package com.ibm.tools.copyright.file;

import com.ibm.tools.copyright.Info;

import java.io.File;

/**
 * A File that also carries new and removed flags set by callers. File.equals and hashCode compare
 * only the path, so the flags take no part in them.
 */
public class CodFile extends File {

	private static final String C = Info.COPYRIGHT;

	/**
	 * Both flags start false.
	 */
	private boolean isNew_;

	private boolean isRemoved_;
	

	/**
	* Constructs a file instance based on the file system path.
	* @param path A system-dependent path to the file.
	*/
	public CodFile(String path) {
		super( path );
	}

	
	/**
	* Constructs a file instance based on the parent file and
	* a filename.
	*/
	public CodFile(File parent, String filename) {
		super( parent, filename );
	}


	/**
	* Constructs a file instance based on the parent file and
	* a filename.
	*/
	public CodFile(String path, String filename) {
		super( path, filename );
	}

	
	public void setNew( boolean value ) {
		isNew_ = value;
	}

	
	public boolean isNew() {
		return isNew_;
	}

	
	public void setRemoved( boolean value ) {
		isRemoved_ = value;
	}
	
	
	public boolean isRemoved() {
		return isRemoved_;
	}
	
}
