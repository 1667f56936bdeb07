/*
 * Reports the tool's fixed build identity and, once at class load, probes the IIOP runtime's
 * Version class for its build level and major version. A null runtime build level means that class
 * was not found, and compatibility needs the runtime major version to equal the inline one
 * exactly.
 */
package com.ibm.tools.rmic.iiop;

public class Version {

  public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
  public static final String BUILD = "cxia64131-20030327";
  public static final String FULL = PROJECT_NAME + " build " + BUILD;

  private static String  runtimeBuildLevel;
  private static short   runtimeVersionMajor = 0;
  private static short   inlineVersionMajor  = 0x1310;

  static {
    try {
      // Loading by name first sends a missing runtime to the ClassNotFoundException branch.
      Class.forName("com.ibm.rmi.util.Version");
      try {
        runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
      } catch (java.lang.NoSuchMethodError exc) {
        // Unlike null, "unknown" still makes runtimeIsLoadable return true.
        runtimeBuildLevel = "unknown";
      }
      try {
        runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
      } catch (java.lang.NoSuchMethodError exc) {
        // older runtime without a version number; keep 0
      }
    } catch (ClassNotFoundException exc) {
      runtimeBuildLevel = null;
    }
  }

  public static String asString() {
    return FULL;
  }

  public static String getBuildLevel() {
    return BUILD;
  }

  public static String getRuntimeBuildLevel() {
    return runtimeBuildLevel;
  }

  public static boolean runtimeIsLoadable() {
    return runtimeBuildLevel != null;
  }

  public static boolean runtimeAndToolsAreCompatible() {
    // A runtime lacking getVersionMajor leaves 0 here, so this returns false.
    return runtimeVersionMajor == inlineVersionMajor;
  }

  public static short getVersionMajor() {
    return inlineVersionMajor;
  }

  public static short getRuntimeVersionMajor() {
    return runtimeVersionMajor;
  }

  public static void main(String[] args) {
    System.out.println(FULL);
  }

}
