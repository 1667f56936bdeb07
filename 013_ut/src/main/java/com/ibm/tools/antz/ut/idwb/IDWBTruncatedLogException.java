/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.ibm.tools.antz.ut.idwb;

public class IDWBTruncatedLogException extends Exception {

  private static final long serialVersionUID = 1L;

}
