/*
 * Holds the ORB's build and version strings and checks that the ORB major version suits the
 * running JDK. checkVersions reads the JDK level through getBaseversion, compares it with
 * getVersionMajor, and reports a mismatch as a CORBA INITIALIZE exception. main prints the
 * combined MAIN string.
 */
package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version {

    public final static String PROJECT_NAME = "IBM Java ORB";

	public final static String BUILD = "cx390131wifx-20061109";

    public final static String FULL = PROJECT_NAME + " build " +
        BUILD + " (SR10) ";

	/**
	 * Evaluates to "13(0xd):5": the decimal value, its hex form, then a colon and 5.
	 */
	public final static String PARTNER_VERSION =
        (13) + "(0x" + Integer.toHexString(13)+"):" + 5;

    public final static String MAIN = FULL + " version " + PARTNER_VERSION;

    public static String asString() {
        return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }

    public static short getVersionMajor() {
        return 0x000d;
    }

    private static String getBaseversion() {
        // Reads the property inside doPrivileged so that the read can succeed when a security
        // manager restricts property access for calling code.
        String full = (String) AccessController.doPrivileged(
                                                              new PrivilegedAction() {
                                                                  public Object run() {
                                                                      return System.getProperty("java.version");
                                                                  }
                                                              }
                                                              );

        int index = full.indexOf('.');
        // Keeps the text before the second dot, so "1.4.2_05" gives "1.4". With no second dot,
        // indexOf returns -1 and substring throws.
        return full.substring(0,full.indexOf('.',index+1));
    }

    /**
     * Check the major versions and throw an exception if we
     * get the wrong combination 1.3.x ORB 1.4.x Java or 
     * 1.4.x ORB 1.3.x Java
     */
    public static void checkVersions() {
        String errorMessage = "";
        String jdkBaseVersion = getBaseversion();
        short orbMajorVersion = getVersionMajor();
        // This parse runs outside the try, so a NumberFormatException here propagates as-is rather
        // than as INITIALIZE.
        double jdkLevel  = (Double.valueOf(jdkBaseVersion)).doubleValue() ;
        try {
            if ((orbMajorVersion < 0x1400) && (jdkLevel >= 1.4)) {
                errorMessage = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println( errorMessage);
                throw new Exception( errorMessage);
            } else if ((orbMajorVersion >= 0x1400) &&
                (jdkLevel < 1.4)) {
                errorMessage = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println( errorMessage);
                throw new Exception( errorMessage);
            }
        } catch (Exception exception) {
            // Both mismatch cases leave as INITIALIZE with minor code 1 and COMPLETED_NO, carrying
            // the wrapped exception's toString text.
            throw new INITIALIZE( exception.toString(),
                                  1,
                                  CompletionStatus.COMPLETED_NO );
        }
    }

    public static void main(String args[]) {
        System.out.println(MAIN);
    }
    
}
