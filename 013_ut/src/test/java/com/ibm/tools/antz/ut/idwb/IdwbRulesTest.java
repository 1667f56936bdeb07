/*
 * Drives the map2xhtml task and the package tasks through their failure rules: a missing source,
 * an unknown faillevel, how faillevel weighs the counts in a processor log, retries of a log
 * without its Processor line, and package logs without a severe count. Each test builds the
 * document set of IdwbJobsTest.doc. Where a processor must behave differently, the test puts a
 * folder of its own scripts before stubs/idwb on PATH through IdwbJobsTest.path. It then reads the
 * build's exception, log or summary file.
 */
package com.ibm.tools.antz.ut.idwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.tools.antz.ut.AntHarness;

/** The error paths the transforms' code checks. */
class IdwbRulesTest {

    @TempDir
    File tmp;

    /**
     * Wraps one map2xhtml run over doc/guide.ditamap. path is the env element, so a test can put
     * its own scripts first.
     */
    static String transform(final String attributes, final String path) {
        return "<target name=\"t\"><antz:map2xhtml " + attributes + ">" + path
                + "<arg file=\"doc/guide.ditamap\"/><arg value=\"/OUTDIR:\"/><arg file=\"out\"/></antz:map2xhtml></target>";
    }

    @Test
    void missingSourceAndUnknownFailLevelAreRefused() throws Exception {
        // No doc folder exists yet, so the map is missing, and the message names its absolute
        // path.
        final AntHarness ant = new AntHarness(tmp);
        BuildException e = assertThrows(BuildException.class, () -> ant.run(transform("", IdwbJobsTest.path()), "t"));
        assertTrue(e.getMessage().contains("MAP2XHTML source " + ant.file("doc/guide.ditamap") + " does not exist."), e.getMessage());
        // Writes the documents into the same folder the harness reads.
        IdwbJobsTest.doc(tmp);
        // severe is not among the accepted levels.
        e = assertThrows(BuildException.class, () -> ant.run(transform("faillevel=\"severe\"", IdwbJobsTest.path()), "t"));
        assertTrue(e.getMessage().contains("faillevel must be one of [ none | fatal | error | warning]."), e.getMessage());
    }

    /** Levels are cumulative: error fails on errors, not on warnings; warning on both; none never. */
    @Test
    void failLevelsDecideOnTheLogsCounts() throws Exception {
        final AntHarness ant = IdwbJobsTest.doc(tmp);
        // A topic without a title counts below error level: the error run passes and the warning
        // run fails.
        ant.write("doc/use.dita", "<topic id=\"use\"><body>No title.</body></topic>\n");
        ant.run(transform("faillevel=\"error\" failonerror=\"true\"", IdwbJobsTest.path()), "t");
        // A successful run records its inputs in the .bom.
        assertTrue(ant.file("doc/.antz.MAP2XHTML.guide.ditamap.bom").isFile());
        BuildException e = assertThrows(BuildException.class,
                () -> ant.run(transform("faillevel=\"warning\" failonerror=\"true\" force=\"true\"", IdwbJobsTest.path()), "t"));
        assertTrue(e.getMessage().contains("MAP2XHTML failed for guide.ditamap."), e.getMessage());
        // A failed run removes the .bom, so the next run is not skipped.
        assertFalse(ant.file("doc/.antz.MAP2XHTML.guide.ditamap.bom").exists());

        ant.write("doc/guide.ditamap", "<map><title>Guide</title><topicref href=\"gone.dita\"/></map>\n");
        // faillevel none passes whatever the counts are, yet the summary still holds them.
        ant.run(transform("faillevel=\"none\" failonerror=\"true\"", IdwbJobsTest.path()), "t");
        final IDWBSummaryData data = (IDWBSummaryData) IdwbJobsTest.summary(ant, "doc/.antz.MAP2XHTML.guide.ditamap.summary");
        assertEquals(1, data.errors);
        assertFalse(data.catastrophic);
        // With no faillevel attribute, the same single error fails the build.
        e = assertThrows(BuildException.class, () -> ant.run(transform("failonerror=\"true\"", IdwbJobsTest.path()), "t"));
        assertTrue(e.getMessage().contains("MAP2XHTML failed for guide.ditamap."), e.getMessage());
    }

    /** A log without its Processor line reruns the processor, twice at most. */
    @Test
    void truncatedLogIsRetriedThenCatastrophic() throws Exception {
        final AntHarness ant = IdwbJobsTest.doc(tmp);
        // a processor that breaks off before its log's first line, counting its runs
        ant.write("broken/MAP2XHTML.cmd", "/* breaks off */\ncall lineout 'runs.txt', 'run'\n"
                + "call lineout 'guidexhm.log', 'Errors: 0'\nexit 0\n");
        // broken comes first on PATH, so its MAP2XHTML.cmd shadows the one in stubs/idwb.
        ant.run(transform("failonerror=\"true\"", IdwbJobsTest.path(ant.file("broken"))), "t");
        // Three runs are the first run plus two retries. runs.txt lands in doc, the folder the
        // processor runs in.
        assertEquals("run\nrun\nrun\n", ant.read("doc/runs.txt"));
        assertTrue(ant.log.toString().contains("Retrying due to truncated log"), ant.log.toString());
        assertTrue(ant.log.toString().contains("Failed (catastrophic) due to truncated log, no retries remaining."));
        final IDWBSummaryData data = (IDWBSummaryData) IdwbJobsTest.summary(ant, "doc/.antz.MAP2XHTML.guide.ditamap.summary");
        // The build completes; the truncation shows only as catastrophic in the summary, with no
        // error counted.
        assertTrue(data.catastrophic);
        assertEquals(0, data.errors);
    }

    /** Logs that leave out the severe errors' line: a count that is not there is no error. */
    @Test
    void failLevelsOfThePackageTasksReadLogsWithoutASevereLine() throws Exception {
        final AntHarness ant = IdwbJobsTest.doc(tmp);
        // stand-ins that write the counts of doc/counts.txt after their log's start
        ant.write("short/IDPKGMGR.cmd", "call lineout 'SC00-0001pkg.log', 'Start of IDWB Packaging Log'\n"
                + "do while lines('counts.txt') > 0; call lineout 'SC00-0001pkg.log', linein('counts.txt'); end\nexit 0\n");
        ant.write("short/IDWCHKPK", "#!/usr/bin/env rexx\ncall stream 'pkgCHK.log', 'c', 'open write replace'\n"
                + "call lineout 'pkgCHK.log', 'IBM Corporation : ID Workbench package check'\ncall lineout 'pkgCHK.log', 'Total:'\n"
                + "do while lines('counts.txt') > 0; call lineout 'pkgCHK.log', linein('counts.txt'); end\nexit 0\n");
        // This script runs directly through its #! line, so it needs the execute bit.
        assertTrue(ant.file("short/IDWCHKPK").setExecutable(true));
        final String path = IdwbJobsTest.path(ant.file("short"));

        // Indented as in the packaging log: one error with faillevel error fails IDPKGMGR.
        ant.write("doc/counts.txt", "  Errors: 1\n");
        BuildException e = assertThrows(BuildException.class, () -> ant.run("<target name=\"t\">"
                + IdwbJobsTest.PACKAGE.replace(IdwbJobsTest.path(), path) + "</target>", "t"));
        assertTrue(e.getMessage().contains("IDPKGMGR failed for guide.ditamap."), e.getMessage());

        // %s takes the faillevel of each case.
        final String check = "<target name=\"t\"><antz:idwchkpk faillevel=\"%s\" failonerror=\"true\" resolveexecutable=\"true\" searchpath=\"true\">"
                + path + "<arg file=\"pkg/SC00-0001.pkg\"/><arg file=\"doc/pkg.lst\"/></antz:idwchkpk></target>";
        // The check log indents its counts by six spaces.
        ant.write("doc/counts.txt", "      Errors: 1\n");
        e = assertThrows(BuildException.class, () -> ant.run(String.format(check, "error"), "t"));
        assertTrue(e.getMessage().contains("IDWCHKPK failed for pkg.lst."), e.getMessage());
        // A fatal count alone fails the check at level fatal.
        ant.write("doc/counts.txt", "      Fatal errors: 1\n");
        e = assertThrows(BuildException.class, () -> ant.run(String.format(check, "fatal"), "t"));
        assertTrue(e.getMessage().contains("IDWCHKPK failed for pkg.lst."), e.getMessage());
    }
}
