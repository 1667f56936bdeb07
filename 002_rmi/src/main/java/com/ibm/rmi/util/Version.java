/*
 * Builds the ORB's version strings from a fixed build label and the major and minor numbers
 * supplied by PartnerVersionUtil, and prints them from main. logVersions traces the build string
 * and the JDK's full version when trace logging is on, reading that property once and caching it
 * in fullversion. checkVersions compares the ORB level with the running JDK level and stops
 * start-up with a CORBA INITIALIZE error when exactly one of them is at 1.4 or above.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Project version information.
 **/

public class Version {

    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "cxppc321411sr2b-20040520";

    public static final String FULL = PROJECT_NAME + " build " + BUILD;
    /**
     * The major number is written in hex and the minor in decimal, so major 16 and minor 2 give
     * "10:2".
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    private static final String thisClassName = Version.class.getName();

    public static String asString()
    {
        return FULL;
    }

    // project version

    public static String getBuildLevel()
    {
        return BUILD;
    }

    public static short getVersionMajor()
    {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor()
    {
        return PartnerVersionUtil.getORB_MINOR();
    }

    // java version from system to later compare with ORB level

    private static String getBaseversion()
    {
        String javaVersion = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run()
            {
                return System.getProperty("java.version");
            }
        });
        // Keeps the text before the second dot, so "1.4.2_05" finds dots at 1 and 3 and yields
        // "1.4".
        return javaVersion.substring(0, javaVersion.indexOf('.', javaVersion.indexOf('.') + 1));
    }

    // detailed java version level, read on first logging

    private static String fullversion = null;

    private static String getFullversion()
    {
        return (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run()
            {
                return System.getProperty("java.fullversion");
            }
        });
    }

    // logs the ORB build and the java version the ORB is working with

    public static void logVersions()
    {
        if (ORBRas.isTrcLogging)
        {
            if (null == fullversion)
            {
                // Read lazily on the first traced call, then reused by later calls.
                fullversion = getFullversion();
            }
            ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:110", Version.asString());
            ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:114", fullversion);
        }
    }

    // throw exception if ORB and JDK levels don't match

    public static void checkVersions()
    {

        String failMessage = "";
        String baseversion = getBaseversion();
        short orbMajor = Version.getVersionMajor();
        short orbMinor = Version.getVersionMinor();
        // Parsed as a decimal number, so "1.4" gives 1.4; a parse failure here is thrown before
        // the try and is not wrapped in INITIALIZE.
        Double thisLevel = Double.valueOf(baseversion);

        try
        {
            // ORB versions 1.4 and onwards
            if ((!PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor)) && (thisLevel.doubleValue() >= 1.4))
            {
                failMessage = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(failMessage);
                throw new Exception(failMessage);
            }
            else if ((PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor)) && (thisLevel.doubleValue() < 1.4))
            {
                failMessage = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(failMessage);
                throw new Exception(failMessage);
            }

            // all other permutations succeed
        }
        catch (Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "checkVersions:149", e);
            // The message is e.toString(), so it carries the exception class name before the
            // failure text.
            throw new INITIALIZE(e.toString(), 0x4942F505, CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String[] args)
    {
        System.out.println(MAIN);
    }
}
