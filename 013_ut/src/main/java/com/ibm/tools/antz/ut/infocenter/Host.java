package com.ibm.tools.antz.ut.infocenter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Ant;

/**
 * The object representing the deployment options for the Help Hierachy page.
 * 
 */
public class Host {

	protected Task parent;

	private String host;
	private Integer port = null;
	private String icpath = null;
	private String path;
	private String name;
	private String bluegroups = null;
	private String contacts = null;
	private String project = null;
	private String build = null;
	private String description = null;
	/**
	 * An empty string suppresses the header property in addProperties. A null value is still
	 * passed on.
	 */
	private String headermessage = "IBM Confidential";
	private long timestamp = -1;
	private boolean idoc = false;
	private String idoc_server = null;
	private String only_if = null;
	private String unless = null;

	/**
	 * The parent supplies the project used for property expansion and lookup in testIf and
	 * testUnless.
	 */
	public Host(Task parent) {
		this.parent = parent;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Set the hostname of the host where the InfoCenter will be deployed. This may
	 * be the special marker @HOSTNAME@.
	 * 
	 * @param host
	 *            The hostname or @HOSTNAME@
	 */
	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		// Unboxing throws NullPointerException if no port was set. validate() reports this case as
		// a BuildException.
		return port;
	}

	/**
	 * The port where the InfoCenter will be deployed on the host.
	 * 
	 * @param port
	 *            The HTTP port number.
	 */
	public void setPort(int port) {
		this.port = new Integer(port);
	}
	
	public String getIcPath() {
		return icpath;
	}

	/**
	 * The full path, relative to InfoCenter root URL, to the index page, eg: 'help/topic/index.jsp).
	 * 
	 * @param icpath
	 *            The path.
	 */
	public void setIcPath(String icpath) {
		this.icpath = icpath;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Set the full path, relative to the webserver root, of the InfoCenter's top level page.
	 * This may be the special marker @HELPHOME@.
	 * 
	 * @param path
	 *            The path.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	/**
	 * Set the name of the application, combined with the path in the Help Hierachy and the
	 * old_help redirect script.
	 * 
	 * @param name
	 *            The name of the application.
	 */
	public void setName(String name) {
		// This overwrites any path set earlier, so name "app" gives path "app/help". A path set
		// after the name replaces this default.
		this.name = name;
		// Also set as default for the Infocenter path attribute
		path = name + "/help";
	}

	public String getBluegroups() {
		return bluegroups;
	}

	/**
	 * The Bluegroups and their descriptions that have responsibility for this application.
	 * 
	 * @param bluegroups
	 *            List of bluegroups and descriptions. Format: "desc1=group1 desc2=group2".
	 */
	public void setBluegroups(String bluegroups) {
		this.bluegroups = bluegroups;
	}

	public String getContacts() {
		return contacts;
	}

	/**
	 * The contacts and their descriptions that have responsibility for this application.
	 * 
	 * @param contacts
	 *            List of contacts and descriptions. Format: "desc1=Name1 desc2=Name2".
	 */
	public void setContacts(String contacts) {
		this.contacts = contacts;
	}

	public String getProject() {
		return project;
	}

	/**
	 * The project this application places under the Help Hierchy page.
	 * 
	 * @param project
	 *            The name of the project.
	 */
	public void setProject(String project) {
		this.project = project;
	}

	public String getBuild() {
		return build;
	}

	/**
	 * The build project that produced this InfoCenter. This may be the special marker @BUILD.
	 * 
	 * @param build
	 *            The build project or @BUILD.
	 */
	public void setBuild(String build) {
		this.build = build;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A short description of the InfoCenter application.
	 * 
	 * @param description
	 *            The short description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Specify the timestamp in milliseconds that the build should be dated with. Defaults to -1.
	 * 
	 * @param timestamp
	 *            The timestamp in milliseconds.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getHeaderMessage() {
		return headermessage;
	}

	/**
	 * Optionally set the header message (or leave it empty) to show at the top of each page.
	 * Defaults to "IBM Confidential".
	 * 
	 * @param headermessage
	 *            The header message.
	 */
	public void setHeaderMessage(String headermessage) {
		this.headermessage = headermessage;
	}

	public boolean getIdoc() {
		return idoc;
	}

	/**
	 * Set whether the Help Hierarchy should link to iDoc. By default this is off (false).
	 * 
	 * @param idoc
	 */
	public void setIdoc(boolean idoc) {
		this.idoc = idoc;
	}

	public String getIdocServer() {
		return idoc_server;
	}

	/**
	 * Set the server that iDoc is hosted on.
	 * 
	 * @param idoc_server
	 */
	public void setIdocServer(String idoc_server) {
		this.idoc_server = idoc_server;
	}

	/**
	 * Configure whether the information relating to this Host (and any of its children) should be
	 * supplied based on the presence of a property. When set, this host will only be used to
	 * generate the properties files when the property is <b>set</b>.
	 */
	public void setIf(String only_if) {
		this.only_if = only_if;
	}

	/**
	 * Configure whether the information relating to this Host (and any of its children) should be
	 * supplied based on the presence of a property. When set, this host will <b>only</b> be used to
	 * generate the properties files if the property is <b>not set</b>.
	 */
	public void setUnless(String unless) {
		this.unless = unless;
	}

	/**
	 * Checks only the required attributes. icpath, the descriptive fields and the iDoc settings
	 * are optional.
	 */
	public void validate() {
		if (host == null) {
			throw new BuildException("No hostname supplied");
		}
		if (port == null) {
			throw new BuildException("No port supplied");
		}
		// Because setName also fills path, supplying either attribute passes this check.
		if ((name == null) && (path == null)) {
			throw new BuildException("No name or path supplied");
		}
	}

	public void addProperties(Ant ant) {
		// Do not emit property values for hosts that are compiled out.
		if (!testIf() || !testUnless()) {
			return;
		}

		MakeInfocenter.addPropertyToAnt(ant, "infocenter.host", host);
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.port", port);
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.icpath", icpath);
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.path", path);
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.bluegroups", bluegroups);
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.contacts", contacts);
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.project", project);
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.build", build);
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.description", description);
		// The timestamp is always passed on, as -1 when it was not set.
		MakeInfocenter.addPropertyToAnt(ant, "infocenter.timestamp", timestamp);
		if (!"".equals(headermessage)) {
			MakeInfocenter.addPropertyToAnt(
				ant, "infocenter.headermessage", headermessage);
		}
		// iDoc is emitted only when true. When false the property is left out rather than set to
		// "false".
		if (idoc) {
			MakeInfocenter.addPropertyToAnt(ant, "idoc", "true");
		}
		// Passed on even when idoc is false.
		MakeInfocenter.addPropertyToAnt(ant, "idoc.server", idoc_server);
	}

	/**
	 * Return false when the current set has a <code>only_if</code> defined, and it is not set.
	 * 
	 * @return True if the current set has not a <code>only_if</code> defined OR if it has one
	 *         defined and it is set.
	 */
	private boolean testIf() {
		if (only_if != null) {
			String test = parent.getProject().replaceProperties(only_if);
			if (parent.getProject().getProperty(test) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Return false when the current set has a <code>unless</code> defined, and it is set.
	 * 
	 * @return True if the current set has not an <code>unless</code> defined OR if it has one
	 *         defined and it is not set.
	 */
	private boolean testUnless() {
		if (unless != null) {
			// The property name is expanded first. Any value, even an empty one, counts as set.
			String test = parent.getProject().replaceProperties(unless);
			if (parent.getProject().getProperty(test) == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

}
