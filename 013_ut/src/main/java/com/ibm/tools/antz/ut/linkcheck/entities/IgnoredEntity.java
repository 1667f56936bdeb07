/*
 * Marks a target the checker was told to skip: it has no links, and test always reports it as
 * unchecked with a fixed message.
 */
package com.ibm.tools.antz.ut.linkcheck.entities;

import com.ibm.tools.antz.ut.linkcheck.reporters.Reporter;

import java.net.URI;

/**
 * resources we don't try and validate
 */
public class IgnoredEntity extends Entity {
	private URI uri;
	
	public IgnoredEntity(URI uri) {
		this.uri = uri;
	}
	
	public URI getURI() {
		return uri;
	}
	
	public String getType() {
		return "ignored link";
	}
	
	public Reporter.ExtendedStatus test() {
		return new Reporter.ExtendedStatus(
			Reporter.Status.UNCHECKED,
			"The link checker was configured to ignore this entity."
		);
	}
}
