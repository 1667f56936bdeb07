/*
 * Ant task that starts a local info center and then announces it to listeners. It first fills in
 * project, build and description defaults from the enclosing Ant project. If IC_start.sh exists in
 * dir, it runs that script. It then publishes the port, project, build, description, friendly name
 * and bluegroups to the "Infocenter" topic on the ActiveMQ broker. A failure in either step is
 * logged as a warning and the build carries on.
 */
package com.ibm.tools.antz.ut;

import java.io.File;
import java.io.IOException;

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

public class StartInfocenter extends Task {

	/**
	 * Sent as given; if setPort is never called, the message carries 0.
	 */
	private int port = 0;
	private String dir = "";
	private String friendly_name = "";
	private String project = null;
	private String build = null;
	/**
	 * This class has no setter for the broker address, so messages always go to this local broker.
	 */
	private String mqUrl = "tcp://127.0.0.1:8014";
	private String desc = null;
	private String bluegroups = "";

	@Override
	public void execute() throws BuildException {

		if (project == null) {
			project = getProject().getName();
		}
		if (build == null) {
			build = "unknown";
		}
		if (desc == null) {
			desc = getProject().getDescription();
		}

		try {

			File directory = new File(dir);
			// Built by concatenation, so with the default empty dir this is "/IC_start.sh" at the
			// filesystem root.
			File script = new File(dir + "/IC_start.sh");
			if (script.exists()) {
				// An empty, non-null environment array means the script starts with no environment
				// variables rather than inheriting the build's.
				String[] envp = {};
				// pass the script as a single argument so a directory with spaces is not split
				Runtime.getRuntime().exec(new String[] { dir + "/IC_start.sh" }, envp, directory);
				// exec does not wait, so this logs once the process is launched, not once it has
				// finished.
				log("Infocenter started");
			} else {
				log("IC_start.sh doesn't exist", Project.MSG_WARN);
			}

		} catch (IOException e) {
			e.printStackTrace();
			log("Infocenter could not be started", Project.MSG_WARN);
		}

		ActiveMQConnection connection = null;
		try {

			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					mqUrl);
			connection = (ActiveMQConnection) connectionFactory
					.createConnection();
			connection.start();

			TopicSession topicSession = connection.createTopicSession(false,
					Session.AUTO_ACKNOWLEDGE);
			Topic topic = topicSession.createTopic("Infocenter");
			MessageProducer producer = topicSession.createProducer(topic);

			// The message has no body; all of its data is carried in its properties.
			Message message = topicSession.createMessage();
			message.setIntProperty("port", port);
			message.setStringProperty("project", project);
			message.setStringProperty("build", build);
			message.setStringProperty("description", desc);
			message.setStringProperty("friendly_name", friendly_name);
			message.setStringProperty("bluegroups", bluegroups);

			producer.send(message);

			connection.close();
			log("Infocenter register request sent");

		} catch (JMSException e) {
			e.printStackTrace();
			log("Infocenter could not be registered", Project.MSG_WARN);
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
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param dir
	 *            the dir to set
	 */
	public void setDir(String dir) {
		this.dir = dir;
	}

	/**
	 * The value is discarded; only a warning is logged.
	 */
	public void setHost(String host) {
		log("The host attribute has been deprecated.", Project.MSG_WARN);
	}

	/**
	 * @param friendly_name
	 *            the friendly_name to set
	 */
	public void setFriendly_name(String friendly_name) {
		this.friendly_name = friendly_name;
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
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @param bluegroups
	 *            the bluegroups to set
	 */
	public void setBluegroups(String bluegroups) {
		this.bluegroups = bluegroups;
	}
}
