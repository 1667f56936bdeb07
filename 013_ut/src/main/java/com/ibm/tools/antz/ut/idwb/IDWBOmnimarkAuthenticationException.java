package com.ibm.tools.antz.ut.idwb;

/**
 * Thrown when Omnimark authentication fails.
 */
public class IDWBOmnimarkAuthenticationException extends Exception
{
	/**
	 * The exception carries no state; its type alone identifies the failure.
	 */
	private static final long serialVersionUID = 1L;

}
