/*
 * Holds fixed ORB build identifiers, exposes them as strings, and checks at runtime that the ORB's
 * major version suits the running JDK. checkVersions reads java.version through a privileged
 * action, trims it to major.minor, compares it with the fixed major version and raises a CORBA
 * INITIALIZE error on a mismatch.
 */
package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "cxia32131w-20060605";
    public static final String FULL = PROJECT_NAME + " build " + BUILD + " (SR10) ";
    /*
     * partner version
     */
    public static final String PARTNER_VERSION = "13(0x" + Integer.toHexString(13) + "):" +  0x5;

    public static String asString()
    {
	    return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }
    public static short getVersionMajor() {
        return 13;
    }

    /*
     * Returns the "major.minor" part of the java.version property.
     */
    private static String getBaseversion() {
            // doPrivileged lets the property read succeed under a security manager when this code
            // holds the permission, even if its callers do not.
            String javaVersion = (String)AccessController.doPrivileged(
                             new PrivilegedAction() {
                                     public Object run() {
                                             return System.getProperty("java.version");
                                     }
                             });
            int firstPeriod = javaVersion.indexOf('.');
            int secondPeriod = javaVersion.indexOf('.', firstPeriod+1);
            // For "1.4.2_10" the periods sit at indexes 1 and 3, so this returns "1.4".
            return javaVersion.substring(0,secondPeriod);
    }

    public static void checkVersions() {
            String errMsg = "";

            String jdkVersion = getBaseversion();
            short orbMajorVersion = getVersionMajor();
            double jdkLevel = Double.valueOf(jdkVersion).doubleValue();

            try {
                    // With the major version fixed at 13, below 5120, only this branch can fire,
                    // on any JDK reporting 1.4 or later.
                    if ((orbMajorVersion < 5120) && (jdkLevel >= 1.4)) {
                            errMsg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                            System.err.println(errMsg);
                            throw new Exception(errMsg);
                    } else if ((orbMajorVersion >= 5120) && (jdkLevel < 1.4)) {
                            errMsg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                            System.err.println(errMsg);
                            throw new Exception(errMsg);
                    }
            } catch (Exception ex) {
                    // Any exception becomes INITIALIZE with minor code 1 and COMPLETED_NO, its
                    // toString kept as the message.
                    throw new org.omg.CORBA.INITIALIZE(ex.toString(),
                                                        1,
                                                        CompletionStatus.COMPLETED_NO);
            }
    }
    /**
     * Declared after FULL and PARTNER_VERSION, so static initialization has set both before this
     * runs.
     */
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    public static void main(String[] args) {
        System.out.println(Version.MAIN);
    }
}
