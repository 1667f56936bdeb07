/*
 * Gives the compiler's fixed build identifier and major version, and at class load probes the ORB
 * runtime's Version class for its build level and major version. Callers use this to check whether
 * that runtime is present and whether its major version matches the tools' major version.
 */
package com.ibm.tools.rmic.iiop;

// Version information for the IBM RMI-IIOP compiler.
//
public class Version{
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    public static final String BUILD = getBuildId();
    /**
     * Static fields are set in textual order, so BUILD is already assigned when FULL is built from
     * it.
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

   /**
    * Null means the runtime class was not found, and "unknown" means it was found but lacks
    * getBuildLevel.
    */
   private static String runtimeBuildLevel;
   private static short runtimeVersionMajor = 0;
   private static short inlineVersionMajor = 0x1800;

   // Query the ORB runtime's version, if the runtime is on the classpath.
   static {
      try {
         // Loading the class by name first means a missing class raises ClassNotFoundException
         // here rather than failing at the direct calls below.
         Class.forName("com.ibm.rmi.util.Version");
         try {
            runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
         } catch (NoSuchMethodError e) {
            runtimeBuildLevel = "unknown";
         }
         try {
            runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
         } catch (NoSuchMethodError e) {
            // Older runtime without a major version; keep 0.
         }
      } catch (ClassNotFoundException e) {
         runtimeBuildLevel = null;
      }
   }


   private static String getBuildId () {
      return "orb80-20150219.00";
   }


   public static String asString () {
      return FULL;
   }


   public static String getBuildLevel () {
      return BUILD;
   }

   public static String getRuntimeBuildLevel() {
      return runtimeBuildLevel;
   }

   public static boolean runtimeIsLoadable() {
      return (runtimeBuildLevel != null);
   }

   public static boolean runtimeAndToolsAreCompatible() {
      // Requires exact equality, so a runtime without getVersionMajor leaves 0 and never matches
      // the nonzero inline major.
      return (runtimeVersionMajor == inlineVersionMajor);
   }

   public static short getVersionMajor() {
      return (inlineVersionMajor);
   }

   public static short getRuntimeVersionMajor() {
      return (runtimeVersionMajor);
   }

   public static void main (String[] args) {
      System.out.println(FULL);
   }
}
