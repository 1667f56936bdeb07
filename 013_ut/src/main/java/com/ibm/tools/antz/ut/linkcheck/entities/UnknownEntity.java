/*
 * Holds only a URI; it yields no links, and test always reports it as unchecked with a fixed
 * message.
 */
package com.ibm.tools.antz.ut.linkcheck.entities;

import com.ibm.tools.antz.ut.linkcheck.reporters.Reporter;

import java.net.URI;

/**
 * Everything else. Always unchecked.
 */
public class UnknownEntity extends Entity {
	private URI uri;
	
	public UnknownEntity(URI uri) {
		this.uri = uri;
	}
	
	public URI getURI() {
		return uri;
	}
	
	public String getType() {
		return "unknown link";
	}
	
	public Reporter.ExtendedStatus test() {
		return new Reporter.ExtendedStatus(
			Reporter.Status.UNCHECKED,
			"Unknown entity"
		);
	}
}
