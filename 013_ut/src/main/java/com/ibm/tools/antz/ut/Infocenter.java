/*
 * Builds an XML document whose infocenter root holds url, project, build, description,
 * build_number and build_timestamp elements, and sends it by HTTP PUT to the register URL. Unset
 * attributes fall back to the Ant project's name and description, Util.getBuildName() and the
 * current time. build_number has no fallback. Any failure, including any response other than 200,
 * ends the build with a BuildException.
 */
package com.ibm.tools.antz.ut;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Infocenter extends Task {

	private URL registerURL = null;
	private String url = null;
	private String build = null;
	private String buildNumber = null;
	private String buildTimestamp = null;
	private String description = null;
	private String project = null;

	@Override
	public void execute() throws BuildException {
		try {
			// Prepare XML document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();

			Element infocenter = doc.createElement("infocenter");
			doc.appendChild(infocenter);
			
			// This check sits inside the try, so its BuildException is caught below and rethrown
			// wrapped, with the same message.
			if (url == null) throw new BuildException("URL must be specified");			
			Element e = doc.createElement("url");
			e.setTextContent(url);
			infocenter.appendChild(e);
			e = doc.createElement("project");
			e.setTextContent(project != null ? project : getProject().getName());
			infocenter.appendChild(e);
			e = doc.createElement("build");
			e.setTextContent(build != null ? build : Util.getBuildName());
			infocenter.appendChild(e);
			e = doc.createElement("description");
			e.setTextContent(description != null ? description : getProject().getDescription());
			infocenter.appendChild(e);
			e = doc.createElement("build_number");
			e.setTextContent(buildNumber);
			infocenter.appendChild(e);
			e = doc.createElement("build_timestamp");
			// java.sql.Timestamp's toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff in the
			// JVM's default time zone.
			e.setTextContent(buildTimestamp != null ? buildTimestamp : new Timestamp(System.currentTimeMillis()).toString());
			infocenter.appendChild(e);
			

			URLConnection connection = registerURL.openConnection();
			// When the connection is not HTTP, nothing is sent and the task ends without error.
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				http.setRequestMethod("PUT");
				http.setDoOutput(true);
				
				Source source = new DOMSource(doc);
				OutputStream os = http.getOutputStream();
				Result result = new StreamResult(os);
	
				Transformer xformer = TransformerFactory.newInstance()
						.newTransformer();
				// Serializes the DOM straight into the request body. The body is complete once the
				// stream is closed, which happens before the response code is read.
				xformer.setOutputProperty(OutputKeys.INDENT, "yes");
				xformer.transform(source, result);
				os.close();
				String message = http.getResponseCode() + " : "
						+ http.getResponseMessage();
				log(message);
				// Only 200 counts as success, so other 2xx codes such as 201 or 204 also fail the
				// build.
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new BuildException("Invalid http response " + message);
				}
				http.disconnect();
			}
		} catch (Exception ex) {
			// Wraps parser, transformer and IO failures alike, so Ant reports each of them as a
			// build failure.
			throw new BuildException(ex.getMessage(), ex);
		}

	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setRegisterUrl(URL registerURL) {
		this.registerURL = registerURL;
	}
	
	public void setBuild(String build) {
		this.build = build;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public void setBuildTimestamp(String buildTimestamp) {
		this.buildTimestamp = buildTimestamp;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProject(String project){
		this.project = project;
	}
}
