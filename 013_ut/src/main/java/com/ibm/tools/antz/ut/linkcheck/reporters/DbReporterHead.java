/*
 * Builds the HTML header shared by every report page: the text of the DbReporterHead.html
 * resource, followed by a summary block showing the directory, start and end times, duration,
 * optional URL and links to the six pages. Its public fields must be set before the first toString
 * call, because the result is cached and later changes to the fields are not reflected.
 */
package com.ibm.tools.antz.ut.linkcheck.reporters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;

public class DbReporterHead {

	/**
	 * Cache for the built header; it stays null until the first toString call.
	 */
	private String head;

	public long started, ended;
	public String url;
	public File eclipse_dir;

	/**
	 * Uses the default pattern and locale for the start and end times.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat();

	private static String escape(String s) {
		if (s == null) return s;
		StringBuilder b = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(ch);
			}
		}
		return b.toString();
	}

	@Override
	public String toString() {
		// Built only once per instance; each later call returns the cached string.
		if (head == null) {
			StringBuffer buffer = new StringBuffer();
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(DbReporterHead.class.getResourceAsStream("DbReporterHead.html")));
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					buffer.append(line + "\n");
				}
			} catch (IOException e) {
				throw new BuildException("Could not load page header");
			}
			// eclipse_dir must be non-null here. The duration uses integer division, so 12,345 ms
			// shows as 12 seconds. The URL line is left out when url is null. The six link targets
			// are the file names the page classes write.
			buffer.append("<div id=\"summary\"><b>Eclipse:</b> " + escape(eclipse_dir.toString()) + "<br/>"
					 + "<b>Started:</b> " + sdf.format(new Date(started)) + "<br/>"
					 + "<b>Ended:</b> " + sdf.format(new Date(ended)) + "<br/>"
					 + "<b>Duration:</b> " + ((ended - started) / 1000) + " seconds" + "<br/>"
					 + (url == null ? "" : ("<b>Infocenter:</b> <a href=\"" + escape(url) + "\">" + escape(url) + "</a><br/>"))
					 + "<ul>"
					 + "<li><a href=\"summary.html\">Summary</a></li>"
					 + "<li><a href=\"broken.html\">Broken links</a></li>"
					 + "<li><a href=\"warnings.html\">Warnings</a></li>"
					 + "<li><a href=\"bad.html\">Bad links</a></li>"
					 + "<li><a href=\"unchecked.html\">Unchecked links</a></li>"
					 + "<li><a href=\"all.html\">All links</a></li>"
					 + "</ul>"
					 + "</div>");
			head = buffer.toString();
		}
		return head;
	}
}
