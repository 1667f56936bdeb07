package com.ibm.tools.antz.ut.infocenter;

import org.apache.tools.ant.taskdefs.Ant;

/**
 * The location of the index.
 * 
 */
public class Index {

	private String dir;
	private String jar;
	private String locales;
	/**
	 * auto stays true until a dir or jar is given. index.auto is emitted only while it is still
	 * true.
	 */
	private boolean auto = true;

	public String getDir() {
		return dir;
	}

	/**
	 * The directory where the index will be produced.
	 * 
	 * @param dir
	 *            The directory to produce the index into.
	 */
	public void setDir(String dir) {
		this.dir = dir;
		auto = false;
	}

	public String getJar() {
		return jar;
	}

	/**
	 * The prebuilt index.jar to be used by the InfoCenter.
	 * 
	 * @param jar
	 *            The jar containing the index.jar to use.
	 */
	public void setJar(String jar) {
		this.jar = jar;
		auto = false;
	}

	/**
	 * The list of languages locales that the index should contain.
	 */
	public void setLocales(String locales) {
		this.locales = locales;
	}

	public String getLocales() {
		return locales;
	}

	public void validate() {
		// Nothing to validate
	}

	public void addProperties(Ant ant) {
		MakeInfocenter.addPropertyToAnt(ant, "index.jar", jar);
		MakeInfocenter.addPropertyToAnt(ant, "index.dir", dir);
		// Emitted only when neither dir nor jar was set.
		if (auto) {
			MakeInfocenter.addPropertyToAnt(ant, "index.auto", new Boolean(auto));
		}
		MakeInfocenter.addPropertyToAnt(ant, "index.locales", locales);
	}
};
