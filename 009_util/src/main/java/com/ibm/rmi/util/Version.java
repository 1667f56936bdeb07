package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Defines the version code and provides convenience methods for getting at the
 * current version. This class is the expected location of the ORB version
 * information.
 */
public class Version {

    /**
     * The name of the ORB project.
     */
    public static final String PROJECT_NAME = "IBM Java ORB";

    /**
     * The build identifier for this version of the ORB.
     */
    public static final String BUILD = "cx390131w-20060605";

    /**
     * The project name, build identifier and <em>SR</em> level of this build.
     * The asString() method returns it and can be used to display the version
     * information.
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD + " (SR10) ";

    /**
     * The partner version as "id(0xhex-id):sr-level".
     */
    public static final String PARTNER_VERSION = 13 + "(0x"
            + Integer.toHexString(13) + ")" + ":"
            + 5;

    /**
     * <p>
     * The main version string. Use <code>FULL</code> if you need the expanded
     * description or <code>PARTNER_VERSION</code> if you only need the
     * numerical versioning information.
     * @see #PARTNER_VERSION
     */
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    /**
     * @return the full version string
     */
    public static String asString() {
        return FULL;
    }

    /**
     * @return the build level string
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    /**
     * Returns as a <code>short</code> the ORB major version.
     * @return the ORB major version
     */
    public static short getVersionMajor() {
        return 13;
    };

    /**
     * @return the first two components of the JDK version as a String
     */
    private static String getBaseversion() {
        // The property read runs privileged, so a security manager checks only this class's
        // permissions, not those of every caller on the stack.
        String jVer = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperty("java.version");
                    }
                });

        // gets the first two version strings.
        return jVer.substring(0, jVer.indexOf('.', jVer.indexOf('.') + 1));
    }

    /**
     * Checks the ORB major version (from getVersionMajor()) against the JDK
     * version and fails with an INITIALIZE exception if a 1.3.x ORB is used
     * with a 1.4.x or later JDK, or a 1.4.x ORB with an earlier JDK.
     */
    public static void checkVersions() {
        String msg = "";

        final String current_baseVersion = getBaseversion();

        final short current_versionMajor = getVersionMajor();

        // The two leading components parse as one decimal, e.g. "1.4.2_10" becomes "1.4" and then
        // 1.4, so "1.10" would read as 1.1.
        final double jdk_version = Double.valueOf(current_baseVersion)
                .doubleValue();

        try {
            // Majors below 5120 are treated as 1.3.x ORBs and the rest as 1.4.x.
            if (current_versionMajor < 5120 && jdk_version >= 1.4) {
                msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            } else if (current_versionMajor >= 5120 && jdk_version < 1.4) {
                msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            }
        } catch (Exception e) {
            // Callers see only INITIALIZE, with minor code 1 and COMPLETED_NO, after the message
            // has gone to System.err.
            throw new INITIALIZE(e.toString(), 1,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Just print the version of this ORB.
     */
    public static void main(String[] arg) {
        System.out.println(Version.MAIN);
    }
}
