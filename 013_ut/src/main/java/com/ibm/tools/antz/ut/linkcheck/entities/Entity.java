package com.ibm.tools.antz.ut.linkcheck.entities;

import com.ibm.tools.antz.ut.linkcheck.Link;
import com.ibm.tools.antz.ut.linkcheck.reporters.Reporter;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

/**
 * An entity represents something addressable by a URI, can be tested for validity,
 * and can be mined for links.
 */
public abstract class Entity {
	public abstract String getType();
	public abstract URI getURI();
	
	public abstract Reporter.ExtendedStatus test();
	
	/**
	 * Null means this entity yields no links; process reports that as hasLinks false, unlike an
	 * empty collection.
	 */
	public Collection<Link> getLinks() {
		return null;
	}
	
	public Collection<String> getFragments() {
		return null;
	}
	
	
	// convenience
	
	public Collection<Link> process(Reporter reporter, boolean target_only) throws IOException {
		// The entry is added and tested first, and complete runs in finally even when getLinks
		// throws.
		int entity = reporter.addEntity(this.getURI(), this.getType());
		reporter.setStatus(entity, this.test());
		
		try {
			// don't go grabbing the links if we don't need to
			Collection<Link> links = null;	
			// With target_only, links are never gathered and null is returned.
			if(!target_only) {
				links = this.getLinks();
			}
			
			reporter.hasLinks(entity, links != null);
			if(links != null) {
				for(Link link : links) { reporter.addLink(entity, link); }
			}
			
			Collection<String> fragments = this.getFragments();
			reporter.hasFragments(entity, fragments != null);
			if(fragments != null) {
				for(String fragment : fragments) { reporter.addFragment(entity, fragment); }
			}
			
			return links;
		} finally {
			reporter.complete(entity);
		}
	}
	
	/**
	 * Equality and hash use only the URI, so different entity types at one URI are equal.
	 */
	public boolean equals(Object o) {
		if(o instanceof Entity) {
			return this.getURI().equals(((Entity) o).getURI());
		}
		
		return false;
	}
	
	public int hashCode() {
		return this.getURI().hashCode();
	}
}
