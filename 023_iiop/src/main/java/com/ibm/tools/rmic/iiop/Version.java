package com.ibm.tools.rmic.iiop;

public class Version { 
    public static final String PROJECT_NAME =
        "IBM Compiler for RMI over IIOP";

    private static String getBuildId() {
        return "orbdev-userlvl-20230413.0323";
    }

    /**
     * Declared before FULL, which is built during class initialization in textual order, so FULL
     * sees the build id and not null.
     */
    public static final String BUILD = getBuildId();

    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    public static String asString() {
        return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }

    private static short inlineVersionMajor = 0x1800;
    private static short runtimeVersionMajor = 0;
    /**
     * Keep these fields above the static block, because an initializer placed after it would
     * overwrite what the block sets.
     */
    private static String runtimeBuildLevel;

    static {
        try {
            // Try loading the com.ibm.rmi.util.Version class.
            // Check if loadable in runtimeIsLoadable() method, below.
            Class.forName("com.ibm.rmi.util.Version");
            
            // The class is loadable, now try to get the build level
            try {
                runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
            } catch (NoSuchMethodError nsme) {
                // Build level API not supported by this runtime
                runtimeBuildLevel = "unknown";
            }

            // This has its own try, so a missing getVersionMajor keeps the build level already
            // read.
            try {
                runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
            } catch (NoSuchMethodError nsme) {
                // getVersionMajor() not supported by this runtime
                // Continue to handle as version 0
            }
        } catch (ClassNotFoundException cnfe) {
            // Runtime is not included. This is not an error.
            runtimeBuildLevel = null;
        }
    }

    public static String getRuntimeBuildLevel() {
        return runtimeBuildLevel;
    }

    public static boolean runtimeIsLoadable() {
        // This is non-null whenever the runtime class loaded, because a missing getBuildLevel
        // gives "unknown".
        return runtimeBuildLevel != null;
    }
    
    public static boolean runtimeAndToolsAreCompatible() {
        // Only an exact match counts. A runtime without getVersionMajor stays at 0 and never
        // matches 0x1800.
        return runtimeVersionMajor == inlineVersionMajor;
    }

    public static short getVersionMajor() {
    	return inlineVersionMajor;
    }

    public static short getRuntimeVersionMajor() {
    	return runtimeVersionMajor;
    }


    public static void main( String[] argv ) { 
        System.out.println(PROJECT_NAME + " build " + BUILD);
    } 
}
