package com.ibm.tools.antz.ut.bundles;

/**
 * Thrown when a file or directory cannot be read as a bundle.
 */
public class InvalidBundleException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidBundleException(String message) {
		super(message);
	}

	public InvalidBundleException(String message, Throwable cause) {
		super(message, cause);
	}
}
