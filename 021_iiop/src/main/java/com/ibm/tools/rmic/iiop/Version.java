/*
 * Reports this tool's fixed build string and, through the static initializer, the build level of
 * the runtime class com.ibm.rmi.util.Version when it can be loaded, so callers can compare the
 * two.
 */
package com.ibm.tools.rmic.iiop;

public class Version
{
  public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
  public static final String BUILD =        "cxia32131w-20060605";
  public static final String FULL =         "IBM Compiler for RMI over IIOP build "+BUILD;
  
  /**
   * Set once by the static initializer; holds "unknown" when the runtime class loads but lacks
   * getBuildLevel.
   */
  private static String runtimeBuildLevel; // null if runtime is not loadable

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
      // Equality is exact, so a null or "unknown" runtime level always yields false.
      return getBuildLevel().equals( getRuntimeBuildLevel() );
  }

  public static void main(String[] args) {
      System.out.println( FULL);
  }

  static {
      try {
          Class.forName( "com.ibm.rmi.util.Version" );
          try {
              runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
          } catch (NoSuchMethodError e) {
              runtimeBuildLevel = "unknown";
          }
      } catch (ClassNotFoundException e) {
          runtimeBuildLevel = null;
          // runtime not loadable, tools and runtime not consistent
      }
  }

}
