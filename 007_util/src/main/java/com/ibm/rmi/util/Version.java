/*
 * Supplies the ORB's build identification strings and checks that the ORB major version fits the
 * running JDK's major.minor level. checkVersions gets that level from getBaseversion, compares it
 * with getVersionMajor, and reports a mismatch as a CORBA INITIALIZE exception. main prints the
 * combined MAIN string.
 */
package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "cn131wifx-20061109";
    public static final String FULL = PROJECT_NAME + " build " + BUILD + " (" + "SR10" + ") ";
    /**
     * Evaluates to "13(0xd):5".
     */
    public static final String PARTNER_VERSION = 13 + "(0x" + Integer.toHexString(13) + "):" + 5;
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    public static String asString()
    {
        return FULL;
    }

    public static String getBuildLevel()
    {
        return BUILD;
    }

    public static short getVersionMajor() {
        return 13;
    }

    // Returns the "major.minor" part of the java.version property.
    private static String getBaseversion() {
        // Runs in a privileged block so the property read uses this class's permissions under a
        // security manager.
        String javaVersion = (String)AccessController.doPrivileged(
                        new PrivilegedAction() {
                            public Object run() {
                                return System.getProperty("java.version");
                            }
                        }
                    );

        // Cuts before the second dot, so "1.3.1_20" gives "1.3"; a value with fewer than two dots
        // makes substring throw.
        return javaVersion.substring(0,javaVersion.indexOf('.',javaVersion.indexOf('.')+1));
    }

    public static void checkVersions() {
        String javaVersion;
        short orbMajorVersion;
        double jdkLevel;

        javaVersion = getBaseversion();
        orbMajorVersion = Version.getVersionMajor();
        jdkLevel = java.lang.Double.valueOf(javaVersion).doubleValue();

        try {
            // With the major version at 13, below 0x1400, this branch fires for any JDK level of
            // 1.4 or higher.
            if ( orbMajorVersion < 0x1400  &&   jdkLevel >= 1.4) {
                String msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            }
            if ( orbMajorVersion >= 0x1400 &&   jdkLevel < 1.4) {
                String msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            }
        }
        catch (Exception e) {
            // Both mismatches end here as INITIALIZE with minor code 1 and COMPLETED_NO.
            throw new INITIALIZE(e.toString(), 1, CompletionStatus.COMPLETED_NO);
        }

    }

    public static void main(String[] args)
    {
        System.out.println(MAIN);
    }
}
