package com.ibm.tools.antz.ut;

import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task that publishes one message with the infocenter details to the Infocenter topic on the
 * broker at mqUrl.
 */
public class RegisterInfocenter extends Task {

	private String host = null;
	private int port = -1;
	private String icpath = "";
	private String directory = null;
	private String version = null;
	private String path = null;
	private String bluegroups = null;
	private String contacts = null;
	private String project = null;
	private String build = null;
	private String description = null;
	private long timestamp = -1;
	/**
	 * mqUrl has no setter, so the message always goes to the local host on port 8014.
	 */
	private String mqUrl = "tcp://127.0.0.1:8014";

	@Override
	public void execute() throws BuildException {

		// port is the only required attribute, and -1 marks it unset.
		if (port == -1) {
			throw new BuildException(
					"Must set a port to register the information center");
		}

		if (path == null) {
			// Without a path the port stands in, e.g. port 8080 gives path "8080".
			path = Integer.toString(port);
		}

		if (project == null) {
			project = getProject().getName();
		}
		if (description == null) {
			description = getProject().getDescription();
		}
		// -1 marks the timestamp unset; the current time in milliseconds is used instead.
		if (timestamp == -1) {
			Date date = new Date();
			timestamp = date.getTime();
		}

		ActiveMQConnection connection = null;
		try {

			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					mqUrl);
			connection = (ActiveMQConnection) connectionFactory
					.createConnection();
			connection.start();

			// Not transacted, so the send takes effect without a commit.
			TopicSession topicSession = connection.createTopicSession(false,
					Session.AUTO_ACKNOWLEDGE);
			Topic topic = topicSession.createTopic("Infocenter");
			MessageProducer producer = topicSession.createProducer(topic);

			Message message = topicSession.createMessage();
			// message-version 2 lets receivers tell this layout apart. Unset string attributes are
			// sent as null.
			message.setIntProperty("message-version", 2);
			message.setStringProperty("host", host);
			message.setIntProperty("port", port);
			message.setStringProperty("icpath", icpath);
			message.setStringProperty("directory", directory);
			message.setStringProperty("version", version);
			message.setStringProperty("path", path);
			message.setStringProperty("bluegroups", bluegroups);
			message.setStringProperty("contacts", contacts);
			message.setStringProperty("project", project);
			message.setStringProperty("build", build);
			message.setStringProperty("description", description);
			message.setLongProperty("timestamp", timestamp);

			producer.send(message);

			// On a JMS failure the catch logs the error and closes the connection, and the build
			// carries on.
			connection.close();
			log("Infocenter register request sent");

		} catch (JMSException e) {
			e.printStackTrace();
			log("Infocenter could not be registered", Project.MSG_ERR);
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException e2) {
					// the failure that matters has been logged above
				}
			}
		}
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param icpath
	 *            the icpath to set
	 */
	public void setIcPath(String icpath) {
		this.icpath = icpath;
	}

	/**
	 * @param directory
	 *            the directory to set
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @param bluegroups
	 *            the bluegroups to set
	 */
	public void setBluegroups(String bluegroups) {
		this.bluegroups = bluegroups;
	}

	/**
	 * @param contacts
	 *            the contacts to set
	 */
	public void setContacts(String contacts) {
		this.contacts = contacts;
	}

	/**
	 * @param project
	 *            the project to set
	 */
	public void setProject(String project) {
		this.project = project;
	}

	/**
	 * @param build
	 *            the build to set
	 */
	public void setBuild(String build) {
		this.build = build;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
