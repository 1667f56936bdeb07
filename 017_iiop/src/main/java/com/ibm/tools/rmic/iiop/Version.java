package com.ibm.tools.rmic.iiop;

/**
 * Version information for the IBM RMI over IIOP compiler, and
 * compatibility checks against the runtime's version.
 */
public class Version {
  public final static String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
  public final static String BUILD = getBuildId();
  public final static String FULL = PROJECT_NAME + " build " + BUILD;
  private static String runtimeBuildLevel;
  private static short runtimeVersionMajor;
  private static short inlineVersionMajor;

  static {
    runtimeVersionMajor = 0;
    inlineVersionMajor = 0x1600;
    try {
      // The forName probe runs before any direct reference to the runtime class, so a missing
      // runtime lands in the ClassNotFoundException branch and leaves the build level null.
      Class.forName("com.ibm.rmi.util.Version");  // See if runtime is loadable
      try {
        runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
      } catch (NoSuchMethodError exc) {
        // A non-null placeholder keeps runtimeIsLoadable() true when the class loads but lacks
        // this method.
        runtimeBuildLevel = "unknown";  // Method doesn't exist in this build
      }
      try {
        runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
      } catch (NoSuchMethodError exc) {
        // Leave the runtime major version at 0
      }
    } catch (ClassNotFoundException exc) {
      runtimeBuildLevel = null;
    }
  }

  /**
   * Return the build id.
   */

  private static String getBuildId() {
    return "orb60-20121008.00";
  }

  /**
   * Return full project name and version number as a String
   */
  public static String asString() {
    return FULL;
  }

  /**
   * Return the build level
   */
  public static String getBuildLevel() {
    return BUILD;
  }

  /**
   * Return the runtime's build level or null if the runtime is not available
   */
  public static String getRuntimeBuildLevel() {
    return runtimeBuildLevel;
  }

  /**
   * Return whether or not the runtime classes could be loaded
   */
  public static boolean runtimeIsLoadable() {
    // Null only results from the ClassNotFoundException branch.
    return runtimeBuildLevel != null;
  }

  /**
   * Return whether or not the runtime and tools versions are compatible
   */
  public static boolean runtimeAndToolsAreCompatible() {
    // Exact match only; a runtime without getVersionMajor() keeps 0, which never equals 0x1600.
    return runtimeVersionMajor == inlineVersionMajor;
  }

  /**
   * Return the tools' major version
   */
  public static short getVersionMajor() {
    return inlineVersionMajor;
  }

  /**
   * Return the runtime's major version, or 0 if unavailable
   */
  public static short getRuntimeVersionMajor() {
    return runtimeVersionMajor;
  }

  /**
   * Main method prints out version information
   */
  public static void main(String[] args) {
    System.out.println(FULL);
  }

}
