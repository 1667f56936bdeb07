package com.ibm.tools.rmic.iiop;

public class Version
{
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP" ;
    public static final String BUILD = "ca131-20030329";
    public static final String FULL = "IBM Compiler for RMI over IIOP build " + BUILD ;

    private static String  runtimeBuildLevel   ;
    private static short   runtimeVersionMajor = 0 ;
    private static short   inlineVersionMajor = 4880;
    
    static
     {
        try
         {
           // Loading the runtime class by name first turns its absence into a
           // ClassNotFoundException, caught below, before any direct call to it.
           Class.forName( "com.ibm.rmi.util.Version" ) ;
           try {
              runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel() ;
           } catch (NoSuchMethodError ex) {
              // getBuildLevel() is not available in older runtimes.
              runtimeBuildLevel = "unknown";
           }

           try {
              runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor() ;
           } catch (NoSuchMethodError ex) {
              // Don't set it and keep the default of 0; older runtimes have no version.
           }
         }
        catch ( ClassNotFoundException ex )
         {
           // Null is the only marker of a missing runtime; runtimeIsLoadable() tests it, and the
           // "unknown" value still counts as loadable.
           runtimeBuildLevel   = null ;
         }
     }

    /**
     *  Conventional asString() method for this class.
     */
    public static String asString()
     {
        return FULL ;
     }

    /** Return the current build level of the compiler.
     */
    public static String getBuildLevel()
     {
        return BUILD;
     }

    /** Return the current build level of the runtime.
     */
    public static String getRuntimeBuildLevel()
     {
        // Null when the runtime class could not be loaded.
        return runtimeBuildLevel;
     }

    /** Check whether the runtime class can be loaded.  Return "true" if class
     *  can be loaded, "false" otherwise.
     */
    public static boolean runtimeIsLoadable()
     {
        return runtimeBuildLevel != null;
     }

    /** Check whether the RMI runtime and the RMI compiler are compatible.
      * Returns 'true' if the major version numbers match, otherwise it returns
      * false.
      */
     public static boolean runtimeAndToolsAreCompatible() {
       // A missing runtime, or one without getVersionMajor(), leaves the runtime major at 0, so
       // this returns false.
       return runtimeVersionMajor == inlineVersionMajor;
     }

    /** Return the current version of the compiler (major only)
     */
    public static short getVersionMajor()
     {
        return inlineVersionMajor;
     }

    /** Return the current version of the runtime class (major only)
     */
    public static short getRuntimeVersionMajor()
     {
        return runtimeVersionMajor;
     }

    /**
     *  Prints the full version string.
     */
    public static void main( String[] args )
     {
        System.out.println( FULL );
     }
}
