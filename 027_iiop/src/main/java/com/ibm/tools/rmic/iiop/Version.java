package com.ibm.tools.rmic.iiop;

//
// Class to get and display version information.
//
public class Version
{
    /** The project name.   */
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    /** The build identifier.   */
    public static final String BUILD = "cx390131wifx-20061109";
    /** The full string.    */
    public static final String FULL = PROJECT_NAME + " build " + BUILD;
    /**
     * The build level of the supporting library.
     * The field is non-null only if the rmi runtime library is available.
     */
    private static String runtimeBuildLevel;

    static {
	try {
    	    // Probing by name first turns a missing runtime into a caught ClassNotFoundException
    	    // before the direct call below is linked.
    	    Class.forName("com.ibm.rmi.util.Version");
	    try {
		// Use a two-stage attempt, in case we have an older version
		// of the rmi runtime that lacks getBuildLevel.
		runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
	    }
	    catch (NoSuchMethodError e) {
	    	// This can only be if the com.ibm.rmi.util.Version
	    	// does not have a getBuildLevel method. The runtime
	    	// library is probably too old, which ensures that we're
	    	// not compatible.
	    	runtimeBuildLevel = "unknown";
	    }
	}
	catch (ClassNotFoundException e) {
	    // Null is the only marker of an absent runtime library.
	    runtimeBuildLevel = null;
	}
    }
    
    public static String asString() {
	return FULL;
    }
    
    //
    // Return the build level.
    //
    public static String getBuildLevel() {
	return BUILD;
    }
    
    //
    // Return the build level of the supporting com.ibm.rmi package.
    // @return the build level string, or null if the supporting library
    // cannot be found. The value "unknown" indicates that the supporting
    // library is too old to report its build level.
    //
    public static String getRuntimeBuildLevel()
    {
        return runtimeBuildLevel;
    }

    //
    // Return 'true' if the runtime is loadable.
    //
    public static boolean runtimeIsLoadable() {
	// An old runtime reporting "unknown" still counts as loadable. Only a missing class gives
	// false.
	return runtimeBuildLevel != null;
    }
    

    //
    // Return 'true' if the compiler and the runtime are built at
    // the same level, and therefore are assumed compatible.
    //
    public static boolean runtimeAndToolsAreCompatible() {
	// Calling equals on BUILD keeps a null level from throwing. Both null and "unknown" give
	// false.
	return BUILD.equals(runtimeBuildLevel);
    }
    
    
    //
    // Prints the full version string.
    //
    public static void main(String[] arg)
    {
        System.out.println(FULL);
    }

}
