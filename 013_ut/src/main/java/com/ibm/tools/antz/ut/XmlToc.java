/*
 * Ant task base that turns each HTML table-of-contents file from its filesets into an Eclipse help
 * TOC XML file. execute maps each included file to an output name through the mapper and checks
 * that the HTML file lies at or below the XML file's directory. It skips outputs that are already
 * newer unless force is set, then calls generateEclipseTOC. That method reads the HTML as lines
 * and builds a DOM whose top element and topics come from the subclass. It then strips the
 * temporary level attributes and ignored topics, prefixes links with the relative directory and
 * writes indented XML.
 */
package com.ibm.tools.antz.ut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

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
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.util.FileNameMapper;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlToc extends Task {

	/**
	 * Filled by addFileSet in build-file order, and execute visits sets and their files in that
	 * order.
	 */
	private ArrayList<FileSet> filesets = new ArrayList<FileSet>();
	/**
	 * Set at most once by createMapper; if it is still null when execute runs, the subclass
	 * default is stored here and kept for later runs.
	 */
	protected Mapper mapperElement = null;
	/**
	 * Only decides the directory-layout check in execute: unmapped files are logged and skipped
	 * either way, and I/O failures throw either way.
	 */
	protected boolean failonerror = false;
	protected ArrayList<Ignore> ignores = new ArrayList<XmlToc.Ignore>();
	protected boolean force = false;

	abstract protected Mapper getDefaultMapper ();

	abstract protected Element getTopElement ( Document document, File htmlFile, File xmlFile );

	/**
	 * Receives the HTML lines and appends topic elements under topElement; the level and ignore
	 * attributes set by createElement are only consumed afterwards by removeTempAttributes.
	 */
	abstract protected void generateTopics ( ArrayList<String> toc, Document document, Element topElement );


	public void execute() throws BuildException {
		if (mapperElement == null) {
			mapperElement = getDefaultMapper();
		}

		for (FileSet set : filesets) {
			DirectoryScanner s = set.getDirectoryScanner(getProject());
			for (String filename : s.getIncludedFiles()) {
				File inputFile = new File(s.getBasedir(), filename);
				if (inputFile.exists()) {
					// Only the first mapped name is used; a null or empty result skips the file.
					String[] xmlFileNames = mapperElement.getImplementation().mapFileName(filename);
					if (xmlFileNames == null || xmlFileNames.length == 0) {
						log("filename " + filename + " was not mapped by mapper\tfile has been skipped", org.apache.tools.ant.Project.MSG_ERR);
						continue;
					}
					File xmlFile = null;
					try {
						// The XML name is resolved against the fileset base directory, not against
						// the HTML file's own directory.
						xmlFile = new File(s.getBasedir(), xmlFileNames[0]).getCanonicalFile();
						// Canonical as the xml file is, since adjustLinks walks up from one to the other.
						inputFile = inputFile.getCanonicalFile();
						// Path.startsWith compares whole name elements, so an HTML directory
						// /doc/sub passes against XML directory /doc while /doc2 does not;
						// adjustLinks depends on this ancestor relation.
						if ((inputFile.getParentFile().toPath().startsWith(xmlFile.getParentFile().toPath())) == false) {
							if (failonerror) {
								throw new BuildException("Eclipse TOC " + xmlFile + " must be in the same, or a parent directory of the html toc" + inputFile);
							}
							else {
								log("Eclipse TOC " + xmlFile + " must be in the same, or a parent directory of the html toc" + inputFile + " file has been skipped", org.apache.tools.ant.Project.MSG_ERR);
								continue;
							}
						}
					}
					catch (IOException e) {
						throw new BuildException("IOException : " + e.getMessage() + " caught comparing xml and html pathnames");
					}
					// Counts as up to date only when the XML is strictly newer, so equal
					// timestamps still rebuild.
					if (xmlFile.exists() && xmlFile.lastModified() > inputFile.lastModified()) {
						if (!isForce()) {
							log("Build of " + xmlFile + " is up to date.", org.apache.tools.ant.Project.MSG_VERBOSE);
							continue;
						}
						else {
							log("Build of " + xmlFile + " is up to date but build has been forced.");
						}
					}			
					generateEclipseTOC(inputFile, xmlFile);
					log("Generated eclipse TOC " + xmlFile + " from " + inputFile);
				}
			}
		}
	}

	
	private void generateEclipseTOC(File htmlFile, File xmlFile) {

		// One entry per line with line terminators dropped, decoded by FileReader with the
		// platform default charset.
		ArrayList<String> toc = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(htmlFile));
			String line = null;
			while ((line = in.readLine()) != null) {
				toc.add(line);
			}
			in.close();
		}
		catch (IOException e) {
			throw new BuildException("IOException : " + e.getMessage() + " reading input html", e);
		}

		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Document document;

		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			document = builder.newDocument();

			// The processing instruction and comment are appended before the top element, which
			// therefore becomes the document element.
			document.appendChild(document.createProcessingInstruction("NLS", "TYPE=\"org.eclipse.help.toc\""));
			document.appendChild(document.createComment(" Navigation file generated from " + htmlFile.getName() + " by " + this.getTaskName()+" "));
			Element topElement = getTopElement(document, htmlFile, xmlFile);
			document.appendChild(topElement);

			generateTopics(toc, document, topElement);

			// Must run after generateTopics: it deletes every level attribute and every element
			// that carries ignore, together with that element's subtree.
			removeTempAttributes(document);
			adjustLinks(document, xmlFile, htmlFile);

			// Merges adjacent text nodes under the root before serialising.
			document.getDocumentElement().normalize();
			writeXmlFile(document, xmlFile);
		}
		catch (DOMException e) {
			throw new BuildException("DOMException : " + e.getMessage() + " parsing XML", e);
		}
		catch (ParserConfigurationException e) {
			throw new BuildException("ParserConfigurationException : " + e.getMessage() + " parsing XML", e);
		}
	}


	/**
	 * Builds a topic element and marks it ignore when some Ignore's trimmed label equals label
	 * exactly. For example, ignore label " Index " matches topic label "Index", but topic label "
	 * Index" does not, because only the ignore side is trimmed.
	 */
	protected Element createElement (Document document, String level, String href, String label) {
		Element element = document.createElement("topic");
		element.setAttribute("level", level);
		element.setAttribute("href", href);
		element.setAttribute("label", label);
		for (Ignore ignore : ignores) {
			if (ignore.getLabel().trim().equals(label)) {
				element.setAttribute("ignore","true");
				break;
			}
		}
		return element;
	}


	/**
	 * Walks depth first, so each child is cleaned before its parent decides whether to drop it;
	 * the node passed in is never removed itself.
	 */
	private void removeTempAttributes (Node node) {

		if (node == null)
			return;

		if (node instanceof Element) {
			((Element)node).removeAttribute("level");
		}

		if (node.hasChildNodes()) {
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				removeTempAttributes(nodes.item(i));
				if ((nodes.item(i) instanceof Element) &&
						((Element) nodes.item(i)).hasAttribute("ignore")) {
					node.removeChild(nodes.item(i--));  // Adjust i as index shifts down
				}
			}
			return;
		}
		else {
			// Already hit terminal node
			return;
		}

	}


	/**
	 * Prepends prefix to the href of every element in the subtree, node itself included; elements
	 * without href are left alone.
	 */
	private void adjustNodeLinks (Node node, String prefix) {

		if (node == null)
			return;

		if (node instanceof Element && ((Element)node).hasAttribute("href")) {
			((Element)node).setAttribute("href", prefix + ((Element)node).getAttribute("href"));
		}

		if (node.hasChildNodes()) {
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				adjustNodeLinks(nodes.item(i), prefix);
			}
			return;
		}
		else {
			// Already hit terminal node
			return;
		}

	}


	/**
	 * Builds the relative path from the XML directory down to the HTML directory. For example, XML
	 * in /doc and HTML in /doc/a/b give prefix "a/b/", so href "x.html" becomes "a/b/x.html". The
	 * walk stops only on reaching the XML directory, which the check in execute makes an ancestor.
	 */
	private void adjustLinks (Node node, File xmlFile, File htmlFile) {

		// Compares File references; when the parents are equal paths held in distinct objects, the
		// loop below exits at once with an empty prefix and hrefs are rewritten unchanged.
		if (xmlFile.getParentFile() == htmlFile.getParentFile())
			return;

		File xmlParent = xmlFile.getParentFile();
		File htmlParent = htmlFile.getParentFile();

		String prefix = "";
		File parentDir = htmlParent;
		while (!(parentDir.getPath().equals(xmlParent.getPath()))) {
			prefix = parentDir.getName() + "/" + prefix;
			parentDir = parentDir.getParentFile();
		}

		adjustNodeLinks (node, prefix);
	}


	/**
	 * Serialises doc to xmlFile with indentation; transformer failures become BuildExceptions that
	 * name the file.
	 */
	public static void writeXmlFile(Document doc, File xmlFile) {
		try {
			Source source = new DOMSource(doc);
			Result result = new StreamResult(xmlFile);

			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.setOutputProperty(OutputKeys.METHOD, "xml");
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer.transform(source, result);
		}
		catch (TransformerConfigurationException e) {
			throw new BuildException("TransformerConfigurationException : " + e.getMessage() + " writing " + xmlFile, e);
		}
		catch (TransformerException e) {
			throw new BuildException("TransformerException : " + e.getMessage() + " writing " + xmlFile, e);
		}
	}


	/**
	 * Adds a set of html toc files to convert.
	 */
	public void addFileSet(FileSet set) {
		filesets.add(set);
	}


	/**
	 * Define the mapper to map source to destination files.
	 * @exception BuildException if more than one mapper is defined
	 */
	public Mapper createMapper() throws BuildException {
		// add also passes through here, so giving both a nested mapper and a nested file name
		// mapper fails as a second mapper.
		if (mapperElement != null) {
			throw new BuildException("Cannot define more than one mapper", getLocation());
		}
		mapperElement = new Mapper(getProject());
		return mapperElement;
	}


	/**
	 * Container method to add a nested filenamemapper.
	 * @param fileNameMapper the mapper to add
	 */

	public void add(FileNameMapper fileNameMapper) {
		createMapper().add(fileNameMapper);
	}

	public boolean isFailonerror() {
		return failonerror;
	}


	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}


	public boolean isForce() {
		return force;
	}


	public void setForce(boolean force) {
		this.force = force;
	}

	/**
	 * Each nested ignore element adds one entry; createElement reads the label only while topics
	 * are built, so setLabel may come after creation.
	 */
	public Ignore createIgnore(){
		Ignore ignore = new Ignore();	 	
		ignores.add(ignore);	 	
		return ignore;	 	
	}	 	

	public class Ignore{ 	
		String label = null;	 	

		public void setLabel(String label){	 	
			this.label = label;	 	
		}	 	

		public String getLabel(){	 	
			return this.label;	 	
		}	 	
	}	 	
}
