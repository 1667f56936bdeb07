/*
 * Checks that Version.main prints only its project name and build, and that the runtime Version
 * loads with the same build level but is reported as incompatible with the tools.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsFullLineAndRuntimeIsFound() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Version.main(new String[0]);
        } finally {
            // System.out is restored in finally, so a failing main still gives it back to later
            // tests; trim drops the printed line end.
            System.setOut(out);
        }
        assertEquals(Version.PROJECT_NAME + " build " + Version.BUILD, printed.toString().trim());
        // the runtime Version of module 002 is on the class path
        assertEquals(com.ibm.rmi.util.Version.BUILD, Version.getRuntimeBuildLevel());
        assertTrue(Version.runtimeIsLoadable());
        assertFalse(Version.runtimeAndToolsAreCompatible());
    }
}
