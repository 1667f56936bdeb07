/*
 * Serves as the root of the crawl. It has a fixed iehs URI and always tests as existing. getLinks
 * reads each of the checker's bundles' plugin.xml and adds one link to a PluginEntity for each
 * org.eclipse.help.toc extension it finds.
 */
package com.ibm.tools.antz.ut.linkcheck.entities;

import com.ibm.tools.antz.ut.bundles.Bundle;
import com.ibm.tools.antz.ut.linkcheck.IehsLinkCheck;
import com.ibm.tools.antz.ut.linkcheck.Link;
import com.ibm.tools.antz.ut.linkcheck.reporters.Reporter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Root entity that links to the plugin.xml of every bundle contributing tocs.
 */
public class BundlesEntity extends Entity {
	private IehsLinkCheck checker;
	private URI uri;
	
	public BundlesEntity(IehsLinkCheck checker) {
		this.checker = checker;
		
		try {
			// The URI has scheme iehs, host local and path /index.jsp, so relative names resolve
			// against its directory, the root.
			this.uri = new URI("iehs", "local", "/index.jsp", null);
		} catch(URISyntaxException urise) {
			throw new BuildException("Could not create base iehs uri", urise);
		}
	}
	
	public String getType() {
		return "IEHS Bundles";
	}
	
	public Reporter.ExtendedStatus test() {
		// always reported as existing
		return new Reporter.ExtendedStatus(
			Reporter.Status.EXISTS,
			null
		);
	}

	public Collection<Link> getLinks() {
		Collection<Link> links = new ArrayList<Link>();
		
		for(Bundle bundle : checker.getBundles().values()) {
			try {
				Document plugin = bundle.getDocument("plugin.xml");
				
				if(plugin != null) {
					NodeList extensions = plugin.getElementsByTagName("extension");
					
					for(int i = 0; i < extensions.getLength(); i ++) {
						Element extension = (Element) extensions.item(i);
						
						// A bundle with two toc extensions yields two links with the same plugin
						// URI, and Entity equality is by URI.
						if(extension.getAttribute("point").equals("org.eclipse.help.toc")) {
							try {
								URI uri = this.getURI().resolve("topic/" + bundle.getId() + "/plugin.xml");
								links.add(new Link(
									this,
									new PluginEntity(checker, uri),
									null,
									bundle.getId()
								));
							} catch(IllegalArgumentException iae) {
								checker.log("Could not resolve plugin.xml in " + bundle, iae, Project.MSG_ERR);
							}
						}
					}
				}
			} catch(IOException ioe) {
				// A bad id is only logged, but an unreadable plugin.xml aborts the whole build.
				throw new BuildException("Could not read plugin.xml for " + bundle, ioe);
			}
		}
		
		return links;
	}
	
	public URI getURI() {
		return uri;
	}
}
