package com.ibm.tools.rmic.iiop;

public class Version {

   //**********************************************************************
   // Public constants

   public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
   public static final String BUILD        = "cxppc32131ifx-20061109"; // Build Identifier
   public static final String FULL         = PROJECT_NAME + " build " + BUILD;


    /* Private Fields  */
    private static String runtimeBuildLevel = null;
    private static short runtimeVersionMajor = 0;
    private static short inlineVersionMajor = 0x1310; // Compared against the runtime's major version


    /* Version Utility Methods */
    static { // Get external runtime build level
    	try {
    		// Probes for the runtime class first, so a missing runtime leaves the build level null
    		// and runtimeIsLoadable() returns false.
    		Class.forName("com.ibm.rmi.util.Version");
    		try {
    			runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
    		} catch (NoSuchMethodError e) {
    			// A runtime without getBuildLevel() still counts as loadable, because the level is
    			// non-null.
    			runtimeBuildLevel = "unknown";
    		}
    		try {
    			// If getVersionMajor() is missing, the major version stays 0, which never equals
    			// the inline 0x1310.
    			runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
    		} catch (NoSuchMethodError e) {
    		}
    	} catch (ClassNotFoundException e) {
    		runtimeBuildLevel = null;
    	}
    }

    /**
     * @return String e.g. "IBM Compiler for RMI over IIOP build cxppc32131ifx-20061109".
     */
    public static String asString() {
        return FULL;
    }


    /**
     * @return String build level, e.g. "cxppc32131ifx-20061109".
     */  
    public static String getBuildLevel() {
        return BUILD;
    }


    // Return the internal RMI runtime build level
    public static String getRuntimeBuildLevel() {
        return runtimeBuildLevel;
    }
    
    // Test if RMI runtime is available for loading
    public static boolean runtimeIsLoadable() {
    	return (runtimeBuildLevel != null);
    }
    
    // Test if runtime and tools versions match
    public static boolean runtimeAndToolsAreCompatible() {
    	// Requires an exact match, so an absent or older runtime (major 0) is always incompatible.
    	return (runtimeVersionMajor == inlineVersionMajor);
    }
    
    /**
     * @return short  inline version
     */  
    public static short getVersionMajor() {
        return inlineVersionMajor;
    }

    /**
     * @return short  runtime version
     */  
    public static short getRuntimeVersionMajor() {
        return runtimeVersionMajor;
    }

//**********************************************************************
   // Public methods



   public static void main(String args[]) {

      System.out.println(FULL);
   }


}
