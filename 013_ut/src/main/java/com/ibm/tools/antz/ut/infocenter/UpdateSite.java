package com.ibm.tools.antz.ut.infocenter;

import org.apache.tools.ant.taskdefs.Ant;

/**
 * The update site the InfoCenter offers.
 * 
 */
public class UpdateSite {

	private String name;
	private String url;

	/**
	 * The name of the update site shown to users.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The URL of the update site.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public void validate() {
		// Nothing to validate
	}

	public void addProperties(Ant ant) {
		MakeInfocenter.addPropertyToAnt(ant, "updatesite.name", name);
		MakeInfocenter.addPropertyToAnt(ant, "updatesite.url", url);
	}
};
