/*
 * Holds the build identification strings for the ORB and checks that the ORB's major version suits
 * the running JDK. checkVersions reads the JDK's major.minor version through getBaseversion,
 * compares it with getVersionMajor, and reports a mismatch as a CORBA INITIALIZE exception.
 */
package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * This class manages the BUILD identification.
 */
public class Version
{
    public static final String PROJECT_NAME =
        "IBM Java ORB";

    public static final String BUILD = 
        "ca131w-20051026" ;

    public static final String FULL = 
        PROJECT_NAME + " build " + BUILD;

    /**
     * Integer.toHexString(0x0D) yields "d", so this evaluates to "13(0xd):5".
     */
    public static final String PARTNER_VERSION =
        "13(0x" + Integer.toHexString(0x0D)
            + "):" + "5";

    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    public static String asString() {
        return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }

    public static short getVersionMajor() {
        return 0x0D;
    }

    /**
     * Returns the "major.minor" part of the java.version system property.
     */
    private static String getBaseversion() {
        // The property read runs privileged so it can succeed even when calling code lacks
        // property permission.
        String javaVersion = (String) AccessController.doPrivileged (
            new PrivilegedAction () {
                public Object run () {
                    return System.getProperty ("java.version");
                }
            }
        );
        // Cuts at the second dot: for "1.4.2" the first dot is at index 1 and the next at 3,
        // giving "1.4".
        return javaVersion.substring(0, javaVersion.indexOf('.', javaVersion.indexOf('.') + 1));
    }

    public static void checkVersions() {
        String errorMsg = "";
        String baseversion = getBaseversion();
        short versionMajor = getVersionMajor();
        double bv = Double.valueOf(baseversion).doubleValue();

        try {

            //check if using 1.3 ORB with a 1.4 JDK or vice-versa

            if (versionMajor < 0x1400 && bv >= 1.4) {
                errorMsg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(errorMsg);
                throw new Exception(errorMsg);
            }

            if (versionMajor >= 0x1400 && bv < 1.4) {
                errorMsg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(errorMsg);
                throw new Exception(errorMsg);
            }

        } catch (Exception e) {
            // Reports the failure with minor code 1 and COMPLETED_NO, and the message carries the
            // Exception's toString text.
            throw new INITIALIZE(e.toString(),
                                           1,
                                           CompletionStatus.COMPLETED_NO);
        }

    }

    public static void main(String[] args) {
        System.out.println(MAIN);
    }
}
