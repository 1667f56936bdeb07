package com.ibm.tools.rmic.iiop;

public class Version { 
  public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
  public static final String BUILD =  "cxppc32131-20030618";
  public static final String FULL = PROJECT_NAME + " build " + BUILD;

   /** If no runtime, null. If runtime complete, the build level. If runtime not complete, the string "unknown" */
  private static String runtimeBuildLevel;
  /** Major version of the loaded runtime */
  private static short runtimeVersionMajor = 0;
  /** Major version of this tool set */
  private static short inlineVersionMajor = 4880;
  
  static {
    // Let's see if the runtime is present
    try {
      // Probing with forName first turns a missing runtime into a catchable
      // ClassNotFoundException; the direct calls below would otherwise fail with
      // NoClassDefFoundError.
      Class.forName("com.ibm.rmi.util.Version");
      try {
        runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
      } catch(NoSuchMethodError m) {
        // A runtime class without this method still counts as loadable, so the level is "unknown"
        // rather than null.
        runtimeBuildLevel = "unknown";
      }
      try {
        // If this method is missing the major version stays 0, which never matches the tool's
        // major version.
        runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
      } catch(NoSuchMethodError m) {}
    } catch(ClassNotFoundException c) {
      runtimeBuildLevel = null;
    }
  }
  
  /** Return the long format version string. */
  public static String asString() {
    return PROJECT_NAME + " build " + BUILD;
  }
  
  /** Get just the build level id of the tools. */
  public static String getBuildLevel() {
    return BUILD; // note: this is NOT "runtimeBuildLevel"
  }
  
  /** Get the build level of the loaded runtime, or null if no runtime is present.
      The runtime build level can be the string "unknown" if the runtime is present
      but an incomplete version.
  */
  public static String getRuntimeBuildLevel() {
    return runtimeBuildLevel;
  }
  
  /** Get whether or not the runtime is loadable (the com.ibm.rmi.util.Version class can be found). */
  public static boolean runtimeIsLoadable() {
    // Yes if we got a build level, though runtimeBuildLevel might be "unknown"
    return runtimeBuildLevel != null;
  }
  
  /** Checks if the runtime and the tools are compatible. */
  public static boolean runtimeAndToolsAreCompatible() {
    // With no runtime or an older one, 0 never equals 4880, so this returns false.
    return (runtimeVersionMajor == inlineVersionMajor);
  }
  
  /** Get the major version of the tool. */
  public static short getVersionMajor() {
    return inlineVersionMajor;
  }
  
  /** Get the major version of the runtime, or 0 if the runtime cannot be loaded. */
  public static short getRuntimeVersionMajor() {
    return runtimeVersionMajor;
  }
  
  /** Main method to print the version info on the command line.
      This allows
        java com.ibm.tools.rmic.iiop.Version
      to work.
  */
  public static void main(String[] args) {
    System.out.println(PROJECT_NAME + " build " + BUILD);
  }
}
