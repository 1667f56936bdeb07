/*
 * Collects the ".antz...summary" files that IDWBCheckPackage runs leave under a source tree and
 * reports them as one XML file. execute() checks the source and output attributes, scans the tree
 * for summary files and deserializes them. It then builds a DOM with one transform element per
 * run, plus overall counts and whole-number percentages, and writes it to idwbchkpkgsummary.xml in
 * the output directory. Each run's .out and log files are copied into the output directory at
 * their path relative to the source, so the report's references resolve there. A one-line totals
 * message is logged at a level set by the worst outcome.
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
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

public class IDWBCheckPackageSummary extends Task {

	private File source = null;
	private File output = null;
	/**
	 * getSummaryFiles fills files and loadSummaryData fills data, in that order; createReport only
	 * reads data.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	private ArrayList<IDWBCheckPackageSummaryData> data = new ArrayList<IDWBCheckPackageSummaryData>();
	/**
	 * The href of an XSL stylesheet referenced from the report, used exactly as given.
	 */
	private String style = null;
	/**
	 * When true, the totals message logs at info level whatever the outcome.
	 */
	private boolean logAsInfo = false;

	public void execute() {
		if (this.source == null) {
			throw new BuildException(
					"Source directory attribute must be specified");
		}
		if (this.output == null) {
			throw new BuildException(
					"Output directory attribute must be specified");
		}
		if (!output.exists() && !output.mkdirs()) {
			throw new BuildException("Unable to create directory " + this.output);
		}

		getSummaryFiles(source);
		loadSummaryData();
		Document doc = createReport();
		// The stylesheet instruction goes before the root element, in the prolog, where an
		// xml-stylesheet processing instruction has to sit.
		if (style != null) {
			
			String instructionData =
					"type=\"text/xsl\" href=\""
							+ this.style + "\"";
			ProcessingInstruction pi = doc.createProcessingInstruction("xml-stylesheet", instructionData);
			doc.insertBefore(pi, doc.getDocumentElement());
		}
		writeXmlFile(doc, new File(this.output, "idwbchkpkgsummary.xml"));
	}

	private Document createReport() {
		SimpleDateFormat fm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new BuildException("Exception during processing.", e);
		}
		Document document = builder.newDocument();
		// This comment node sits at document level, ahead of the root element.
		document.appendChild(document.createComment(" Summary file for Project "
				+ getProject().getName() + " at " + new Date() + " "));
		Element summary = document.createElement("summary");
		document.appendChild(summary);
		Element percentages = document.createElement("percentages");
		summary.appendChild(percentages);

		int catastrophic = 0;
		int fatals = 0;
		int severe = 0;
		int errors = 0;
		int warnings = 0;
		int ok = 0;
		int ignorable = 0;
		int missing = 0;

		// Each run counts in exactly one bucket, chosen by its first matching severity, so the
		// bucket totals add up to the transforms total. Runs with ignorable warnings or missing
		// files are counted beside the buckets.
		for (IDWBCheckPackageSummaryData d : data) {
			try {
				Element element = document.createElement("transform");
				element.setAttribute("name", subPath(this.source, d.source));
				element.setAttribute("processor", d.processor);
				Date lastBuilt = new Date();
				// started is a time in milliseconds, formatted below as day/month/year
				// hours:minutes.
				lastBuilt.setTime(d.started);
				element.setAttribute("lastbuilt", fm.format(lastBuilt));
				// The duration is truncated to whole seconds, so 61500 ms gives "61".
				element.setAttribute("duration",
						Integer.toString((int) ((d.getDuration()) / 1000L)));
				element.setAttribute("catastrophic", d.catastrophic ? "y" : "n");
				element.setAttribute("fatals", Integer.toString(d.fatals));
				element.setAttribute("severe", Integer.toString(d.severe));
				element.setAttribute("errors", Integer.toString(d.errors));
				element.setAttribute("warnings", Integer.toString(d.warnings));
				element.setAttribute("ignorable", Integer.toString(d.ignorable));
				element.setAttribute("missing", Integer.toString(d.missing));
				element.setAttribute("possmissing", Integer
						.toString(d.possmissing));
				element.setAttribute("posscorrupt", Integer
						.toString(d.posscorrupt));
				element.setAttribute("notrequired", Integer.toString(d.notrequired));
				// The copy keeps the source-relative path under output and is refreshed only when
				// it is missing or older than the original, so unchanged files are not copied
				// again.
				if (d.out.exists()) {
					String subPath = subPath(this.source, d.out);
					File copy = new File(this.output, subPath);
					if (!copy.exists() || d.out.lastModified() > copy.lastModified()) {
						Util.copyFile(d.out, copy);
					}
					element.setAttribute("out", subPath);
				} else {
					element.setAttribute("out", "");
				}
				if (d.log != null && d.log.exists()) {
					String subPath = subPath(this.source, d.log);
					File copy = new File(this.output, subPath);
					if (!copy.exists() || d.log.lastModified() > copy.lastModified()) {
						Util.copyFile(d.log, copy);
					}
					element.setAttribute("log", subPath);
				} else {
					element.setAttribute("log", "");
				}
				summary.appendChild(element);
			} catch (IOException e) {
				log(e.getMessage() + " summarizing " + d.source, Project.MSG_ERR);
			}
			if (d.catastrophic) {
				catastrophic++;
			} else if (d.fatals > 0) {
				fatals++;
			} else if (d.severe > 0) {
				severe++;
			} else if (d.errors > 0) {
				errors++;
			} else if (d.warnings > 0) {
				warnings++;
			} else {
				ok++;
			}
			if (d.ignorable > 0) {
				ignorable++;
			}
			if (d.missing > 0) {
				missing++;
			}
		}
		summary.setAttribute("created", new Timestamp(System.currentTimeMillis()).toString());
		summary.setAttribute("project", getProject().getName());
		summary.setAttribute("transforms", Integer.toString(data.size()));
		summary.setAttribute("catastrophic", Integer.toString(catastrophic));
		summary.setAttribute("fatals", Integer.toString(fatals));
		summary.setAttribute("severe", Integer.toString(severe));
		summary.setAttribute("errors", Integer.toString(errors));
		summary.setAttribute("warnings", Integer.toString(warnings));
		summary.setAttribute("ignorable", Integer.toString(ignorable));
		summary.setAttribute("missing", Integer.toString(missing));
		summary.setAttribute("ok", Integer.toString(ok));
		// Percentages are only written when there is at least one run, which avoids division by
		// zero. They use integer division, so they can sum to less than 100: 1 catastrophic and 2
		// ok runs out of 3 give 33 and 66.
		if (data.size() > 0) {
			percentages.setAttribute("catastrophic", Integer.toString((catastrophic
					* 100)
					/ data.size()));
			percentages.setAttribute("fatals", Integer.toString((fatals * 100)
					/ data.size()));
			percentages.setAttribute("severe", Integer.toString((severe * 100)
					/ data.size()));
			percentages.setAttribute("errors", Integer.toString((errors * 100)
					/ data.size()));
			percentages.setAttribute("warnings", Integer.toString((warnings * 100)
					/ data.size()));
			percentages.setAttribute("ignorable", Integer.toString((ignorable * 100)
					/ data.size()));
			percentages.setAttribute("missing", Integer.toString((missing * 100)
					/ data.size()));
			percentages.setAttribute("ok", Integer.toString((ok * 100)
					/ data.size()));
		}
		String message = data.size() + " transforms, " + catastrophic
				+ " catastrophic, " + fatals + " fatals, " + severe + " severe, "
				+ errors + " errors, " + warnings + " warnings.";
		
		int logLevel = Project.MSG_INFO;
		
		// Missing files raise the message to error level even though they are counted outside the
		// buckets; logAsInfo then overrides whichever level was chosen.
		if (catastrophic > 0 || fatals > 0 || severe > 0 || errors > 0 || missing > 0) {
			logLevel = Project.MSG_ERR;
		} else if (warnings > 0) {
			logLevel = Project.MSG_WARN;
		}
		
		if (isLogAsInfo()) {
			logLevel = Project.MSG_INFO;
		}
		
		log(message, logLevel);
		
		return document;
	}

	/**
	 * Serializes the DOM through an identity Transformer as indented XML; both kinds of
	 * transformer failure become a BuildException naming the file.
	 */
	private static void writeXmlFile(Document doc, File xmlFile) {
		try {
			Source source = new DOMSource(doc);
			Result result = new StreamResult(xmlFile);
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			xformer.setOutputProperty(OutputKeys.METHOD, "xml");
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			throw new BuildException("Unable to write " + xmlFile, e);
		} catch (TransformerException e) {
			throw new BuildException("Unable to write " + xmlFile, e);
		}
	}

	/**
	 * Reads one object per file. A file that fails to open or deserialize is logged by exception
	 * class and skipped, and an object of any other type is dropped without a message.
	 */
	private void loadSummaryData() {
		for (File file : this.files) {
			try (FileInputStream fs = new FileInputStream(file);
					ObjectInputStream is = new ObjectInputStream(fs)) {
				Object o = is.readObject();
				if (o instanceof IDWBCheckPackageSummaryData) {
					this.data.add((IDWBCheckPackageSummaryData) o);
				}
			} catch (Exception e) {
				log(e.getClass().getName() + " caught while processing "
						+ file.getPath(), Project.MSG_ERR);
			}
		}
	}

	/**
	 * Walks the tree depth-first, collecting regular files whose names start with ".antz" and end
	 * with ".summary". Only the top-level call can fail the directory check, because the recursion
	 * only passes directories.
	 */
	private void getSummaryFiles(File directory) {
		if (!directory.isDirectory()) {
			throw new BuildException("source must be a directory.");
		}

		for (File file : directory.listFiles()) {
			if (file.isDirectory()) {
				getSummaryFiles(file);
			} else if (file.isFile() && file.getName().startsWith(".antz")
					&& file.getName().endsWith(".summary")) {
				files.add(file);
			}
		}
	}

	/**
	 * Builds the relative path by string prefix: parent "/a/src" and child "/a/src/x/pkgCHK.out"
	 * give "x/pkgCHK.out", with backslashes turned into slashes. A child outside the parent falls
	 * back to its bare name.
	 */
	private String subPath(File parent, File child) throws IOException {
		if (child.toString().startsWith(parent.toString())) {
			return child.toString().substring(
					parent.toString().length() + 1).replace('\\', '/');
		} else {
			return child.getName();
		}
	}

	public void setSource(File dir) {
		this.source = dir;
	}

	public void setOutput(File output) {
		this.output = output;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public boolean isLogAsInfo() {
		return logAsInfo;
	}

	public void setLogAsInfo(boolean logAsInfo) {
		this.logAsInfo = logAsInfo;
	}

}
