/*
 * Turns an XML table of contents into a framed HTML view. execute parses the TOC file into a DOM
 * and stamps a normalized link prefix onto its root element. It then runs the DOM through the
 * toc2html.xsl stylesheet bundled beside this class to write toc.html. Last it writes index.html,
 * a two-frame page with toc.html on the left and the optional overview URL on the right. Both
 * files go to dir when it is set, else to the TOC file's own folder, and any failure surfaces as a
 * single BuildException.
 */
package com.ibm.tools.antz.ut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;

public class Toc2Html extends Task {
    private File toc;

    private String prefix;

    /**
     * Output folder for toc.html and index.html; when null, both files are written next to the TOC
     * file.
     */
    private File dir;

    /**
     * Page loaded into the main frame of index.html; when null, that frame's src is left empty.
     */
    private URL overview;

    @Override
    public void execute() throws BuildException {
        if (toc == null)
            throw new BuildException("No TOC file has been specified");

        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs from the parsed TOC
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document document = docBuilder.parse(toc);

            // The stylesheet gets the prefix with one trailing slash added only when missing:
            // "docs" and "docs/" both become "docs/", and a null prefix becomes an empty string.
            document.getDocumentElement().setAttribute("prefix",
                                                       prefix != null ? prefix.endsWith("/") ? prefix : prefix + "/" : "");

            final File file = new File(dir != null ? dir : toc.getParentFile(), "toc.html");
            log("Creating " + file, Project.MSG_VERBOSE);
            // Looked up on the classpath relative to this class's package, so the stylesheet must
            // ship in the same package.
            final Source xslSource = new StreamSource(getClass().getResourceAsStream("toc2html.xsl"));
            final FileOutputStream fos = new FileOutputStream(file);
            Source source = new DOMSource(document);
            Transformer transformer = TransformerFactory.newInstance().newTransformer(xslSource);

            transformer.transform(source, new StreamResult(fos));
            fos.close();

            final File index = new File(dir != null ? dir : toc.getParentFile(), "index.html");
            log("Creating " + index, Project.MSG_VERBOSE);
            final FileWriter writer = new FileWriter(index);
            // The page title is the root element's label attribute; getAttribute returns an empty
            // string when it is absent, giving an empty title.
            writer.write("<html><head><title>" + document.getDocumentElement().getAttribute("label") + "</title></head>\n");
            writer.write("<FRAMESET cols='30%,70%' title=''>" +
                         "<FRAME src='toc.html' name='index' title='Index'>" +
                         "<FRAME src='" + (overview != null ? overview : "") + "' name='main' title='Main'>\n");
            writer.write("<NOFRAMES><H2>Frame Alert</H2><P>\n");
            writer.write("This document is designed to be viewed using the frames feature. If you see this message, you are using a non-frame-capable web client.\n");
            writer.write("<BR>Link to<A HREF='toc.html'>Non-frame version.</A></NOFRAMES>\n");
            writer.write("</FRAMESET></html>\n");
            writer.close();

            log(toc + " has successfully been processed.");
        }
        catch (Exception e) {
            // Parse, transform and I/O failures alike end up here, with the cause kept as the
            // wrapped exception.
            throw new BuildException("Error generating html", e);
        }
    }

    public void setToc(File toc) {
        this.toc = toc;
    }

    public void setDir(File dir) {
        this.dir = dir;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setOverview(URL overview) {
        this.overview = overview;
    }
}
