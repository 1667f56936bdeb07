package com.ibm.tools.rmic.iiop;

/**
 * Class to hold the version and build information
 * for the product.
 **/
public class Version
{
    /** The name of this product **/
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";

    /** The build level of this product **/
    public static final String BUILD = "cn131wifx-20061109";

    /** Product name followed by the build level **/
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    /** Build level of the runtime, null when the runtime classes cannot be loaded **/
    private static String runtimeBuildLevel;

    /**
     * Attempt to find the build level of the runtime
     **/
    static
    {
        try
        {
            // Probing by name first turns a missing runtime into a ClassNotFoundException caught
            // below, instead of a NoClassDefFoundError from the direct call that follows.
            Class.forName("com.ibm.rmi.util.Version");

            // A runtime without getBuildLevel() surfaces as NoSuchMethodError.
            try
            {
                runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
            }
            catch (NoSuchMethodError e) {
                // Non-null, so runtimeIsLoadable() still reports true, but it never equals BUILD,
                // so the compatibility check fails.
                runtimeBuildLevel = "unknown";
            }
        }
        catch (ClassNotFoundException e)
        {
            // the runtime classes are not on the classpath
            runtimeBuildLevel = null;
        }
    }

    /**
     * Returns a string representation of this version made of the
     * product name and the build level.
     *
     * @return a formatted String displaying the release versions
     **/
    public static String asString()
    {
        return FULL;
    }

    /**
     * Returns the build level of this tool
     *
     * @return BUILD, the build level of this tools jar
     **/
    public static String getBuildLevel()
    {
        return BUILD;
    }

    /**
     * Returns the build level of the runtime.
     *
     * @return the runtimeBuildLevel, may be null if the runtime classes cannot be loaded
     **/
    public static String getRuntimeBuildLevel()
    {
        return runtimeBuildLevel;
    }

    /**
     * @return true if the runtime classes were found, false otherwise
     **/
    public static boolean runtimeIsLoadable()
    {
        // Also true when the level is "unknown", because only the class being found is checked.
        return runtimeBuildLevel != null;
    }

    /**
     * @return true if the runtime build level and the tools build level match; false if they differ or the runtime build level is null.
     **/
    static public boolean runtimeAndToolsAreCompatible()
    {
        // Calling equals on BUILD gives false for a null runtime level instead of throwing a
        // NullPointerException.
        return (BUILD.equals(runtimeBuildLevel));
    }

    /**
     * Main method to print the version.
     * @param args ignored
     */
    public static void main(String[] args)
    {
        System.out.println(asString());
    }

}
