/*
 * Tests the antz webking task by running Ant builds through the AntHarness helper: each test
 * writes pages, a dictionary or a build file into a per-test temporary folder, runs the task, then
 * checks the XML report it writes or the BuildException it throws. The in-process tests share the
 * one home folder in WEBKING, which copyTheClient fills once before any test, because the task
 * keeps the home folder it first loaded its classes from. The test of a folder without the client
 * starts a second JVM running Ant's Main, so classes already loaded here cannot hide the failure.
 */
package com.ibm.tools.antz.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The webking task through the antlib, loading the stand-in checking client (com.parasoft.remote)
 * from stubs/target/stubs-webking.jar copied into a webking folder.
 */
class WebKingTaskTest {

    /** The task keeps the folder it first loaded from for the whole JVM, so all tests share one. */
    static final File WEBKING = new File("target/webking-test/webking").getAbsoluteFile();

    /**
     * A fresh folder for each test, so the pages and reports of one test never reach another;
     * WEBKING lives outside it so that it outlasts each test.
     */
    @TempDir
    File tmp;

    @BeforeAll
    static void copyTheClient() throws IOException {
        // Creates the home folder and overwrites any jar left by an earlier run, so the jar just
        // built is the one the task loads.
        WEBKING.mkdirs();
        Files.copy(new File("../stubs/target/stubs-webking.jar").toPath(), new File(WEBKING, "stubs-webking.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    void webkingReportsEachFileAndCommand() throws Exception {
        final AntHarness ant = new AntHarness(tmp);
        ant.write("site/index.html", "<html><head><title>Welcome</title></head>\n<body>\n"
                + "<p>Welcome to the guide. Teh build is here. Antz</p>\n"
                + "<p><a href=\"missing.html\">link</a> <a href=\"start.html#usage\">usage</a>\n"
                + "<a href=\"start.html#nowhere\">help</a> <a href=\"http://example.com/\">web</a></p>\n</body></html>\n");
        ant.write("site/start.html", "<html><body><h2 id=\"usage\">Usage</h2></body></html>\n");
        ant.write("words.txt", "Antz\n");
        new File(tmp, "report").mkdirs();
        // The command list mixes ", " and "," separators, and the report shows plain names, so
        // both forms are split and trimmed. The report is named after the title, Guide.xml.
        ant.run("<target name=\"t\"><antz:webking webking=\"" + WEBKING + "\" title=\"Guide\" host=\"localhost\" port=\"9081\""
                + " commands=\"CheckSpelling, CheckLinks,CheckColours\" basedir=\"site\" destdir=\"report\""
                + " baseurl=\"http://docs/\" dictionary=\"words.txt\"/></target>", "t");
        final String report = ant.read("report/Guide.xml");
        // With no style attribute, the report points at /resource/webking.xsl.
        assertTrue(report.contains("<?xml-stylesheet type=\"text/xsl\" href=\"/resource/webking.xsl\"?>"), report);
        assertTrue(report.contains("file=\"index.html\" href=\"http://docs/index.html\""), report);
        // Only commands with findings are listed in errors, in either order; CheckColours found
        // nothing, so it is absent.
        assertTrue(report.matches("(?s).*errors=\"(CheckSpelling CheckLinks|CheckLinks CheckSpelling)\".*"), report);
        assertTrue(report.contains("cmd=\"CheckSpelling\" line=\"3\"") && report.contains("cmd=\"CheckLinks\" line=\"4\"")
                && report.contains("cmd=\"CheckLinks\" line=\"5\""), report);
        // Antz is in words.txt, so it is not flagged. start.html has no findings and gets no file
        // entry, and the href start.html#nowhere does not match because "#" follows the name.
        assertFalse(report.contains("Antz") || report.contains("start.html\""), report);
        assertTrue(report.contains("name=\"CheckSpelling\" total=\"1\"") && report.contains("name=\"CheckLinks\" total=\"2\"")
                && report.contains("name=\"CheckColours\" total=\"0\""), report);
        assertTrue(report.contains("title=\"Guide\""), report);
    }

    @Test
    void webkingRefusesIncompleteSettings() throws Exception {
        final AntHarness ant = new AntHarness(tmp);
        ant.write("site/a.html", "<html></html>");
        final String[][] cases = {
            { "commands=\"CheckLinks\" basedir=\"site\"", "No title for webking report" },
            { "title=\"T\" commands=\"CheckLinks\"", "No files specified to test" },
            { "title=\"T\" basedir=\"site\"", "No commands specified" },
            { "title=\"T\" commands=\"CheckLinks\" basedir=\"site\" destdir=\"site/a.html\"", "Destination directory is not a directory" },
        };
        for (final String[] c : cases) {
            // Each case leaves out or breaks one setting and expects the message that belongs to
            // it.
            final BuildException e = assertThrows(BuildException.class, () -> ant.run("<target name=\"t\"><antz:webking webking=\""
                    + WEBKING + "\" " + c[0] + "/></target>", "t"));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
        // Setting basedir and nesting a fileset gives the task two sets of resources.
        BuildException e = assertThrows(BuildException.class, () -> ant.run("<target name=\"t\"><antz:webking webking=\""
                + WEBKING + "\" title=\"T\" commands=\"CheckLinks\" basedir=\"site\"><fileset dir=\"site\"/></antz:webking></target>", "t"));
        assertTrue(e.getMessage().contains("Can only test one set of resources"), e.getMessage());
        // Naming tmp as the home relies on the classes having been loaded from WEBKING earlier in
        // this JVM.
        e = assertThrows(BuildException.class, () -> ant.run("<target name=\"t\"><antz:webking webking=\"" + tmp
                + "\" title=\"T\" commands=\"CheckLinks\" basedir=\"site\"/></target>", "t"));
        assertTrue(e.getMessage().contains("WebKing classes already loaded from a different home directory"), e.getMessage());
    }

    /** In a JVM of its own, as the task keeps the classes it loaded first: the client is on no class path. */
    @Test
    void webkingFailsWhenItsFolderLacksTheClient() throws Exception {
        final AntHarness ant = new AntHarness(tmp);
        ant.write("site/a.html", "<html></html>");
        // other holds a jar without the client classes, so the folder is found but the reflective
        // lookup fails.
        ant.jar("other/other.jar", "readme.txt", "not the client");
        ant.write("build.xml", "<project default=\"t\" xmlns:antz=\"antlib:com.ibm.tools.antz\"><target name=\"t\">"
                + "<antz:webking webking=\"other\" title=\"T\" commands=\"CheckLinks\" basedir=\"site\"/></target></project>");
        // The child uses the same java and class path as this JVM, and tmp as its working folder,
        // where the build file also sits, so "other" and "site" resolve inside tmp. Output and
        // errors are merged into run.out.
        final Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "org.apache.tools.ant.Main", "-f", ant.file("build.xml").getPath())
                .directory(tmp).redirectErrorStream(true).redirectOutput(ant.file("run.out")).start();
        // waitFor returns false if the process is still running after 60 seconds.
        assertTrue(run.waitFor(60, TimeUnit.SECONDS));
        // Ant's Main exits with 1 when the build fails.
        assertEquals(1, run.exitValue(), ant.read("run.out"));
        assertTrue(ant.read("run.out").contains("Reflection error"), ant.read("run.out"));
    }
}
