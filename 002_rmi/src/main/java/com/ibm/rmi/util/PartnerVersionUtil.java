package com.ibm.rmi.util;

/**
 * The partner version of this ORB, exchanged with its peers and compared by
 * the version checks: the major number names the Java level of the ORB
 * (0x1310 for 1.3.1, 0x1420 for 1.4.2), the minor its service refresh.
 **/

public class PartnerVersionUtil {

    /** Build cxppc321411sr2b: a 1.4.1 ORB. */
    public static final short ORB_MAJOR = 0x1410;

    /** Service refresh 2. */
    public static final short ORB_MINOR = 2;

    public static short getORB_MAJOR()
    {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR()
    {
        return ORB_MINOR;
    }

    public static boolean isORB14OrGreater(short major, short minor)
    {
        return major >= 0x1400;
    }
}
