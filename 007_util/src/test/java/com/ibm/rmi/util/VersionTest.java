/*
 * Captures what Version.main prints and checks that it equals Version.MAIN and begins with the
 * project name and build. Then it requires checkVersions to throw the CORBA INITIALIZE exception.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.INITIALIZE;

class VersionTest {

    @Test
    void mainPrintsBannerAndVersionsAreChecked() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is caught in memory with autoflush, and the finally block puts System.out back
        // even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The trim and the separator replacement make the comparison independent of trailing
        // newlines and of CRLF line ends.
        assertEquals(Version.MAIN, printed.toString().trim().replace(System.lineSeparator(), "\n"));
        assertTrue(Version.MAIN.startsWith(Version.PROJECT_NAME + " build " + Version.BUILD));
        assertThrows(INITIALIZE.class, Version::checkVersions); // a 1.3 ORB on a 1.4-or-later JDK
    }
}
