/*
 * Stands for an external HTTP(S) target that is never fetched: it has no links, and test reports
 * it as unchecked.
 */
package com.ibm.tools.antz.ut.linkcheck.entities;

import com.ibm.tools.antz.ut.linkcheck.IehsLinkCheck;
import com.ibm.tools.antz.ut.linkcheck.reporters.Reporter;

import java.net.URI;

/**
 * External HTTP(S) resources. Always reported as unchecked.
 */
public class HttpEntity extends Entity {
	private IehsLinkCheck checker;
	private URI uri;
	
	public HttpEntity(IehsLinkCheck checker, URI uri) {
		this.checker = checker;
		this.uri = uri;
	}
	
	public URI getURI() {
		return uri;
	}
	
	public String getType() {
		return "external link";
	}
	
	public Reporter.ExtendedStatus test() {
		// The checker's external flag only picks the message; both branches return UNCHECKED.
		if(checker.getExternal()) {
			return new Reporter.ExtendedStatus(
				Reporter.Status.UNCHECKED,
				"External link checking not implemented."
			);
		} else {
			return new Reporter.ExtendedStatus(
				Reporter.Status.UNCHECKED,
				"External link checking disabled."
			);
		}
	}
}
