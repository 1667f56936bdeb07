/*
 * Reads a toc file from a bundle and yields two kinds of link. Each topic element's href is turned
 * into a link by the checker. Each link element's toc attribute is resolved against this toc's URI
 * into a further TocEntity, so nested tocs are crawled in turn. Bundle and path come from the
 * checker's split of the URI, and test reports existence from that pair.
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Processes tocs.
 * Extracts links from topic and link elements.
 * Only supports iehs tocs right now.
 */
public class TocEntity extends Entity {
	private IehsLinkCheck checker;
	private Bundle bundle;
	private String path;
	private URI uri;
	
	public TocEntity(IehsLinkCheck checker, URI uri) {
		this.checker = checker;
		this.uri = uri;
		
		String[] bundle_path = checker.splitIehsUri(uri);
		this.bundle = checker.getBundles().get(bundle_path[0]);
		this.path = bundle_path[1];
	}
	
	public Collection<Link> getLinks() {
		Collection<Link> links = new ArrayList<Link>();
		
		try {
			// An unknown bundle has no document; test has already reported it as DOES_NOT_EXIST.
			Document toc = (bundle != null) ? bundle.getDocument(path) : null;
			if(toc != null) {
				// topics
				
				NodeList topics = toc.getElementsByTagName("topic");
				for(int i = 0; i < topics.getLength(); i ++) {
					// Every topic element is passed on, including one without an href, which
					// arrives as an empty string.
					String topic = ((Element) topics.item(i)).getAttribute("href");
					
					links.add(checker.getLink(this, topic));
				}
				
				// toclinks
				
				NodeList toclinks = toc.getElementsByTagName("link");
				for(int i = 0; i < toclinks.getLength(); i ++) {
					String link = ((Element) toclinks.item(i)).getAttribute("toc");
					
					try {
						URI uri = this.getURI().resolve(link);
						links.add(new Link(
							this,
							new TocEntity(checker, uri),
							// href
							null,
							// value
							link
						));
					} catch(IllegalArgumentException iae) {
						// Unlike in PluginEntity, an unresolvable toc link is only logged and is
						// added to no list.
						checker.log("Could not resolve toc link " + link + " in " + bundle, iae, Project.MSG_ERR);
					}
				}
			}
		} catch(IOException ioe) {
			// Only getDocument throws here, so a read failure returns an empty list after a
			// verbose log.
			checker.log("Could not read toc " + path + " from " + bundle, ioe, Project.MSG_VERBOSE);
		}
		
		return links;
	}
	
	public URI getURI() {
		return uri;
	}
	
	public String getType() {
		return "iehs toc";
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
