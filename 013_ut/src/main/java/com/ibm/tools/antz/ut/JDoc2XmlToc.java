/*
 * Turns a Javadoc HTML page into an XML table of contents by filling in the hooks of XmlToc. By
 * default each .html file maps to an .xml file of the same name. The root is a toc element
 * labelled JavaDoc, and each HTML line holding an anchor becomes one topic under it.
 */
package com.ibm.tools.antz.ut;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.util.GlobPatternMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JDoc2XmlToc extends XmlToc {

	@Override
	protected Mapper getDefaultMapper() {
		Mapper m = new Mapper(getProject());
		GlobPatternMapper mapper = new GlobPatternMapper();
		mapper.setFrom("*.html");
		mapper.setTo("*.xml");
		m.add(mapper);
		return m;
	}

	@Override
	protected Element getTopElement(Document document, File htmlFile, File xmlFile) {
		Element topElement = document.createElement("toc");
		topElement.setAttribute("label", "JavaDoc");
		// The topic is the path from the XML file's directory to the HTML file.
		topElement.setAttribute("topic", toRelativePath(xmlFile, htmlFile));
		return topElement;
	}

	@Override
	protected void generateTopics(ArrayList<String> toc, Document document, Element topElement){
		// For <A HREF="p/Foo.html"><I>Foo</I></A>, group 1 is p/Foo.html, and group 2 runs from
		// the first '>' after the link to the last '<', giving <I>Foo</I>.
		Pattern p = Pattern.compile(".*?<[A|a].*?[HREF|href]=\"(.*?)\".*?>(.*)<.*");
		for (String tocLine : toc){
			Matcher m = p.matcher(tocLine);
			if (m.matches()){
				String href = m.group(1);
				String label = m.group(2).trim();
				label = label.replaceAll("&.*?;", " ");
				label = label.replaceAll("  ", " ");
				// Strips one wrapping tag, so <I>Foo</I> becomes Foo.
				if (label.startsWith("<")){
					label = label.substring(label.indexOf('>') + 1, label.lastIndexOf('<'));
				}
				Element newElement = createElement(document, "0", href, label);
				topElement.appendChild(newElement);
			}
		}
	}

	
	private String toRelativePath(File sourceFile, File targetFile){
		String newLink = "";
		File source, target;
		try {
			source = sourceFile.getCanonicalFile();
			target = targetFile.getCanonicalFile();
		} catch (IOException e) {
			log(e.getMessage(), Project.MSG_ERR);
			return "nolink";
		}
		// Up one directory
		source = source.getParentFile();
		// Climbs one directory per pass, adding ../ each time, until the directory contains the
		// target. For example, /d/api/toc.xml to /d/index.html gives ../index.html.
		while(!target.toPath().startsWith(source.toPath())) {
			newLink += "../";
			source = source.getParentFile();
		}
		URI upURI = source.toURI();
		URI targetURI = target.toURI();
		newLink += upURI.relativize(targetURI);
		return newLink;
	}
}
