/*
 * Writes all.html, which lists every stored link grouped by the page that contains it. The query
 * joins LINKS to ENTITIES twice: as SOURCE to get the containing page's type, and as DEST to get
 * the target's status. Rows are sorted by source URI and then status, so a change of source URI
 * starts a new section. The list of the previous section is closed whenever a new one begins, and
 * once more after the loop.
 */
package com.ibm.tools.antz.ut.linkcheck.reporters;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbReporterAll {

	/**
	 * Replaces the five HTML-special characters and passes null through unchanged; for example,
	 * a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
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

	public DbReporterAll(File report_dir, DbReporterHead head, Connection c) throws IOException, SQLException {
		File output = new File(report_dir, "all.html");
		Writer writer = new FileWriter(output);
		writer.append(head.toString());
		writer.append("<h1>All links</h1>");
		writer.append("<p>This reports all the links found.</p>");

		PreparedStatement statement = c.prepareStatement("SELECT LINKS.SOURCE_URI, LINKS.DEST_URI, LINKS.TEXT, SOURCE.TYPE, DEST.STATUS "
			 + "FROM LINKS "
				 + "LEFT JOIN ENTITIES AS SOURCE ON SOURCE.URI = LINKS.SOURCE_URI "
				 + "LEFT JOIN ENTITIES AS DEST ON DEST.URI = LINKS.DEST_URI "
				 + "ORDER BY LINKS.SOURCE_URI, DEST.STATUS", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = statement.executeQuery();
		// Stays null until the first row arrives; it marks group boundaries and, after the loop,
		// shows whether there were any rows at all.
		String current_uri = null;
		while (rs.next()) {
			String uri = rs.getString(1);
			String dest = rs.getString(2);
			String text = rs.getString(3);
			String type = rs.getString(4);
			String status = rs.getString(5);
			// Because of the sort, equal URIs arrive next to each other; a new URI closes the
			// previous list, except on the first row.
			if (uri.equals(current_uri) == false) {
				if (current_uri != null) writer.append("</ul></div>");
				current_uri = uri;
				writer.append("<div class=\"entity\"><h2>");
				writer.append(escape(uri));
				writer.append("</h2><p>This ");
				writer.append(escape(type));
				writer.append(" contains the following links:</p><ul>");
			}
			// DEST_URI is null only for links stored as not good, and those rows take the "Bad
			// link" branch.
			if (dest != null) {
				writer.append("<li>");
				// Status is null when the destination has no ENTITIES row or never had a status
				// set; Writer.append writes a null value as the text "null".
				writer.append(escape(status));
				writer.append(": ");
				writer.append(escape(dest));
				writer.append(" (as: ");
				writer.append(escape(text));
				writer.append(")");
				writer.append("</li>");
			} else {
				writer.append("<li>Bad link: ");
				writer.append(escape(text));
				writer.append("</li>");
			}
		}
		rs.close();
		statement.close();
		// Exactly one of the next two lines runs: it either closes the last open section or
		// reports that there are no links.
		if (current_uri != null) writer.append("</ul></div>");
		if (current_uri == null) writer.append("<p>This link check found no links</p>");

		writer.append("</body></html>");
		writer.close();

	}

}
