/*
 * Collects serialized package-summary records found under a source tree and writes them as one XML
 * report, idwbpkgsummary.xml, in an output directory. execute runs the steps in a fixed order:
 * getSummaryFiles fills the files list, loadSummaryData turns those files into the data list, and
 * createReport reads data to build the DOM. While building it, each record's out and log files are
 * copied into the output tree. The source and output fields are set through Ant attributes and
 * shared by every step, and an optional style adds an XSL stylesheet instruction before the file
 * is written.
 */
package com.ibm.tools.antz.ut.idwb;

import com.ibm.tools.antz.ut.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

/**
 * Ant task to generate a summary of packages
 * 
 * Attributes
 * 
 * source Where to find summary files.
 * output Where to put the generated file.
 * logAsInfo Whether to report errors or only info messages.
 *   
 */
public class IDWBPackageSummary extends Task {

  private File source = null;
  private File output = null;
  /**
   * Summary files found under source; filled by getSummaryFiles and read only by loadSummaryData.
   */
  private ArrayList<File> files = new ArrayList<File>();
  /**
   * Records deserialized from the files; createReport emits one transform element per entry unless
   * copying its files fails.
   */
  private ArrayList<IDWBPackageSummaryData> data = new ArrayList<IDWBPackageSummaryData>();
  private String style = null;
  private boolean logAsInfo = false;

  /**
   * Entry point for task.
   */
  public void execute() {

    // Both attributes are checked before any directory is scanned or created, so a missing one
    // fails the build with no side effects.
    if (source == null) {
      throw new BuildException("Source directory attribute must be specified");
    }

    if (output == null) {
      throw new BuildException("Output directory attribute must be specified");
    }

    // Create output directory if it doesn't exist yet
    if (!output.exists()) {
      // mkdirs also creates missing parent directories; a false return stops the build here rather
      // than at the final write.
      if (!output.mkdirs()) {
        throw new BuildException("Unable to create directory " + output);
      }
    }

    // Each step fills the field the next one reads, so loadSummaryData finds nothing unless
    // getSummaryFiles has run first.
    getSummaryFiles(source);
    loadSummaryData();
    final Document doc = createReport();
    if (style != null) {
      final ProcessingInstruction pi = doc.createProcessingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" + style + "\"");
      // The document already holds a comment followed by the summary root, so the instruction
      // lands after that comment and ahead of the element it applies to.
      doc.insertBefore(pi, doc.getDocumentElement());
    }
    writeXmlFile(doc, new File(output, "idwbpkgsummary.xml"));

  }

  /**
   * Build the summary data as an XML document.
   */
  private Document createReport() {

    // Pattern for the lastbuilt attribute: day first, with minute precision and no seconds.
    final SimpleDateFormat fm = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    try {

      builder = factory.newDocumentBuilder();

    } catch (final javax.xml.parsers.ParserConfigurationException e) {
      throw new BuildException("Exception during processing.", e);
    }

    final Document document = builder.newDocument();
    // The comment records project name and generation time and sits outside the root element.
    document.appendChild(document.createComment(" Summary file for Project " + getProject().getName() + " at " + new Date() + " "));
    final Element summary = document.createElement("summary");
    document.appendChild(summary);
    // Appended before the loop, so percentages precedes every transform element even though its
    // attributes are filled only afterwards.
    final Element percentages = document.createElement("percentages");
    summary.appendChild(percentages);

    int catastrophic = 0;
    // Fatal outcomes are not counted for packages; this stays zero, so the fatals attribute, its
    // percentage and the log message always show 0.
    final int fatals = 0;
    int severe = 0;
    int errors = 0;
    int warnings = 0;
    int ok = 0;

    for (final IDWBPackageSummaryData d : data) {

      try {

        final Element element = document.createElement("transform");
        // The name is the source path relative to the source directory with forward slashes, or
        // just the file name when it lies elsewhere.
        element.setAttribute("name", subPath(source, d.source));
        element.setAttribute("processor", d.processor);
        final java.util.Date lastBuilt = new java.util.Date();
        lastBuilt.setTime(d.started);
        element.setAttribute("lastbuilt", fm.format(lastBuilt));
        // getDuration is in milliseconds; dividing by 1000 truncates to whole seconds, e.g. 90500
        // ms becomes 90.
        element.setAttribute("duration", Integer.toString((int) (d.getDuration() / 1000)));
        element.setAttribute("catastrophic", d.catastrophic ? "y" : "n");
        element.setAttribute("severe", Integer.toString(d.severe));
        element.setAttribute("errors", Integer.toString(d.errors));
        element.setAttribute("warnings", Integer.toString(d.warnings));
        element.setAttribute("infos", Integer.toString(d.infos));
        element.setAttribute("packagefile", d.packageFile);

        // The copy keeps the same relative path under output and is refreshed only when it is
        // missing or older, so reruns skip unchanged files. The attribute holds that relative
        // path, or an empty string when the file does not exist.
        if (d.out.exists()) {
          String subPath = subPath(source, d.out);
          final File copy = new File(this.output, subPath);
          if (!copy.exists() || d.out.lastModified() > copy.lastModified()) {
            Util.copyFile(d.out, copy);
          }
          element.setAttribute("out", subPath);
        } else {
          element.setAttribute("out", "");
        }

        // Same copy rule as for out, but a null log is accepted here and yields an empty
        // attribute.
        if (d.log != null && d.log.exists()) {
          String subPath = subPath(source, d.log);
          final File copy = new File(this.output, subPath);
          if (!copy.exists() || d.log.lastModified() > copy.lastModified()) {
            Util.copyFile(d.log, copy);
          }
          element.setAttribute("log", subPath);
        } else {
          element.setAttribute("log", "");
        }

        summary.appendChild(element);

      } catch (final java.io.IOException e) {
        log(e.getMessage() + " summarizing " + d.source, Project.MSG_ERR);
      }

      // Buckets are tested from worst to best and the first match wins, so a record with severe
      // and warning counts is counted only as severe. Counts never set stay at -1, which is not
      // above zero, so a record whose setFails was never called counts as ok.
      if (d.catastrophic) {
        ++catastrophic;
      } else if (d.severe > 0){
    	  ++severe;
      } else if (d.errors > 0) {
        ++errors;
      } else if (d.warnings > 0) {
        ++warnings;
      } else {
        ++ok;
      }

    }

    summary.setAttribute("created", new Timestamp(System.currentTimeMillis()).toString());
    summary.setAttribute("project", getProject().getName());
    // transforms is the loaded record count, which includes records whose element was dropped
    // after an IOException.
    summary.setAttribute("transforms", Integer.toString(data.size()));
    summary.setAttribute("catastrophic", Integer.toString(catastrophic));
    summary.setAttribute("fatals", Integer.toString(fatals));
    summary.setAttribute("severe", Integer.toString(severe));
    summary.setAttribute("errors", Integer.toString(errors));
    summary.setAttribute("warnings", Integer.toString(warnings));
    summary.setAttribute("ok", Integer.toString(ok));

    //
    // If any transforms, calculate percentages
    //
    if (data.size() > 0) {

      // Integer division truncates each share, e.g. 1 of 3 gives 33, so the values can total less
      // than 100; the enclosing size check prevents division by zero when no records were loaded.
      percentages.setAttribute("catastrophic", Integer.toString(catastrophic * 100 / data.size()));
      percentages.setAttribute("fatals", Integer.toString(fatals * 100 / data.size()));
      percentages.setAttribute("severe", Integer.toString(severe * 100 / data.size()));
      percentages.setAttribute("errors", Integer.toString(errors * 100 / data.size()));
      percentages.setAttribute("warnings", Integer.toString(warnings * 100 / data.size()));
      percentages.setAttribute("ok", Integer.toString(ok * 100 / data.size()));

    }

    final String message = data.size() + " transforms, " + catastrophic + " catastrophic, " + fatals + " fatals, " + severe + " severe, "
        + errors + " errors, " + warnings + " warnings.";
    // The level follows the worst outcome seen: any catastrophic, fatal, severe or error record
    // gives MSG_ERR, otherwise warnings give MSG_WARN; logAsInfo then forces MSG_INFO regardless.
    int logLevel = Project.MSG_INFO;
    if (catastrophic > 0 || fatals > 0 || severe > 0 || errors > 0) {
       logLevel = Project.MSG_ERR;
    } else if (warnings > 0) {
      logLevel = Project.MSG_WARN;
    }
    if (isLogAsInfo()) {
      logLevel = Project.MSG_INFO;
    }
    log(message, logLevel);
    
    return document;

  } //createReport

  // Write the XML file.
  private static void writeXmlFile(final Document doc, final File xmlFile) {
    try {
      final javax.xml.transform.Source source = new DOMSource(doc);
      final javax.xml.transform.Result result = new StreamResult(xmlFile);
      // The transformer has no stylesheet, so the DOM is written unchanged as indented XML;
      // configuration and transform failures both become a BuildException naming the file.
      final javax.xml.transform.Transformer xformer = TransformerFactory.newInstance().newTransformer();
      xformer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
      xformer.setOutputProperty(OutputKeys.INDENT, "yes");
      xformer.transform(source, result);
    } catch (final javax.xml.transform.TransformerConfigurationException e) {
      throw new BuildException("Unable to write " + xmlFile, e);
    } catch (final javax.xml.transform.TransformerException e) {
      throw new BuildException("Unable to write " + xmlFile, e);
    }
  } //writeXmlFile

  /**
   * Load the data from the summary files.
   */
  private void loadSummaryData() {
    // Each file is expected to hold one serialized object. IDWBSummary scans for the same file
    // names, so this type check is what separates package records from transform records. Any
    // exception, such as an unreadable file or an unknown class, is logged at error level and that
    // file is skipped without stopping the task.
    for (final File file : files) {
      try (final FileInputStream fs = new FileInputStream(file); final ObjectInputStream is = new ObjectInputStream(fs)) {
        final Object o = is.readObject();
        if (o instanceof IDWBPackageSummaryData) {
          data.add((IDWBPackageSummaryData) o);
        }
      } catch (final Exception e) {
        log(e.getClass().getName() + " caught while processing " + file.getPath(), Project.MSG_ERR);
      }
    } //for 
  } //loadSummaryData

  /**
   * Get a list of summary files.
   * @param directory
   */
  private void getSummaryFiles(final File directory) {
    // The recursive calls only pass directories, so in practice this fails only for the top-level
    // source.
    if (!directory.isDirectory()) {
      throw new BuildException("source must be a directory.");
    }
    for (final File file : directory.listFiles()) {
      if (file.isDirectory()) {
        getSummaryFiles(file);
      } else if (file.isFile() && file.getName().startsWith(".antz") && file.getName().endsWith(".summary")) {
        files.add(file);
      }
    } //for 
  } //getSummaryFiles

  // Fetch the part of the child file name below the parent
  private String subPath(final File parent, final File child) throws IOException {
    // This is a plain string prefix test, and the extra 1 skips the separator after the parent.
    // Example: parent /src and child /src/pkg/a.log give pkg/a.log, and backslashes become forward
    // slashes for the report.
    if (child.toString().startsWith(parent.toString())) {
      return child.toString().substring(parent.toString().length() + 1).replace('\\', '/');
    } else {
      return child.getName();
    }
  }

  /**
   * Ant calls these setters for the matching task attributes before execute runs.
   */
  public void setSource(final File dir) {
    this.source = dir;
  }

  public void setOutput(final File output) {
    this.output = output;
  }

  public void setStyle(final String style) {
    this.style = style;
  }

  public boolean isLogAsInfo() {
    return logAsInfo;
  }

  public void setLogAsInfo(final boolean logAsInfo) {
    this.logAsInfo = logAsInfo;
  }

}
