/*
 * Checks that a local content file exists in a bundle and, for HTML topics, collects the href of
 * each non-empty anchor as a further link. Bundle and path come from the checker's split of the
 * URI, so a URI naming no known bundle tests as DOES_NOT_EXIST and yields no links.
 */
package com.ibm.tools.antz.ut.linkcheck.entities;

import com.ibm.tools.antz.ut.bundles.Bundle;
import com.ibm.tools.antz.ut.linkcheck.IehsLinkCheck;
import com.ibm.tools.antz.ut.linkcheck.Link;
import com.ibm.tools.antz.ut.linkcheck.reporters.Reporter;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.tools.ant.Project;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Tests toolkit content files to see if they exist.
 * Gleans links from <a> tags' href attribute.
 */
public class IehsEntity extends Entity {
	private IehsLinkCheck checker;
	private Bundle bundle;
	private String path;
	private URI uri;
	
	public IehsEntity(IehsLinkCheck checker, URI uri) {
		this.checker = checker;
		this.uri = uri;
		
		// Index 0 is taken as the bundle id and index 1 as the path; an unknown id leaves bundle
		// null.
		String[] bundle_path = checker.splitIehsUri(uri);
		this.bundle = checker.getBundles().get(bundle_path[0]);
		this.path = bundle_path[1];
	}
	
	public URI getURI() {
		return uri;
	}
	
	public String getType() {
		return "local link";
	}
	
	/**
	 * Returns the base class's null, so process reports that this entity has no fragments.
	 */
	public Collection<String> getFragments() {
		return super.getFragments();
	}
	
	public Collection<Link> getLinks() {
		Collection<Link> links = new ArrayList<Link>();
		
		if(bundle != null && bundle.isFile(path)) {
			// The suffix test is case-sensitive, so a file named page.HTML is not parsed and adds
			// no links.
			if(path.endsWith(".html") || path.endsWith(".htm")) {
				try {
					DOMParser parser = new DOMParser();
					parser.parse(new InputSource(bundle.getInputStream(path)));
					Document topic = parser.getDocument();
					
					NodeList anchors = topic.getElementsByTagName("a");
					for(int i = 0; i < anchors.getLength(); i ++) {
						// An anchor with no href gives an empty string, which the check below
						// skips along with whitespace-only values.
						String href = ((Element) anchors.item(i)).getAttribute("href");
						// ignore empty hrefs
						if(href.trim().length() > 0) {
							links.add(checker.getLink(this, href));
						}
					}
				} catch(IOException ioe) {
					// Read and parse failures are only logged at verbose level, and the list is
					// still returned.
					checker.log("Could not read topic " + path + " from " + bundle, ioe, Project.MSG_VERBOSE);
				} catch(SAXException se) {
					checker.log("Could not parse topic " + path + " from " + bundle + " using neko", se, Project.MSG_VERBOSE);
				}
			}
		}
		
		return links;
	}
	
	public Reporter.ExtendedStatus test() {
		boolean exists = (bundle != null && bundle.isFile(path));
		
		if(exists) {
			return new Reporter.ExtendedStatus(
				Reporter.Status.EXISTS,
				null
			);
		} else {
			return new Reporter.ExtendedStatus(
				Reporter.Status.DOES_NOT_EXIST,
				null
			);
		}
	}
}
