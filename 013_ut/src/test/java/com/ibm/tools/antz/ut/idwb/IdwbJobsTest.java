/*
 * Runs the IDWB tasks of the antz antlib in Ant builds over a small document set written by doc.
 * The processor scripts of stubs/idwb go first on PATH through the env element that path builds.
 * Each transform or package task writes dot-named files beside its source: a serialized summary,
 * read back by summary, and, for transforms, a .bom list of inputs that decides whether a rerun is
 * skipped. The package check reads the package that idpkgmgr writes, so the two run in that order.
 * The summary tasks then gather a folder's dot files into XML reports, and idwblogconvert turns
 * the processors' logs into a build file that reruns them.
 */
package com.ibm.tools.antz.ut.idwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.tools.antz.ut.AntHarness;

/**
 * The IDWB tasks run in Ant through the antlib, with the processor stand-ins of stubs/idwb first
 * on the PATH of the processes the tasks start (a nested env element).
 */
class IdwbJobsTest {

    /**
     * The path is absolute so the PATH entry stays valid in whatever folder a task's process runs.
     */
    static final File STUBS = new File("../stubs/idwb").getAbsoluteFile();

    @TempDir
    File tmp;

    /** The env element putting the stand-ins (and any folders before them) on the PATH. */
    static String path(final File... before) {
        // Folders passed in are joined in front of STUBS, so their scripts shadow those of
        // stubs/idwb. With tmp/short on Unix the value reads tmp/short:.../stubs/idwb:${env.PATH}.
        final StringBuilder path = new StringBuilder();
        for (final File dir : before) {
            path.append(dir.getAbsolutePath()).append(File.pathSeparator);
        }
        return "<env key=\"PATH\" path=\"" + path + STUBS + File.pathSeparator + "${env.PATH}\"/>";
    }

    /** Reads a summary file a task wrote. */
    static Object summary(final AntHarness ant, final String path) throws IOException, ClassNotFoundException {
        // Summaries are Java-serialized objects; the caller casts the result to the type of the
        // task that wrote it.
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(ant.file(path).toPath()))) {
            return in.readObject();
        }
    }

    /** A map with two topics and a picture, its package readme and the list of the package. */
    static AntHarness doc(final File dir) throws IOException {
        final AntHarness ant = new AntHarness(dir);
        // Two topic references, one with a #use fragment, and one image give the three entries of
        // the .bom checked later.
        ant.write("doc/guide.ditamap", "<map><title>Guide</title>\n<topicref href=\"intro.dita\"/>\n"
                + "<topicref href=\"use.dita#use\"/>\n<image href=\"pic.gif\"/>\n</map>\n");
        ant.write("doc/intro.dita", "<topic id=\"intro\"><title>Intro</title><body><p>Hello."
                + "<draft-comment>check this</draft-comment></p></body></topic>\n");
        ant.write("doc/use.dita", "<topic id=\"use\"><title>Use</title><body><p>Run it.</p></body></topic>\n");
        ant.write("doc/pic.gif", "GIF89a");
        // The form_number SC00-0001 names the package file, SC00-0001.pkg.
        ant.write("doc/readme.xml", "<readme><generated_name_index>form number</generated_name_index>"
                + "<form_number>SC00-0001</form_number></readme>\n");
        // index.dita is listed but never written, so the package check reports it as missing.
        ant.write("doc/pkg.lst", "guide.ditamap\nintro.dita\nuse.dita\nindex.dita\n");
        return ant;
    }

    /**
     * faillevel error with failonerror makes any error in the packaging log fail the build. The
     * output attribute sends the package to pkg/ instead of beside the map.
     */
    static final String PACKAGE = "<antz:idpkgmgr output=\"pkg\" faillevel=\"error\" fullLogRetries=\"1\" failonerror=\"true\">"
            + path() + "<arg file=\"doc/guide.ditamap\"/><arg value=\"/README:\"/><arg value=\"readme.xml\"/></antz:idpkgmgr>";

    /**
     * This check reads the package that PACKAGE writes, so it must come after PACKAGE in the same
     * target.
     */
    static final String CHECK = "<antz:idwchkpk faillevel=\"none\" resolveexecutable=\"true\" searchpath=\"true\">"
            + path() + "<arg file=\"pkg/SC00-0001.pkg\"/><arg file=\"doc/pkg.lst\"/></antz:idwchkpk>";

    /**
     * /OUTDIR: and the out folder are separate args; the processor log shows them joined.
     */
    static final String XHTML = "<antz:map2xhtml faillevel=\"none\">" + path()
            + "<arg file=\"doc/guide.ditamap\"/><arg value=\"/OUTDIR:\"/><arg file=\"out\"/></antz:map2xhtml>";

    @Test
    void idpkgmgrPacksIntoOutputAndFailsOnErrors() throws Exception {
        final AntHarness ant = doc(tmp).run("<target name=\"t\">" + PACKAGE + "</target>", "t");
        final String pkg = ant.read("pkg/SC00-0001.pkg");
        assertTrue(pkg.contains("intro.dita") && pkg.contains("pic.gif") && pkg.contains("Run it."), pkg);
        // The output attribute keeps the package out of the source folder.
        assertFalse(ant.file("doc/SC00-0001.pkg").exists());
        // The summary is named .antz., then the processor, then the source file name, then
        // .summary, and sits in the source's folder.
        final IDWBPackageSummaryData data = (IDWBPackageSummaryData) summary(ant, "doc/.antz.IDPKGMGR.guide.ditamap.summary");
        assertEquals(0, data.errors);
        assertEquals(4, data.infos);
        // The log is named from the form number plus pkg and sits beside the source.
        assertEquals(ant.file("doc/SC00-0001pkg.log"), data.log);

        // An empty topic and a reference to a missing file give one error and one warning; the
        // error alone is enough to trip faillevel error.
        ant.write("doc/use.dita", "");
        ant.write("doc/guide.ditamap", "<map><topicref href=\"use.dita\"/><topicref href=\"gone.dita\"/></map>\n");
        final BuildException failed = assertThrows(BuildException.class,
                () -> ant.run("<target name=\"t\">" + PACKAGE + "</target>", "t"));
        assertTrue(failed.getMessage().contains("IDPKGMGR failed for guide.ditamap"), failed.getMessage());
        // The summary is still written when the task fails.
        final IDWBPackageSummaryData broken = (IDWBPackageSummaryData) summary(ant, "doc/.antz.IDPKGMGR.guide.ditamap.summary");
        assertEquals(1, broken.errors);
        assertEquals(1, broken.warnings);
    }

    @Test
    void idwchkpkReadsTheCheckLog() throws Exception {
        // PACKAGE runs first so that pkg/SC00-0001.pkg exists for the check.
        final AntHarness ant = doc(tmp).run("<target name=\"t\">" + PACKAGE + CHECK + "</target>", "t");
        assertTrue(ant.read("doc/pkgCHK.log").contains("index.dita is missing"));
        final IDWBCheckPackageSummaryData data = (IDWBCheckPackageSummaryData) summary(ant, "doc/.antz.IDWCHKPK.pkg.lst.summary");
        // The one missing file is index.dita, the listed file that was never written.
        assertEquals(1, data.missing);
        assertEquals(1, data.errors);
        assertEquals(1, data.notrequired);
        assertEquals(0, data.severe);
    }

    @Test
    void transformRunsOnceUntilItsInputsChange() throws Exception {
        // Raises faillevel to warning and asks for a draft build.
        final String target = "<target name=\"t\">" + XHTML.replace("faillevel=\"none\"", "faillevel=\"warning\" draft=\"true\"") + "</target>";
        final AntHarness ant = doc(tmp).run(target, "t");
        // The processor script copies the map into the output, so equal content shows which input
        // it read.
        assertEquals(ant.read("doc/guide.ditamap"), ant.read("out/guide.html"));
        assertTrue(ant.file("out/pic.gif").isFile());
        // Inputs appear in reference order, with the fragment of use.dita#use dropped and the map
        // itself not listed.
        assertEquals("intro.dita\nuse.dita\npic.gif\n", ant.read("doc/.antz.MAP2XHTML.guide.ditamap.bom"));
        final IDWBSummaryData data = (IDWBSummaryData) summary(ant, "doc/.antz.MAP2XHTML.guide.ditamap.summary");
        assertEquals(0, data.errors);
        assertTrue(data.draft);
        // The output file is named from the map plus xhm and sits in the source folder.
        assertEquals(ant.file("doc/guidexhm.out"), data.out);

        // Nothing has changed since the .bom was written, so the task skips the processor.
        ant.run(target, "t");
        assertTrue(ant.log.toString().contains("Skipped, guide.ditamap is up to date."), ant.log.toString());
        // Five seconds ahead makes use.dita newer than the .bom even where file times are coarse.
        assertTrue(ant.file("doc/use.dita").setLastModified(System.currentTimeMillis() + 5000));
        // Cleared so that the next check sees only this run's log.
        ant.log.setLength(0);
        ant.run(target, "t");
        assertTrue(ant.log.toString().contains("use.dita has changed"), ant.log.toString());
        ant.log.setLength(0);
        // force schedules the run even though the inputs are unchanged since the previous run.
        ant.run(target.replace("draft=", "force=\"true\" draft="), "t");
        assertTrue(ant.log.toString().contains("Scheduling because force attribute is set."), ant.log.toString());
    }

    /** Where a transform changes the path: no draft switch, /R dropping the default /L, a PDF processor. */
    @Test
    void transformsDifferInDraftRemoteAndPdf() throws Exception {
        // Each row gives the processor, its log suffix, the switches the task appends after the
        // user's args, and the output file. iiddxhtm adds no /DRAFT despite draft=true, and the
        // user's /R for map2idd replaces the default /L.
        final String[][] expected = {
            { "iiddxhtm", "xhm", "/L /H /CHKID /COPYART", "out/guide.html" },
            { "map2idd", "idd", "/R /H /DRAFT", "out/guide.idd" },
            { "map2pdf", "pdf", "/H /DRAFT", "out/guide.pdf" },
        };
        final AntHarness ant = doc(tmp);
        final String out = ant.file("out").getAbsolutePath();
        for (final String[] e : expected) {
            // Only map2idd gets the /R arg.
            final String remote = e[0].equals("map2idd") ? "<arg value=\"/R\"/>" : "";
            ant.run("<target name=\"t\"><antz:" + e[0] + " draft=\"true\">" + path()
                    + "<arg file=\"doc/guide.ditamap\"/><arg value=\"/OUTDIR:\"/><arg file=\"out\"/>" + remote
                    + "</antz:" + e[0] + "></target>", "t");
            // Each processor writes doc/guide plus its suffix plus .log, for example
            // doc/guidexhm.log.
            final String log = ant.read("doc/guide" + e[1] + ".log");
            assertTrue(log.contains("Processor : " + e[0] + "\n"), log);
            // The source's absolute path comes first, then /OUTDIR: joined to the out folder with
            // no space, then the switches. For map2pdf: .../doc/guide.ditamap /OUTDIR:.../out /H
            // /DRAFT.
            assertTrue(log.contains("Parameters : " + ant.file("doc/guide.ditamap") + " /OUTDIR:" + out + " " + e[2] + "\n"), log);
            assertTrue(ant.file(e[3]).isFile(), e[3]);
        }
    }

    @Test
    void summariesReportTheSummaryFiles() throws Exception {
        final AntHarness ant = doc(tmp);
        // The reference to gone.dita gives each processor one error.
        ant.write("doc/guide.ditamap", "<map><topicref href=\"intro.dita\"/><topicref href=\"gone.dita\"/></map>\n");
        // faillevel none stops the package error from ending the build before the summaries run.
        // logasinfo copies the transform log into the report folder, and style becomes the
        // stylesheet href.
        ant.run("<target name=\"t\">" + PACKAGE.replace("\"error\"", "\"none\"") + CHECK + XHTML
                + "<antz:idwbsummary source=\"doc\" output=\"report\" style=\"summary.xsl\" logasinfo=\"true\"/>"
                + "<antz:idwbpackagesummary source=\"doc\" output=\"report\"/>"
                + "<antz:idwbcheckpackagesummary source=\"doc\" output=\"report\"/></target>", "t");
        final String transforms = ant.read("report/idwbsummary.xml");
        assertTrue(transforms.contains("<?xml-stylesheet type=\"text/xsl\" href=\"summary.xsl\"?>"), transforms);
        assertTrue(transforms.contains("transforms=\"1\"") && transforms.contains("processor=\"MAP2XHTML\""), transforms);
        assertTrue(transforms.contains("errors=\"1\"") && transforms.contains("log=\"guidexhm.log\""), transforms);
        assertTrue(ant.read("report/guidexhm.log").contains("gone.dita, referenced by guide.ditamap, was not found."));
        final String packages = ant.read("report/idwbpkgsummary.xml");
        assertTrue(packages.contains("packagefile=\"SC00-0001.pkg\"") && packages.contains("errors=\"1\""), packages);
        final String checks = ant.read("report/idwbchkpkgsummary.xml");
        assertTrue(checks.contains("processor=\"IDWCHKPK\"") && checks.contains("missing=\"2\""), checks);
        // The string test can match any element, while this reads the document element's own
        // missing attribute, which is 1.
        assertEquals("1", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ant.file("report/idwbchkpkgsummary.xml"))
                .getDocumentElement().getAttribute("missing"));
        // The transform summary also logs its totals as one line.
        assertTrue(ant.log.toString().contains("1 transforms, 0 catastrophic, 0 fatals, 1 errors, 0 warnings."), ant.log.toString());
        // the summary tasks leave no summary file open (Linux lists a process's open files in /proc/self/fd)
        final File[] open = new File("/proc/self/fd").listFiles();
        // listFiles gives null where /proc is absent, which skips the loop. Canonical paths
        // resolve each descriptor link to the file it holds open.
        for (int i = 0; open != null && i < open.length; i++) {
            assertFalse(open[i].getCanonicalPath().endsWith(".summary"), open[i].getCanonicalPath());
        }
    }

    /** The generated build file, run by Ant in a process of its own with the stand-ins on the PATH. */
    @Test
    void logConvertWritesABuildThatRerunsTheTransforms() throws Exception {
        final AntHarness ant = doc(tmp);
        // Runs map2xhtml and map2pdf first, so doc holds both logs for idwblogconvert.
        ant.run("<target name=\"t\">" + XHTML + XHTML.replace("map2xhtml", "map2pdf")
                + "<antz:idwblogconvert todir=\"gen\" buildxmlname=\"redo.xml\"><fileset dir=\".\" includes=\"doc/*.log\"/>"
                + "</antz:idwblogconvert></target>", "t");
        // The build lands under todir at the fileset's relative folder, doc, named by
        // buildxmlname.
        final String build = ant.read("gen/doc/redo.xml");
        assertTrue(build.contains("<antz:map2xhtml ") && build.contains("<antz:map2pdf "), build);
        // The outputs are deleted so that only the rerun can bring them back.
        assertTrue(ant.file("out/guide.pdf").delete() && ant.file("out/guide.html").delete());

        final List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.apache.tools.ant.Main");
        command.add("-f");
        command.add(ant.file("gen/doc/redo.xml").getPath());
        // These properties are passed to the generated build; without forcing, the unchanged
        // inputs would let both transforms skip.
        command.add("-Dforce=true");
        command.add("-Dpdf=true");
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ant.file("redo.out"));
        // The child JVM finds the processor scripts through the PATH it inherits, with STUBS
        // first.
        builder.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
        final Process ant2 = builder.start();
        assertTrue(ant2.waitFor(60, TimeUnit.SECONDS));
        // Exit 0 means the generated build ran without failing.
        assertEquals(0, ant2.exitValue(), ant.read("redo.out"));
        assertTrue(ant.file("out/guide.pdf").isFile() && ant.file("out/guide.html").isFile(), ant.read("redo.out"));
    }

    /** A summary whose report cannot be written fails instead of passing without it. */
    @Test
    void summariesFailWhenTheirReportCannotBeWritten() throws Exception {
        final AntHarness ant = new AntHarness(tmp);
        final String[][] reports = {
            { "idwbsummary", "idwbsummary.xml" },
            { "idwbpackagesummary", "idwbpkgsummary.xml" },
            { "idwbcheckpackagesummary", "idwbchkpkgsummary.xml" },
        };
        for (final String[] r : reports) {
            // A folder with the report's own name takes its path, so the task cannot write the
            // file there. mkdirs succeeds because each report name is new.
            assertTrue(ant.file("report/" + r[1]).mkdirs());
            // source points at a folder with no summary files, so only the write can fail.
            final BuildException e = assertThrows(BuildException.class, () -> ant.run("<target name=\"t\"><antz:" + r[0]
                    + " source=\"report\" output=\"report\"/></target>", "t"));
            assertTrue(e.getMessage().contains("Unable to write " + ant.file("report/" + r[1])), e.getMessage());
        }
    }

    /** A log written on Windows: the output folder keeps its drive. */
    @Test
    void logConvertKeepsAnOutdirWithADrive() throws Exception {
        final AntHarness ant = new AntHarness(tmp);
        // The Java escapes become single backslashes, so the log line reads /OUTDIR:C:\out.
        ant.write("doc/guidexhm.log", "Processor : MAP2XHTML\nParameters : C:\\doc\\guide.ditamap /OUTDIR:C:\\out /L /H\n");
        ant.run("<target name=\"t\"><antz:idwblogconvert><fileset dir=\"doc\" includes=\"*.log\"/></antz:idwblogconvert></target>", "t");
        final String build = ant.read("doc/build.xml");
        // The rebuilt arg keeps the whole Windows path, drive included.
        assertTrue(build.contains("<arg file=\"C:\\out\"/>"), build);
    }

    /** The timer spacing the PDF processors' starts does not keep the JVM running after the build. */
    @Test
    void pdfSpacerLetsTheJvmExit() throws Exception {
        // map2pdf is the processor whose starts the Spacer timer spaces out.
        doc(tmp).run("<target name=\"t\">" + XHTML.replace("map2xhtml", "map2pdf") + "</target>", "t");
        // getAllStackTraces lists only live threads, so the next check proves the timer still
        // exists after the build.
        final Set<Thread> threads = Thread.getAllStackTraces().keySet();
        assertTrue(threads.stream().anyMatch(t -> t.getName().equals("Spacer")));
        // A daemon thread does not stop the JVM from exiting.
        assertTrue(threads.stream().noneMatch(t -> t.getName().equals("Spacer") && !t.isDaemon()));
    }
}
