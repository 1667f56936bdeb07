/*
 * Reads a bundle's plugin.xml and turns the file attribute of each toc element under an
 * org.eclipse.help.toc extension into a link to a TocEntity, resolved against this file's URI. The
 * constructor maps the URI to a bundle and path through the checker. test reports existence from
 * that pair, and getLinks returns an empty list when the bundle is unknown or the file is
 * unreadable.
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
 * Processes plugin.xml files.
 * Extracts links from org.eclipse.help.toc extensions.
 * Only supports iehs tocs right now.
 */
public class PluginEntity extends Entity {
	private IehsLinkCheck checker;
	private Bundle bundle;
	private String path;
	private URI uri;
	
	public PluginEntity(IehsLinkCheck checker, URI uri) {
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
			Document xml = (bundle != null) ? bundle.getDocument(path) : null;
			if(xml != null) {
				NodeList extensions = xml.getElementsByTagName("extension");
				
				for(int i = 0; i < extensions.getLength(); i ++) {
					Element extension = (Element) extensions.item(i);
					
					if(extension.getAttribute("point").equals("org.eclipse.help.toc")) {
						// Searches all descendants of this extension, so nested toc elements count
						// too.
						NodeList tocs = extension.getElementsByTagName("toc");
						
						for(int j = 0; j < tocs.getLength(); j ++) {
							String toc = ((Element) tocs.item(j)).getAttribute("file");
							
							try {
								URI uri = this.getURI().resolve(toc);
								links.add(new Link(
									this,
									new TocEntity(checker, uri),
									// href
									null,
									// value
									toc
								));
							} catch(IllegalArgumentException iae) {
								checker.log("Could not resolve toc " + toc + " in " + bundle, iae, Project.MSG_ERR);
								// The raw value is added as a link built from the value alone, so
								// an unresolvable toc still appears in the result.
								links.add(new Link(this, toc));
							}
						}
					}
				}
			}
		} catch(IOException ioe) {
			// Only getDocument throws here, so a read failure is logged at verbose level and the
			// empty list is returned.
			checker.log("Could not read plugin.xml from " + bundle, ioe, Project.MSG_VERBOSE);
		}
		
		return links;
	}
	
	public URI getURI() {
		return uri;
	}
	
	public String getType() {
		return "iehs plugin.xml";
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
