/*
 * Holds fixed build and version strings for the ORB, prints them from main, and checks that the
 * ORB's major version suits the running JDK. checkVersions reads the JDK base version through
 * getBaseversion, compares it with getVersionMajor, and reports a mismatch as a CORBA INITIALIZE
 * exception.
 */
package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    public static final String PROJECT_NAME    = "IBM Java ORB";

    public static final String BUILD           = "cn131w-20051025";

    public static final String FULL            = PROJECT_NAME + " build " + BUILD;

    /**
     * Evaluates to "13(0xd):5", since Integer.toHexString(13) is "d".
     */
    public static final String PARTNER_VERSION = "13(0x" + Integer.toHexString(13) + "):" + 5;

    public static final String MAIN            = FULL + " version " + PARTNER_VERSION;

    public static String asString()
    {
        return FULL;
    }

    public static String getBuildLevel()
    {
        return BUILD;
    }

    public static short getVersionMajor()
    {
        return 13;
    }

    /** Gets the base JDK version (e.g., 1.3 or 1.4) that this Java implementation is based on.
     * @return The base JDK version, for example 1.4.
     */
    private static String getBaseversion()
    {
        // Reads java.version inside a privileged block, so callers without permission to read
        // system properties still get a value.
        String version = (String) (AccessController.doPrivileged(new PrivilegedAction() {
            public Object run()
            {
                return System.getProperty("java.version");
            }
        }));

        // Keeps the text before the second dot, so "1.4.2" gives "1.4".
        int firstdot = version.indexOf('.');
        int seconddot = version.indexOf('.', firstdot + 1);

        return version.substring(0, seconddot);
    }

    public static void checkVersions()
    {
        String baseversion = getBaseversion();
        short versionMajor = getVersionMajor();
        double dbaseversion = Double.valueOf(baseversion).doubleValue();

        try {
            // getVersionMajor returns 13, well below 0x1400, so this branch throws whenever the
            // base version is 1.4 or higher.
            if (versionMajor < 0x1400 && dbaseversion >= 1.4) {
                String msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            }

            if (versionMajor >= 0x1400 && dbaseversion < 1.4) {
                String msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            }

        } catch (Exception e) {
            // Either mismatch ends here as INITIALIZE with minor code 1 and COMPLETED_NO.
            throw new INITIALIZE(e.toString(), 1, CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String args[])
    {
        System.out.println(MAIN);
    }
};
