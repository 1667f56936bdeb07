package com.ibm.tools.rmic.iiop;

public class Version {
    public final static String PROJECT_NAME="IBM Compiler for RMI over IIOP";
    public final static String BUILD="orb142ifx-20090918a";
    /**
     * Repeats the BUILD text literally; keep both in step.
     */
    public final static String FULL="IBM Compiler for RMI over IIOP build orb142ifx-20090918a";
    // runtimeBuildLevel holds the runtime build level iff the runtime Version class is in the class path.
    private static String runtimeBuildLevel=null;
    private static short runtimeVersionMajor=0;
    private static short inlineVersionMajor=5152;

    static {
        // Evaluated at class load, which occurs the first time a Version method is used.
        try {
            // Probing by name turns an absent runtime into the ClassNotFoundException caught
            // below, before any direct call is made.
            Class.forName("com.ibm.rmi.util.Version");
            try {
                runtimeBuildLevel=com.ibm.rmi.util.Version.getBuildLevel();
            } catch (java.lang.NoSuchMethodError e) {
                // A non-null placeholder keeps runtimeIsLoadable true when the class exists but
                // lacks getBuildLevel.
                runtimeBuildLevel="unknown";
            }
            try {
                // Older runtimes may lack this method; the major version then stays 0.
                runtimeVersionMajor=com.ibm.rmi.util.Version.getVersionMajor();
            } catch (java.lang.NoSuchMethodError e) {
            }
        } catch (ClassNotFoundException e) {
            // Nothing to do, runtimeBuildLevel was initialized to null.
        }
    }

    public static String asString(){
        return FULL;
    }

    public static String getBuildLevel(){
        return BUILD;
    }

    public static String getRuntimeBuildLevel(){
        return runtimeBuildLevel;
    }

    public static boolean runtimeIsLoadable() {
        return runtimeBuildLevel!=null;
    }
        
    public static boolean runtimeAndToolsAreCompatible() {
        // With no runtime, or one lacking getVersionMajor, the runtime major stays 0, so this is
        // false because the inline major is 5152.
        return runtimeVersionMajor==inlineVersionMajor;
    }
 
    public static short getVersionMajor() {
        return inlineVersionMajor;
    }

    public static short getRuntimeVersionMajor() {
        return runtimeVersionMajor;
    }

    // Prints the full version string
    public static void main(String[] args) {
        System.out.println(asString());
    }
}
