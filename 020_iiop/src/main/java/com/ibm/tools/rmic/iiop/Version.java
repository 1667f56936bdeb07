package com.ibm.tools.rmic.iiop;

public class Version
{
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    // Current build
    public static final String BUILD = "cxia32131w-20030329";

    public static final String FULL = PROJECT_NAME+" build "+BUILD;

    private static String runtimeBuildLevel;


    static {
        try {
            // Probing by name first turns a missing runtime into the caught
            // ClassNotFoundException; otherwise the direct call below would throw an uncaught
            // NoClassDefFoundError when resolving the class.
            Class.forName("com.ibm.rmi.util.Version");

            // The runtime's Version class is present; ask it for its build level.

            try {
                // A runtime whose Version class lacks getBuildLevel raises NoSuchMethodError here,
                // caught below.
                runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
            }
            catch (NoSuchMethodError e) {
                // Runtime does not provide a build level.

                runtimeBuildLevel = "unknown";
            }
        } catch (ClassNotFoundException e) {
            // Can't load runtime at all -- may be non-IBM ORB.

            runtimeBuildLevel = null;
        }
    }


    /**
     * Return a string describing this version of the tools.
     */
    public static String asString()
    {
        return FULL;
    }

    /**
     * Return build id for this version of tools
     */
    public static String getBuildLevel()
    {
        return BUILD;
    }

    /**
     * Return build id of the runtime found on the class path.
     *
     * @return build level, "unknown" if the runtime does not report one,
     *         or null if the runtime cannot be loaded.
     */
    public static String getRuntimeBuildLevel()
    {
        return runtimeBuildLevel;
    }


    /**
     * Return a flag indicating whether the runtime is "loadable".
     */
    public static boolean runtimeIsLoadable()
    {
        // A null build level means the runtime class could not be found.

        return (runtimeBuildLevel != null);
    }


    /**
     * Return a flag indicating whether the tools and the runtime
     * are compatible.  They must have the same build id.
     */
    public static boolean runtimeAndToolsAreCompatible()
    {
        // Calling equals on the constant gives false instead of a NullPointerException when no
        // runtime was loaded; "unknown" never matches either.
        return BUILD.equals(runtimeBuildLevel);
    }


    /**
     * Print a string describing this version of the tools
     */
    public static void main (String[] args)
    {
        System.out.println (FULL);
    }
}
