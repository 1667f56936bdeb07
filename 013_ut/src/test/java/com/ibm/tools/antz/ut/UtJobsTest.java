/*
 * Runs each antz task once through Ant's antlib, with an AntHarness rooted in the JUnit temporary
 * directory. Each test writes small input files, runs one target of a generated build.xml, and
 * then checks what the run left behind: output files, lines logged at info level or above, or a
 * project property. The parse and entry helpers read XML roots and jar entries for those checks.
 * The linkcheck test runs a second harness on the same directory, so that the second run finds the
 * first run's files.
 */
package com.ibm.tools.antz.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One run of each file-checking and conversion task, in Ant through the antlib.
 */
class UtJobsTest {

    /**
     * JUnit gives each test a new empty directory, so no test sees another's files; every harness
     * path below is resolved against it.
     */
    @TempDir
    File dir;

    @Test
    void linkcheckFixesALinkAndSkipsUnchangedFilesNextTime() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // The first link resolves to the name anchor "sec" in b.html. The second points into old/,
        // where no file is ever written, but the anchor id "moved" exists in b.html. The assertion
        // at 640 expects the fix to rewrite that href to b.html#moved.
        ant.write("docs/a.html", "<html><body id=\"top\">\n<a href=\"b.html#sec\">ok</a>\n"
                + "<a href=\"old/b.html#moved\">moved</a>\n</body></html>\n");
        ant.write("docs/b.html", "<html><body><a name=\"sec\">S</a>\n<h1 id=\"moved\">M</h1></body></html>\n");
        final String build = "<target name=\"check\"><antz:linkcheck fix=\"true\" failonerror=\"true\">"
                + "<fileset dir=\"docs\" includes=\"*.html\"/></antz:linkcheck></target>";

        // In the first run both pages are checked: a.html holds 2 links and b.html none, which
        // gives the expected "2 files containing 2 links".
        ant.run(build, "check");
        assertTrue(ant.read("docs/a.html").contains("<a href=\"b.html#moved\">moved</a>"), ant.read("docs/a.html"));
        // The index in docs is checked here because the second run at 645 depends on it.
        assertTrue(ant.file("docs/.antz.LinkCheck.index").isFile());
        assertTrue(ant.log.toString().contains("All files have valid links"), ant.log.toString());
        assertTrue(ant.log.toString().contains("A full check of 2 files containing 2 links was performed."), ant.log.toString());

        // A new harness starts with an empty log buffer, so only the second run's messages are
        // searched. The expected delta of 0 files means neither page is checked again, including
        // the a.html that the first run rewrote.
        final AntHarness again = new AntHarness(dir).run(build, "check");
        assertTrue(again.log.toString().contains("A delta check of 0 files containing 0 links was performed out of a total of 2 files."),
                again.log.toString());
    }

    @Test
    void jdoc2xmltocWritesATocWithTheDefaultAndANestedMapper() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // The frame lists three entries. The label of Run is wrapped in an italic tag, and Old is
        // the one that the first task call ignores.
        ant.write("api/allclasses-frame.html", "<HTML><BODY>\n"
                + "<A HREF=\"p/Foo.html\" title=\"class in p\" target=\"classFrame\">Foo</A>\n<BR>\n"
                + "<A HREF=\"p/Run.html\" title=\"interface in p\" target=\"classFrame\"><I>Run</I></A>\n<BR>\n"
                + "<A HREF=\"p/Old.html\" title=\"class in p\" target=\"classFrame\">Old</A>\n<BR>\n</BODY></HTML>\n");
        // There are two calls in one target. The first uses the default output name next to the
        // page (api/allclasses-frame.xml, read at 662) and ignores Old. The second merges into
        // javadoc.xml with no ignore, so 670 expects all 3 topics.
        ant.run("<target name=\"toc\">"
                + "<antz:jdoc2xmltoc><fileset dir=\".\" includes=\"api/*.html\"/><ignore label=\"Old\"/></antz:jdoc2xmltoc>"
                + "<antz:jdoc2xmltoc><fileset dir=\"api\" includes=\"*.html\"/><mapper type=\"merge\" to=\"javadoc.xml\"/></antz:jdoc2xmltoc>"
                + "</target>", "toc");

        final Element toc = parse(ant.file("api/allclasses-frame.xml"));
        assertEquals("JavaDoc", toc.getAttribute("label"));
        assertEquals("allclasses-frame.html", toc.getAttribute("topic"));
        final NodeList topics = toc.getElementsByTagName("topic");
        // 3 entries minus the ignored Old gives 2 topics, and 668 expects the second label as
        // plain "Run", without the italic tag.
        assertEquals(2, topics.getLength());
        assertEquals("p/Foo.html", ((Element) topics.item(0)).getAttribute("href"));
        assertEquals("Run", ((Element) topics.item(1)).getAttribute("label"));

        assertEquals(3, parse(ant.file("api/javadoc.xml")).getElementsByTagName("topic").getLength());
    }

    @Test
    void toc2htmlWritesTheTocPageAndTheFrameset() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // Deep is nested under Start, and Heading has no href, so it is expected as plain list
        // text at 685.
        ant.write("doc/toc.xml", "<toc label=\"Guide\" topic=\"intro.html\"><topic label=\"Start\" href=\"start.html\">"
                + "<topic label=\"Deep\" href=\"deep/d.html\"/></topic><topic label=\"Heading\"/></toc>");
        // The prefix "doc" is put before each href, so start.html becomes doc/start.html and the
        // toc's own topic intro.html becomes doc/intro.html. The overview value appears in the
        // frameset exactly as given.
        ant.run("<target name=\"html\"><antz:toc2html toc=\"doc/toc.xml\" prefix=\"doc\" overview=\"file:doc/intro.html\"/></target>", "html");

        final String html = ant.read("doc/toc.html");
        assertTrue(html.contains("<a href=\"doc/intro.html\" target=\"main\">Guide</a>"), html);
        assertTrue(html.contains("<a href=\"doc/start.html\" target=\"main\">Start</a>"), html);
        assertTrue(html.contains("<a href=\"doc/deep/d.html\" target=\"main\">Deep</a>"), html);
        // The last <ul> must open after Start and before Deep, which proves that Deep sits in a
        // list nested inside Start's item.
        assertTrue(html.indexOf("Start") < html.lastIndexOf("<ul>") && html.lastIndexOf("<ul>") < html.indexOf("Deep"), html);
        assertTrue(html.contains("<li>Heading</li>"), html);
        final String index = ant.read("doc/index.html");
        assertTrue(index.contains("<title>Guide</title>") && index.contains("<FRAME src='file:doc/intro.html' name='main'"), index);
    }

    @Test
    void updatesiteCopiesFeaturesAndTheirPluginsAndWritesSiteXml() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        ant.jar("build/features/feat_1.0.0.jar", "feature.xml",
                "<feature id=\"feat\" version=\"1.0.0\"><plugin id=\"plug\" version=\"2.1\"/></feature>");
        ant.jar("build/plugins/plug_2.1.0.jar", "plugin.xml", "<plugin id=\"plug\" version=\"2.1.0\"/>");
        // The description text is padded with spaces, and 706 expects it trimmed to "Our site".
        ant.run("<target name=\"site\"><antz:updatesite dest=\"site\" features=\"build/features\">"
                + "<description url=\"http://localhost/site\">  Our site  </description></antz:updatesite></target>", "site");

        final Element site = parse(ant.file("site/site.xml"));
        final Element feature = (Element) site.getElementsByTagName("feature").item(0);
        assertEquals("feat", feature.getAttribute("id"));
        assertEquals("1.0.0", feature.getAttribute("version"));
        // The feature url is expected relative to the site directory, not to the build folder it
        // came from.
        assertEquals("features/feat_1.0.0.jar", feature.getAttribute("url"));
        final Element description = (Element) site.getElementsByTagName("description").item(0);
        assertEquals("http://localhost/site", description.getAttribute("url"));
        assertEquals("Our site", description.getTextContent());
        assertTrue(ant.file("site/features/feat_1.0.0.jar").isFile());
        assertTrue(ant.file("site/plugins/plug_2.1.0.jar").isFile());
    }

    @Test
    void jarpluginPackagesPluginsFragmentsAndManifestBundles() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // This plugin has no manifest, so the manifest read at 728 must come from the task. Its
        // version ends in ".qualifier", which the qualifier "v1" is expected to replace in the jar
        // name, the Bundle-Version and the packed plugin.xml.
        ant.write("src/plug/plugin.xml", "<plugin id=\"com.p\" version=\"1.0.0.qualifier\" name=\"P\" provider-name=\"V\">"
                + "<extension point=\"org.eclipse.help.toc\"><toc file=\"toc.xml\"/></extension></plugin>");
        ant.write("src/plug/toc.xml", "<toc label=\"P\"/>");
        ant.write("src/plug/html/a.html", "<html/>");
        // The fragment version "1.0" has no qualifier. The expected jar name com.p.nl1_1.0.0.jar
        // shows the version filled out to three parts.
        ant.write("src/frag/fragment.xml", "<fragment id=\"com.p.nl1\" version=\"1.0\" plugin-id=\"com.p\"/>");
        ant.write("src/mfrag/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: com.p.nl2\n"
                + "Bundle-Version: 2.0.0.qualifier\nFragment-Host: com.p\n");
        ant.write("src/mfrag/fragment.xml", "<fragment id=\"com.p.nl2\" version=\"2.0.0.qualifier\" plugin-id=\"com.p\"/>");
        // The manifest version is 3.0. The jar name at 743 is expected as 3.0.0, while 744 expects
        // the manifest to keep 3.0 as written.
        ant.write("src/mplug/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: com.m; singleton:=true\n"
                + "Bundle-Version: 3.0\n");
        ant.write("src/mplug/plugin.xml", "<plugin id=\"com.m\" version=\"3.0\"/>");
        // With createdoczips set, the plugin is also expected unpacked under dist/com.p_1.0.0.v1.
        // Its doc.zip should hold the html folder but not plugin.xml (747 to 751).
        ant.run("<target name=\"jar\"><antz:jarplugin srcdir=\"src\" destdir=\"dist\" qualifier=\"v1\" createdoczips=\"true\"/></target>", "jar");

        try (JarFile jar = new JarFile(ant.file("dist/com.p_1.0.0.v1.jar"))) {
            final Manifest mf = jar.getManifest();
            // The singleton directive is expected in the generated manifest even though the source
            // plugin.xml declares none.
            assertEquals("com.p; singleton:=true", mf.getMainAttributes().getValue("Bundle-SymbolicName"));
            assertEquals("1.0.0.v1", mf.getMainAttributes().getValue("Bundle-Version"));
            assertEquals("V", mf.getMainAttributes().getValue("Bundle-Vendor"));
            assertTrue(entry(jar, "plugin.xml").contains("version=\"1.0.0.v1\""));
            assertTrue(jar.getEntry("html/a.html") != null && jar.getEntry("toc.xml") != null);
        }
        try (JarFile jar = new JarFile(ant.file("dist/com.p.nl1_1.0.0.jar"))) {
            assertEquals("com.p", jar.getManifest().getMainAttributes().getValue("Fragment-Host"));
            assertTrue(jar.getEntry("fragment.xml") != null);
        }
        try (JarFile jar = new JarFile(ant.file("dist/com.p.nl2_2.0.0.v1.jar"))) {
            assertEquals("2.0.0.v1", jar.getManifest().getMainAttributes().getValue("Bundle-Version"));
            assertTrue(entry(jar, "fragment.xml").contains("2.0.0.v1"), "a manifest fragment keeps its fragment.xml");
        }
        try (JarFile jar = new JarFile(ant.file("dist/com.m_3.0.0.jar"))) {
            assertEquals("3.0", jar.getManifest().getMainAttributes().getValue("Bundle-Version"));
            assertTrue(jar.getEntry("plugin.xml") != null);
        }
        assertTrue(ant.file("dist/com.p_1.0.0.v1/plugin.xml").isFile());
        assertTrue(ant.file("dist/com.p_1.0.0.v1/META-INF/MANIFEST.MF").isFile());
        try (ZipFile zip = new ZipFile(ant.file("dist/com.p_1.0.0.v1/doc.zip"))) {
            assertTrue(zip.getEntry("html/a.html") != null);
            assertTrue(zip.getEntry("plugin.xml") == null);
        }
    }

    @Test
    void indexhelpdestinationFindsTheProductIndexPlugin() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // The start script names custom/plugin_customization.ini, which is written under
        // iehs/eclipse and sets productIndex to com.x.index. The preferences.ini in
        // org.eclipse.help.base names com.other instead, and the expected answer uses com.x.index.
        ant.write("iehs/IC_start.sh", "java -jar startup.jar -plugincustomization custom/plugin_customization.ini -port 8888\n");
        ant.write("iehs/eclipse/custom/plugin_customization.ini", "org.eclipse.help.base/productIndex = com.x.index\n");
        // Two versions of the index plugin are present. As text, 1.2.0 would sort after 1.10.0,
        // but 765 expects the 1.10.0 folder, so the versions must compare by number (10 > 2).
        ant.write("iehs/eclipse/plugins/com.x.index_1.10.0/plugin.xml", "<plugin id=\"com.x.index\" version=\"1.10.0\"/>");
        ant.write("iehs/eclipse/plugins/com.x.index_1.2.0/plugin.xml", "<plugin id=\"com.x.index\" version=\"1.2.0\"/>");
        ant.write("iehs/eclipse/plugins/org.eclipse.help.base_3.0.0/preferences.ini", "productIndex=com.other\n");
        ant.run("<target name=\"index\"><antz:indexhelpdestination iehsdir=\"iehs\" property=\"index.dest\"/></target>", "index");

        // The harness keeps its Project in a package-visible field, so the property can be read
        // after the target has run.
        assertEquals(ant.file("iehs/eclipse/plugins/com.x.index_1.10.0").getAbsolutePath(),
                ant.project.getProperty("index.dest"));
    }

    @Test
    void helpcheckWritesItsReportWithTheStylesheet() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        ant.write("eclipse/plugins/doc.plugin/plugin.xml", "<plugin id=\"doc.plugin\"><extension point=\"org.eclipse.help.toc\">"
                + "<toc file=\"toc.xml\" primary=\"true\"/></extension></plugin>");
        ant.write("eclipse/plugins/doc.plugin/toc.xml", "<toc label=\"Doc\">\n<topic label=\"A\" href=\"html/a.html\"/>\n"
                + "<topic label=\"Gone\" href=\"html/gone.html\"/>\n</toc>\n");
        ant.write("eclipse/plugins/doc.plugin/html/a.html", "<html><body id=\"a\">\n<a href=\"b.html#nope\">b</a>\n"
                + "<a href=\"http://localhost/ext\">ext</a>\n</body></html>\n");
        ant.write("eclipse/plugins/doc.plugin/html/b.html", "<html><body id=\"b\"></body></html>\n");
        ant.run("<target name=\"check\"><antz:helpcheck eclipsedir=\"eclipse\" reportdir=\"report\" url=\"http://localhost/help\"/></target>",
                "check");

        assertTrue(ant.log.toString().contains("Validation failed with 1 errors and 1 warning"), ant.log.toString());
        final String xml = ant.read("report/helpcheck.xml");
        assertTrue(xml.contains("<?xml-stylesheet type=\"text/xsl\" href=\"helpcheck.xsl\"?>"), xml);
        final Element report = parse(ant.file("report/helpcheck.xml"));
        assertEquals("http://localhost/help", report.getAttribute("url"));
        // The cast requires the first child of the missing element to be a non-element node, such
        // as indentation text, so the element carrying the resource is its next sibling.
        assertEquals("doc.plugin/html/gone.html",
                ((Element) report.getElementsByTagName("missing").item(0).getFirstChild().getNextSibling()).getAttribute("resource"));
        for (final String file : new String[] {"helpcheck.xsl", "error.gif", "warning.gif", "ok.gif"}) {
            assertTrue(ant.file("report/" + file).isFile(), file);
        }

        final StringWriter page = new StringWriter();
        // The copied stylesheet is applied with the JDK's default TransformerFactory, to show that
        // the report renders and names each planted problem and the external link.
        TransformerFactory.newInstance().newTransformer(new StreamSource(ant.file("report/helpcheck.xsl")))
                .transform(new StreamSource(ant.file("report/helpcheck.xml")), new StreamResult(page));
        assertTrue(page.toString().contains("broken link, resource missing : html/gone.html"), page.toString());
        assertTrue(page.toString().contains("broken link, anchor missing : b.html#nope"), page.toString());
        assertTrue(page.toString().contains("<img src=\"error.gif\""), page.toString());
        assertTrue(page.toString().contains("http://localhost/ext"), page.toString());
    }

    @Test
    void iehslinkcheckFillsTheDatabaseAndWritesTheSixReports() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        ant.write("eclipse/plugins/doc.plugin_1.0.0/plugin.xml", "<plugin id=\"doc.plugin\" version=\"1.0.0\">"
                + "<extension point=\"org.eclipse.help.toc\"><toc file=\"toc.xml\"/></extension></plugin>");
        ant.write("eclipse/plugins/doc.plugin_1.0.0/toc.xml", "<toc label=\"Doc\"><topic label=\"A\" href=\"html/a.html\"/>"
                + "<topic label=\"Gone\" href=\"html/gone.html\"/></toc>");
        // Of the four links, b.html#x resolves to the name anchor in b.html, missing.html is never
        // written, one is external, and bad|link.html contains a pipe character.
        ant.write("eclipse/plugins/doc.plugin_1.0.0/html/a.html", "<html><body><a href=\"b.html#x\">b</a>"
                + "<a href=\"missing.html\">m</a><a href=\"http://localhost/ext\">e</a><a href=\"bad|link.html\">bad</a></body></html>");
        ant.write("eclipse/plugins/doc.plugin_1.0.0/html/b.html", "<html><body><a name=\"x\">x</a></body></html>");
        ant.run("<target name=\"check\"><antz:iehslinkcheck eclipsedir=\"eclipse\" dest=\"report\" url=\"http://localhost/help\"/></target>",
                "check");

        final String summary = ant.read("report/summary.html");
        assertTrue(summary.contains("<title>Link check report</title>") && summary.contains("http://localhost/help"), summary);
        // The 2 broken links are missing.html from a.html and gone.html from the toc, as the
        // broken.html checks at 820 and 821 confirm. The pipe link counts as the 1 bad link.
        assertTrue(summary.contains("<b>Broken links:</b> 2<br />"), summary);
        assertTrue(summary.contains("<b>Bad links:</b> 1<br />"), summary);
        final String broken = ant.read("report/broken.html");
        assertTrue(broken.contains("iehs://local/topic/doc.plugin/html/missing.html"), broken);
        assertTrue(broken.contains("iehs://local/topic/doc.plugin/html/gone.html"), broken);
        assertTrue(ant.read("report/bad.html").contains("bad|link.html"));
        assertTrue(ant.read("report/unchecked.html").contains("http://localhost/ext"));
        assertTrue(ant.read("report/warnings.html").contains("no links with warnings"));
        assertTrue(ant.read("report/all.html").contains("EXISTS: iehs://local/topic/doc.plugin/html/b.html"));
        for (final String gif : new String[] {"error.gif", "warning.gif", "ok.gif"}) {
            assertTrue(ant.file("report/" + gif).isFile(), gif);
        }
        // Besides the reports, the task is expected to leave its database as a folder under dest.
        assertTrue(ant.file("report/database").isDirectory());
    }

    @Test
    void javadoc2ditamapWritesAMapOfPackagesAndClasses() throws Exception {
        final AntHarness ant = new AntHarness(dir);
        // The input has two packages, p and p.sub, each with a package summary page and one class
        // page.
        ant.write("api/index.html", "<html><head><title>API</title></head></html>");
        ant.write("api/p/package-summary.html", "<html><head><title>p (API)</title></head></html>");
        ant.write("api/p/Foo.html", "<html><head><title>Foo (API)</title></head></html>");
        ant.write("api/p/sub/package-summary.html", "<html><head><title>p.sub (API)</title></head></html>");
        ant.write("api/p/sub/Bar.html", "<html><head><title>Bar (API)</title></head></html>");
        ant.run("<target name=\"map\"><antz:javadoc2ditamap src=\"api\" dest=\"maps/api.ditamap\" title=\"The API\" id=\"api\"/></target>",
                "map");

        final Element map = parse(ant.file("maps/api.ditamap"));
        assertEquals("api", map.getAttribute("id"));
        assertEquals("The API", map.getAttribute("title"));
        final NodeList refs = map.getElementsByTagName("topicref");
        // Hrefs are expected relative to the map's own folder, maps, hence the leading "../". The
        // first topicref is the summary of package p.
        assertEquals("../api/p/package-summary.html", ((Element) refs.item(0)).getAttribute("href"));
    }

    /**
     * The root element is returned from a factory with default settings, which is not
     * namespace-aware, so attributes and tags are looked up by their plain names.
     */
    static Element parse(final File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /**
     * The named entry is read whole and decoded as UTF-8. readAllBytes on an InputStream needs
     * Java 9 or later.
     */
    static String entry(final JarFile jar, final String name) throws Exception {
        return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
