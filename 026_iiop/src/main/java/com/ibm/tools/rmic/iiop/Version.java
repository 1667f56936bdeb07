package com.ibm.tools.rmic.iiop;

import com.ibm.rmi.util.PartnerVersionUtil;

/**
 *
 * Reports the build level of the compiler tool and, when the ORB
 * runtime can be loaded, the build level and major version of the
 * runtime.
 * 
 */
public class Version {
	
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    public static final String BUILD = getBuildId();
    /**
     * Keep below BUILD: a method call makes BUILD non-constant, so declared later it would still
     * be null here.
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD;
	
    private static String runtimeBuildLevel;
    private static short runtimeVersionMajor = 0;
    private static short inlineVersionMajor =
	PartnerVersionUtil.ORB_MAJOR;

    // The runtime may be missing or older than the tools, so probe it
    // and tolerate absent classes or methods.
    static {
	try {
	    // Probe by name so a missing class raises the caught ClassNotFoundException, not
	    // NoClassDefFoundError from the calls below.
	    Class.forName("com.ibm.rmi.util.Version");
	    try {
		runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
	    }
	    catch (NoSuchMethodError ex) {
		runtimeBuildLevel = "unknown";
	    }
	    try {
                // If this method is absent, the major stays 0 for the compatibility check.
                runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
	    } catch (NoSuchMethodError ex) {}
	}
	catch (ClassNotFoundException ex) {
	    // Null, unlike "unknown", marks an absent runtime class; runtimeIsLoadable tests for it.
	    runtimeBuildLevel = null;
	}
    }

    /** Returns the build ID of this tool suite. */
    private static String getBuildId() {
	return "orb626-20140404.00";
    }

    public static String asString() { return FULL; }

    /**
     * Return the build level of the compiler tool.
     *
     */
    public static String getBuildLevel() { return BUILD; }

    /**
     * Return the build level of the runtime code.
     *
     */
    public static String getRuntimeBuildLevel() { return runtimeBuildLevel; }

    public static boolean runtimeIsLoadable() { return runtimeBuildLevel != null; }

    public static boolean runtimeAndToolsAreCompatible() {
        return runtimeVersionMajor == inlineVersionMajor;
    }

    public static short getVersionMajor() { return inlineVersionMajor; }

    public static short getRuntimeVersionMajor() {
        return runtimeVersionMajor;
    }

    public static void main(String[] args) {
	System.out.println(FULL);
    }
}
