/*
 * Exercises the antz Ant tasks end to end. Each test writes input files under a JUnit temporary
 * directory and runs a small build snippet through AntHarness. It then checks the log, the files
 * written, a project property or the BuildException thrown. Where a task runs twice, a new
 * AntHarness is built on the same directory, so the second run sees what the first wrote or fixed;
 * this is how skipping, delta rechecks and link fixes are tested. The symbolic-link tests need a
 * file system that supports Files.createSymbolicLink.
 */
package com.ibm.tools.antz.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules and error paths the file-checking and conversion tasks rest on, related cases together.
 */
class UtRulesTest {

    /**
     * JUnit creates this directory fresh for each test method, and every harness inside one test
     * shares it.
     */
    @TempDir
    File dir;

    /**
     * Builds a check target that runs linkcheck over the html files directly in docs. The pattern
     * *.html does not descend into subfolders, so docs/other/c.html stays outside the fileset. The
     * booleans are written into the attributes as the text true or false.
     */
    private static String linkcheck(final boolean fix, final boolean failonerror) {
        return "<target name=\"check\"><antz:linkcheck fix=\"" + fix + "\" failonerror=\"" + failonerror + "\">"
                + "<fileset dir=\"docs\" includes=\"*.html\"/></antz:linkcheck></target>";
    }

    /**
     * Plants four broken links across a.html and h.html, checks the totals, then reruns with fix
     * on to see one link repaired and only the failing files read again.
     */
    @Test
    void linkcheckCountsBrokenLinksFailsOnErrorAndRechecksOnlyFilesInError() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // a.html holds three broken links: nothere.html does not exist, b.html has no anchor nope,
        // and other/c.html exists but was never indexed.
        ant.write("docs/a.html", "<a href=\"nothere.html\">x</a>\n<a href=\"b.html#nope\">y</a>\n<a href=\"other/c.html\">z</a>\n");
        // b.html defines anchor sec and links to it from within the page, so it has no errors of
        // its own.
        ant.write("docs/b.html", "<a name=\"sec\">S</a> <a href=\"#sec\">up</a>\n");
        // HDRSEC is not the anchor name sec as written; this is the link the fix run rewrites.
        ant.write("docs/h.html", "<a href=\"b.html#HDRSEC\">h</a>\n");
        ant.write("docs/other/c.html", "<p>not in the fileset, so not indexed</p>\n");

        // With failonerror true the task throws, and the message checked is the generic wrapper
        // text, so the per-link details are looked for in the log instead.
        final BuildException failed = assertThrows(BuildException.class,
                () -> ant.run(linkcheck(false, true), "check"));
        assertEquals("org.apache.tools.ant.BuildException caught during processing", failed.getMessage());
        final String log = ant.log.toString();
        assertTrue(log.contains("FILE does not exist line 1"), log);
        assertTrue(log.contains("ID >nope< does not exist"), log);
        assertTrue(log.contains("Target not indexed"), log);
        // Worked count: a.html has 3 bad links and h.html 1, giving 4 in 2 files. nothere.html is
        // the 1 invalid name, nope and HDRSEC are the 2 invalid ids, and the unindexed target
        // makes the fourth link without joining either sub-count.
        assertTrue(log.contains("2 files contain 4 invalid links (1 invalid names, 2 invalid ids)."), log);

        // with fix, "HDRSEC" is found as "sec"; b.html was clean and is not read again
        final AntHarness fix = new AntHarness(dir).run(linkcheck(true, false), "check");
        assertTrue(fix.read("docs/h.html").contains("<a href=\"b.html#sec\">h</a>"), fix.read("docs/h.html"));
        // Once h.html is repaired, only a.html's three links remain, so the totals drop from 2
        // files and 4 links to 1 file and 3 links.
        assertTrue(fix.log.toString().contains("1 files contain 3 invalid links"), fix.log.toString());
        // The delta figures are the two files that failed before (a.html and h.html, 4 links), out
        // of the 3 files in the fileset.
        assertTrue(fix.log.toString().contains("A delta check of 2 files containing 4 links was performed out of a total of 3 files."),
                fix.log.toString());
    }

    /**
     * Checks that the TOC is written once, skipped while newer than its page, rewritten when
     * forced, and refused when the mapper places it below the page.
     */
    @Test
    void jdoc2xmltocSkipsUpToDateTocsUnlessForcedAndRefusesTocsBelowTheirPage() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // The page is back-dated by one hour (3600000 ms), so the xml written by the first run is
        // newer than its source on the second run.
        ant.write("api/all.html", "<A HREF=\"p/Foo.html\" target=\"classFrame\">Foo</A>\n").setLastModified(System.currentTimeMillis() - 3600000);
        // The force and fail properties are declared after the targets. Later runs flip them by
        // replacing the property text and leave the targets untouched.
        final String build = "<target name=\"toc\"><antz:jdoc2xmltoc force=\"${force}\"><fileset dir=\"api\" includes=\"*.html\"/></antz:jdoc2xmltoc></target>"
                + "<target name=\"below\"><antz:jdoc2xmltoc failonerror=\"${fail}\"><fileset dir=\"api\" includes=\"*.html\"/>"
                + "<mapper type=\"glob\" from=\"*.html\" to=\"sub/*.xml\"/></antz:jdoc2xmltoc></target>"
                + "<property name=\"force\" value=\"false\"/><property name=\"fail\" value=\"false\"/>";

        assertTrue(ant.run(build, "toc").log.toString().contains("Generated eclipse TOC"));
        // A second plain run finds the TOC up to date and generates nothing.
        assertFalse(new AntHarness(dir).run(build, "toc").log.toString().contains("Generated eclipse TOC"));
        final String forced = new AntHarness(dir).run(build.replace("\"force\" value=\"false\"", "\"force\" value=\"true\""), "toc").log.toString();
        assertTrue(forced.contains("is up to date but build has been forced") && forced.contains("Generated eclipse TOC"), forced);

        // The below target maps api/all.html to api/sub/all.xml, a folder under the page. With
        // fail false this is only logged, and no file is written.
        assertTrue(new AntHarness(dir).run(build, "below").log.toString().contains("must be in the same, or a parent directory"));
        assertFalse(ant.file("api/sub/all.xml").exists());
        // The same mapping with fail true turns the refusal into a BuildException.
        assertThrows(BuildException.class,
                () -> new AntHarness(dir).run(build.replace("\"fail\" value=\"false\"", "\"fail\" value=\"true\""), "below"));
    }

    /**
     * Each row pairs a task element with the exact BuildException message it must raise.
     */
    @Test
    void tasksRefuseMissingRequiredInputs() throws Exception {
        // Each row leaves out or misdirects one required input. Messages are compared verbatim, so
        // rewording one in a task breaks this test.
        final String[][] cases = {
            {"<antz:toc2html/>", "No TOC file has been specified"},
            {"<antz:updatesite features=\".\"/>", "Dest attribute for creating update site must be set."},
            {"<antz:updatesite dest=\"site\" features=\"nowhere\"/>", "Features directory not specified or does not exist/not a directory."},
            {"<antz:jarplugin destdir=\"dist\"/>", "destdir and srcdir must be specified"},
            {"<antz:helpcheck eclipsedir=\".\"/>", "resultsdir attribute must be specified."},
            {"<antz:helpcheck reportdir=\"r\" eclipsedir=\"nowhere\"/>", "eclipsedir must exist and be a directory."},
            {"<antz:iehslinkcheck eclipsedir=\".\"/>", "dest attribute must be specified."},
            {"<antz:iehslinkcheck dest=\"r\"/>", "eclipsedir attribute must be specified."},
            {"<antz:indexhelpdestination eclipsedir=\".\"/>", "No plugins found, check the IEHS installation"},
        };
        // c[0] is passed as the assertion message so that a failing row names its own element.
        for (final String[] c : cases) {
            final BuildException e = assertThrows(BuildException.class,
                    () -> new AntHarness(dir).run("<target name=\"t\">" + c[0] + "</target>", "t"), c[0]);
            assertEquals(c[1], e.getMessage(), c[0]);
        }
        // Only a substring is checked here, so text around srcdir does not exist. is allowed.
        final BuildException e = assertThrows(BuildException.class,
                () -> new AntHarness(dir).run("<target name=\"t\"><antz:jarplugin srcdir=\"nowhere\" destdir=\"d\"/></target>", "t"));
        assertTrue(e.getMessage().contains("srcdir does not exist."), e.getMessage());
    }

    /**
     * The features folder holds one valid feature jar, a jar without feature.xml and a file that
     * is not a jar. Each bad entry must be logged and skipped, not fatal.
     */
    @Test
    void updatesiteSkipsBadFeaturesAndReportsMissingPlugins() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // Feature feat needs plug at version 3 and gone at 1.0.0. Only plug is supplied, under the
        // file name plug_3.0.0.jar.
        ant.jar("features/feat_3.jar", "feature.xml", "<feature id=\"feat\" version=\"3\"><plugin id=\"plug\" version=\"3\"/>"
                + "<plugin id=\"gone\" version=\"1.0.0\"/></feature>");
        ant.jar("features/empty_1.jar", "readme.txt", "no feature.xml");
        ant.write("features/notes.txt", "not a jar");
        ant.jar("plugins/plug_3.0.0.jar", "plugin.xml", "<plugin/>");
        final String log = ant.run("<target name=\"site\"><antz:updatesite dest=\"site\" features=\"features\"/></target>", "site").log.toString();

        assertTrue(log.contains("empty_1.jar is invalid, it does not contain feature.xml"), log);
        assertTrue(log.contains("notes.txt is not a feature archive, ignored"), log);
        // The missing plugin is reported by its id_version.jar file name, and the run goes on to
        // build the site.
        assertTrue(log.contains("Plugin gone_1.0.0.jar does not exist for feature feat"), log);
        assertTrue(ant.file("site/plugins/plug_3.0.0.jar").isFile(), "version 3 is padded to 3.0.0");
        final String site = ant.read("site/site.xml");
        // site.xml lists the valid feature archive and leaves out the one that lacked feature.xml.
        assertTrue(site.contains("features/feat_3.jar") && !site.contains("empty_1"), site);
    }

    /**
     * Builds com.p into dist. Stale outputs of the same id are deleted, build properties are
     * recorded, and a doc zip is made per language folder; a plugin without an id fails.
     */
    @Test
    void jarpluginDeletesOldVersionsWritesPropertiesZipsLanguagesAndNeedsAnId() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // The declared version 2.0 produces outputs named com.p_2.0.0, which the assertions below
        // look for.
        ant.write("src/plug/plugin.xml", "<plugin id=\"com.p\" version=\"2.0\"/>");
        ant.write("src/plug/html/a.html", "<html/>");
        ant.write("src/plug/nl/de/plugin.properties", "name=P\n");
        ant.write("src/plug/nl/de/html/a.html", "<html lang='de'/>");
        ant.write("src/plug/nl/de/ch/html/a.html", "<html lang='de-CH'/>");
        // Old com.p 1.0.0 outputs exist both as a jar and as a folder. com.pq shares the prefix
        // com.p and must survive, so deletion has to match the whole id.
        ant.write("dist/com.p_1.0.0.jar", "old");
        ant.write("dist/com.p_1.0.0/doc.zip", "old");
        ant.write("dist/com.pq_1.0.0.jar", "another plugin");
        // The nested property is written into src/plug/build.properties, which must then also
        // appear inside the built jar.
        ant.run("<target name=\"jar\"><antz:jarplugin srcdir=\"src\" destdir=\"dist\" createdoczips=\"true\">"
                + "<property name=\"build.kind\" value=\"nightly\"/></antz:jarplugin></target>", "jar");

        assertFalse(ant.file("dist/com.p_1.0.0.jar").exists());
        assertFalse(ant.file("dist/com.p_1.0.0").exists());
        assertTrue(ant.file("dist/com.pq_1.0.0.jar").exists());
        assertTrue(ant.read("src/plug/build.properties").contains("build.kind=nightly"));
        try (JarFile jar = new JarFile(ant.file("dist/com.p_2.0.0.jar"))) {
            assertTrue(jar.getEntry("build.properties") != null);
        }
        // The language's plugin.properties is copied as a plain file beside its doc.zip.
        assertTrue(ant.file("dist/com.p_2.0.0/nl/de/plugin.properties").isFile());
        // Each language folder gets its own doc.zip. The de zip must not contain the nested ch
        // folder, which gets a zip of its own.
        try (ZipFile de = new ZipFile(ant.file("dist/com.p_2.0.0/nl/de/doc.zip"));
             ZipFile ch = new ZipFile(ant.file("dist/com.p_2.0.0/nl/de/ch/doc.zip"))) {
            assertTrue(de.getEntry("html/a.html") != null && de.getEntry("ch/html/a.html") == null);
            assertTrue(ch.getEntry("html/a.html") != null);
        }

        // This plugin.xml has a version but no id attribute.
        ant.write("bad/x/plugin.xml", "<plugin version=\"1.0\"/>");
        final BuildException e = assertThrows(BuildException.class,
                () -> new AntHarness(dir).run("<target name=\"jar\"><antz:jarplugin srcdir=\"bad\" destdir=\"dist\"/></target>", "jar"));
        assertEquals("Plugin id not specified", e.getMessage());
    }

    /**
     * Each case uses its own subfolder of the temporary directory, so plugins and ini files from
     * one case are not visible in another.
     */
    @Test
    void indexhelpdestinationFallsBackFromStartScriptToProductToBasePreferences() throws Exception {
        final String build = "<target name=\"index\"><antz:indexhelpdestination eclipsedir=\"eclipse\" property=\"dest\"/></target>";
        final AntHarness product = new AntHarness(new File(dir, "product"));
        // config.ini names the product com.prod.product. The com.prod plugin customization sets
        // productIndex to com.x.index, and this must win over the base preferences value com.prod.
        product.write("eclipse/configuration/config.ini", "eclipse.product=com.prod.product\n");
        product.write("eclipse/plugins/com.prod/plugin_customization.ini", "org.eclipse.help.base/productIndex=com.x.index\n");
        product.write("eclipse/plugins/com.x.index/plugin.xml", "<plugin id=\"com.x.index\"/>");
        product.write("eclipse/plugins/org.eclipse.help.base/preferences.ini", "productIndex=com.prod\n");
        // The property receives the absolute path of the index plugin's folder.
        assertEquals(product.file("eclipse/plugins/com.x.index").getAbsolutePath(),
                product.run(build, "index").project.getProperty("dest"));

        // With no config.ini, the base preferences.ini value com.x.index is used.
        final AntHarness base = new AntHarness(new File(dir, "base"));
        base.write("eclipse/plugins/com.x.index/plugin.xml", "<plugin id=\"com.x.index\"/>");
        base.write("eclipse/plugins/org.eclipse.help.base/preferences.ini", "productIndex=com.x.index\n");
        assertEquals(base.file("eclipse/plugins/com.x.index").getAbsolutePath(), base.run(build, "index").project.getProperty("dest"));

        // productIndex names an absent plugin, so dest stays unset and the problem is only logged.
        final AntHarness unknown = new AntHarness(new File(dir, "unknown"));
        unknown.write("eclipse/plugins/org.eclipse.help.base/preferences.ini", "productIndex=com.gone\n");
        unknown.run(build, "index");
        assertNull(unknown.project.getProperty("dest"));
        assertTrue(unknown.log.toString().contains("Referenced productIndex plugin does not exist: com.gone"), unknown.log.toString());
    }

    /**
     * Checks ignore and illegal patterns, the terse report, the error and warning counts in the
     * failure message, and that the task's worker threads end.
     */
    @Test
    void helpcheckIgnoresAndFlagsLinksByPatternAndFailsOnError() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // plugin.xml registers toc.xml as a help TOC, and that TOC lists a.html, so a.html is the
        // page whose links are checked.
        ant.write("eclipse/plugins/doc/plugin.xml", "<plugin id=\"doc\"><extension point=\"org.eclipse.help.toc\">"
                + "<toc file=\"toc.xml\"/></extension></plugin>");
        ant.write("eclipse/plugins/doc/toc.xml", "<toc label=\"Doc\">\n<topic href=\"a.html\"/>\n</toc>\n");
        // a.html links to draft/x.html, which is missing but ignored; legacy/y.html, which exists
        // but is illegal; and gone.html, which is missing.
        ant.write("eclipse/plugins/doc/a.html", "<a href=\"draft/x.html\">x</a>\n<a href=\"legacy/y.html\">y</a>\n<a href=\"gone.html\">g</a>\n");
        ant.write("eclipse/plugins/doc/legacy/y.html", "<html/>\n");
        // The ignore pattern with partial true matches draft/ within the link. The illegal pattern
        // starts with the plugin id doc, while the report shows the link relative to its page.
        final String build = "<target name=\"check\"><antz:helpcheck eclipsedir=\"eclipse\" reportdir=\"report\" terse=\"${terse}\""
                + " failonerror=\"${fail}\"><ignore link=\"draft/\" partial=\"true\"/><illegal link=\"doc/legacy/.*\"/>"
                + "</antz:helpcheck></target><property name=\"terse\" value=\"false\"/><property name=\"fail\" value=\"false\"/>";

        final String xml = ant.run(build, "check").read("report/helpcheck.xml");
        assertTrue(xml.contains("message=\"Illegal link : legacy/y.html\" severity=\"1\""), xml);
        assertTrue(xml.contains("broken link, resource missing : gone.html"), xml);
        assertFalse(xml.contains("draft"), xml);

        // With terse true, problem elements are left out of the written report.
        assertFalse(new AntHarness(dir).run(build.replace("\"terse\" value=\"false\"", "\"terse\" value=\"true\""), "check")
                .read("report/helpcheck.xml").contains("<problem"));

        final BuildException e = assertThrows(BuildException.class,
                () -> new AntHarness(dir).run(build.replace("\"fail\" value=\"false\"", "\"fail\" value=\"true\""), "check"));
        // 1 error is the missing gone.html and 1 warning is the illegal legacy link; the ignored
        // draft link counts as neither.
        assertEquals("Validation failed with 1 errors and 1 warning", e.getMessage());

        // Terse leaves the problems out of the report, not out of the verdict; the checking threads end with the task.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        final BuildException terse = assertThrows(BuildException.class, () -> new AntHarness(dir).run(build
                .replace("\"terse\" value=\"false\"", "\"terse\" value=\"true\"").replace("\"fail\" value=\"false\"", "\"fail\" value=\"true\""), "check"));
        assertEquals("Validation failed with 1 errors and 1 warning", terse.getMessage());
        // pool- is the default thread name prefix used by Executors. Each such new thread is
        // joined for up to 10 seconds and must then be dead.
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(10000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    /**
     * Both pages link to missing files. An ignored page, or one the include pattern does not
     * match, must not have its own links followed.
     */
    @Test
    void iehslinkcheckDoesNotFollowLinksOfIgnoredOrNotIncludedPages() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        ant.write("eclipse/plugins/doc/plugin.xml", "<plugin id=\"doc\"><extension point=\"org.eclipse.help.toc\">"
                + "<toc file=\"toc.xml\"/></extension></plugin>");
        ant.write("eclipse/plugins/doc/toc.xml", "<toc label=\"Doc\"><topic href=\"a.html\"/><topic href=\"b.html\"/></toc>");
        ant.write("eclipse/plugins/doc/a.html", "<html><body><a href=\"gone-a.html\">x</a></body></html>");
        ant.write("eclipse/plugins/doc/b.html", "<html><body><a href=\"gone-b.html\">x</a></body></html>");
        // %s receives either an ignore or an include child element.
        final String run = "<target name=\"check\"><antz:iehslinkcheck eclipsedir=\"eclipse\" dest=\"report\">%s</antz:iehslinkcheck></target>";

        // Ignoring a.html in plugin doc drops its outgoing link, while b.html's missing target is
        // still reported.
        final String ignored = ant.run(String.format(run, "<ignore plugin=\"doc\" link=\"a\\.html\"/>"), "check").read("report/broken.html");
        assertTrue(ignored.contains("gone-b.html") && !ignored.contains("gone-a.html"), ignored);

        // The include regex admits only toc.xml, plugin.xml and b.html, so a.html is never read.
        final String included = new AntHarness(dir).run(String.format(run, "<include link=\".*/(toc\\.xml|plugin\\.xml|b\\.html)\"/>"), "check")
                .read("report/broken.html");
        assertTrue(included.contains("gone-b.html") && !included.contains("gone-a.html"), included);
    }

    /**
     * Loads Util through a class loader that sees only the compiled classes and the Ant jar, then
     * expects getExecutorService to refuse to run.
     */
    @Test
    void parallelTasksNeedTheAntzBuildRuntime() throws Exception {
        final URL classes = Util.class.getProtectionDomain().getCodeSource().getLocation();
        final URL ant = BuildException.class.getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, nothing from the test class path is visible beyond
        // the two locations given.
        try (URLClassLoader withoutAntz = new URLClassLoader(new URL[] {classes, ant}, ClassLoader.getPlatformClassLoader())) {
            final InvocationTargetException e = assertThrows(InvocationTargetException.class,
                    () -> withoutAntz.loadClass(Util.class.getName()).getMethod("getExecutorService").invoke(null));
            assertEquals("Using a version of Antz I don't recognize.", e.getCause().getMessage());
        }
    }

    /**
     * A TOC link into a plugin that is not installed must be reported as broken, not end in an
     * error.
     */
    @Test
    void iehslinkcheckReportsATocLinkIntoAnUnknownPluginAsBroken() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        ant.write("eclipse/plugins/doc/plugin.xml", "<plugin id=\"doc\"><extension point=\"org.eclipse.help.toc\">"
                + "<toc file=\"toc.xml\"/></extension></plugin>");
        // ../other/toc.xml points into plugin other, which does not exist under eclipse/plugins.
        ant.write("eclipse/plugins/doc/toc.xml", "<toc label=\"Doc\"><link toc=\"../other/toc.xml\"/></toc>");
        ant.run("<target name=\"check\"><antz:iehslinkcheck eclipsedir=\"eclipse\" dest=\"report\"/></target>", "check");

        assertFalse(ant.log.toString().contains("Error checking"), ant.log.toString());
        // The broken entry is shown as an iehs topic URL built from the plugin and file path.
        assertTrue(ant.read("report/broken.html").contains("iehs://local/topic/other/toc.xml"), ant.read("report/broken.html"));
    }

    /**
     * With fix on, a link into a missing folder is redirected to the file that defines the anchor.
     * A link whose anchor lived in a deleted file is left alone.
     */
    @Test
    void linkcheckFixesLinksIntoASiblingFolderButNotToDeletedFiles() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // No old folder exists, and only docs/docs/b.html defines moved, so the fixed link from
        // docs/doc climbs one level and becomes ../docs/b.html.
        ant.write("docs/doc/a.html", "<a href=\"old/b.html#moved\">b</a>\n");
        ant.write("docs/docs/b.html", "<h1 id=\"moved\">M</h1>\n");
        ant.write("docs/gone.html", "<h1 id=\"gone\">G</h1>\n");
        final String build = "<target name=\"check\"><antz:linkcheck fix=\"true\">"
                + "<fileset dir=\"docs\" includes=\"**/*.html\"/></antz:linkcheck></target>";
        ant.run(build, "check");
        assertTrue(ant.read("docs/doc/a.html").contains("<a href=\"../docs/b.html#moved\">b</a>"), ant.read("docs/doc/a.html"));

        // The only file defining anchor gone is deleted before the second run, so the link to it
        // in c.html must stay as written.
        assertTrue(ant.file("docs/gone.html").delete());
        ant.write("docs/c.html", "<a href=\"old/gone.html#gone\">g</a>\n");
        final AntHarness again = new AntHarness(dir).run(build, "check");
        assertTrue(again.read("docs/c.html").contains("<a href=\"old/gone.html#gone\">g</a>"), again.read("docs/c.html"));
        // That link counts as 1 invalid name and 0 invalid ids, because its file cannot be found
        // at all.
        assertTrue(again.log.toString().contains("1 files contain 1 invalid links (1 invalid names, 0 invalid ids)."), again.log.toString());
    }

    /**
     * Checks that link targets are found when the fileset's path runs through a symbolic link.
     */
    @Test
    void linkcheckFindsTheTargetsOfAFilesetReachedThroughASymbolicLink() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        ant.write("real/docs/a.html", "<a href=\"b.html#sec\">b</a>\n");
        ant.write("real/docs/b.html", "<a name=\"sec\">S</a>\n");
        // link points at real, so link/docs and real/docs hold the same two pages.
        Files.createSymbolicLink(ant.file("link").toPath(), ant.file("real").toPath());
        final String log = ant.run("<target name=\"check\"><antz:linkcheck failonerror=\"true\">"
                + "<fileset dir=\"link/docs\" includes=\"*.html\"/></antz:linkcheck></target>", "check").log.toString();
        // failonerror is true, so any unresolved link would have thrown instead of logging
        // success.
        assertTrue(log.contains("All files have valid links"), log);
    }

    /**
     * Checks a TOC written through a symbolic link, a mapper aimed at a sibling folder, and a TOC
     * path already taken by a directory.
     */
    @Test
    void jdoc2xmltocRefusesASiblingFolderFollowsASymbolicLinkAndFailsWhenTheTocCannotBeWritten() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // api, api2 and api3 each get the same javadoc frame page.
        for (final String api : new String[] {"api", "api2", "api3"}) {
            ant.write("real/" + api + "/all.html", "<A HREF=\"p/Foo.html\" target=\"classFrame\">Foo</A>\n");
        }
        Files.createSymbolicLink(ant.file("link").toPath(), ant.file("real").toPath());
        // The first task writes real/api/all.xml through the link. The second maps api2 pages to
        // api/all2.xml, a sibling folder, which must be refused.
        final String log = ant.run("<target name=\"toc\"><antz:jdoc2xmltoc><fileset dir=\"link/api\" includes=\"*.html\"/></antz:jdoc2xmltoc>"
                + "<antz:jdoc2xmltoc><fileset dir=\"real\" includes=\"api2/*.html\"/><mapper type=\"glob\" from=\"api2/*.html\" to=\"api/*2.xml\"/>"
                + "</antz:jdoc2xmltoc></target>", "toc").log.toString();
        assertTrue(ant.read("real/api/all.xml").contains("href=\"p/Foo.html\""), ant.read("real/api/all.xml"));
        // The message is joined to the page path with no space between them, so the expected text
        // is built the same way.
        assertTrue(log.contains("must be in the same, or a parent directory of the html toc" + ant.file("real/api2/all.html")), log);

        // A directory now occupies the TOC output path, so the file cannot be written. force makes
        // the task try anyway instead of skipping the page as up to date.
        assertTrue(ant.file("real/api3/all.xml").mkdir());
        assertThrows(BuildException.class, () -> new AntHarness(dir).run("<target name=\"toc\"><antz:jdoc2xmltoc force=\"true\">"
                + "<fileset dir=\"real/api3\" includes=\"*.html\"/></antz:jdoc2xmltoc></target>", "toc"));
    }
}
