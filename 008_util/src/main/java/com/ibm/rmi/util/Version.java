package com.ibm.rmi.util;

/**
 * Defines the ORB version number and the branding strings built from it.
 */
public class Version {
  /**
   * The project name that will be used in the version string
   */
  public static final String PROJECT_NAME = "IBM Java ORB";
  public static final String BUILD        = "cn131w-20060605";
  public static final String FULL         = PROJECT_NAME + " build " + BUILD + " (SR10) ";

  // major version number
  public static final String PARTNER_VERSION = "13(0x"+ Integer.toHexString(13) + "):"+5; 
  /**
   * This yields "... version 13(0xd):5".
   */
  public static final String MAIN         = FULL + " version " + PARTNER_VERSION;

  /**
   * The complete version string
   */
  public static String asString() {
    return FULL;
  }
  /**
   * The build level
   */
  public static String getBuildLevel() {
    return BUILD;
  }
  /**
   * The Major Version
   */
  public static short getVersionMajor() {
    return 13;
  }
  
  private static String getBaseversion() {
    // This function strips out the baseversion portion of 
    // java.version
    
    String javaVersion = (String)java.security.AccessController.doPrivileged(
        new java.security.PrivilegedAction() {
            // Runs privileged so the property read works even when callers lack permission.
            public Object run() { return java.lang.System.getProperty("java.version"); } });

    // Keep everything before the second '.'
    return javaVersion.substring( 0, javaVersion.indexOf('.', javaVersion.indexOf('.')+1) );
  }

  /** Check that the ORB version matches the version of Java.
    * Currently we only check the "1.4" or "1.3" part of the release number
    */
  public static void checkVersions() {
    String msg = "";
    // This call runs outside the try. A java.version with fewer than two dots makes the substring
    // throw StringIndexOutOfBoundsException instead of INITIALIZE.
    String baseversion = getBaseversion();

    // The value is 13 (0xd), which is below 0x1400, so only the first check can fire.
    short versionMajor = getVersionMajor();
    // The base version parses as a number, so "1.4.2" becomes "1.4" and then 1.4. Versions compare
    // numerically, not as text.
    double jdkLevel = Double.valueOf(baseversion).doubleValue();
    try {

      // If the ORB is a CORBA 2.3 ORB (VersionMajor < 0x1400)
      // AND the JDK is 1.4 or later
      // then BAD STUFF.
      if ((versionMajor < 0x1400) && (jdkLevel >= 1.4)) {
        msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
        System.err.println(msg);
        throw new java.lang.Exception(msg);
      }

      // If the ORB is a Java 2 ORB (VersionMajor >= 0x1400)
      // AND the JDK is older than 1.4
      // then BAD STUFF.
      if ((versionMajor >= 0x1400) && (jdkLevel < 1.4)) {
        msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
        System.err.println(msg);
        throw new java.lang.Exception(msg);
      }
    } catch (java.lang.Exception e) {
      // Both failures surface as INITIALIZE with minor code 1 and COMPLETED_NO.
      throw new org.omg.CORBA.INITIALIZE(e.toString(),
                 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
  }

  /**
    * Prints the branding string for this ORB.
    */
  public static void main(String[] args) {
    System.out.println(MAIN); 
  }
}
// Version
