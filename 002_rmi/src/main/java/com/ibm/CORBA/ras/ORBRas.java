package com.ibm.CORBA.ras;

/**
 * Trace logging of the ORB: while isTrcLogging is set, orbTrcLogger writes
 * its trace points and exceptions to stderr.
 **/

public class ORBRas {

    public static boolean isTrcLogging = false;

    public static final Logger orbTrcLogger = new Logger();

    public static class Logger {

        public void trace(long type, String className, String method, String text)
        {
            if (isTrcLogging)
            {
                System.err.println(className + "." + method + " [" + type + "] " + text);
            }
        }

        public void exception(long type, String className, String method, Exception e)
        {
            if (isTrcLogging)
            {
                System.err.println(className + "." + method + " [" + type + "] " + e);
            }
        }
    }
}
