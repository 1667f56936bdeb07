/*
 * Writes bad.html, which lists the links stored with GOOD = 0 (those that could not be parsed),
 * grouped by the page containing them. The query takes each source page's type from ENTITIES
 * through a LEFT JOIN, so a source with no entity row still appears, with a null type. Rows are
 * sorted by source URI so that each page's links are contiguous; a new URI closes the previous
 * list and opens a new section, and the last section is closed after the loop.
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

public class DbReporterBad {

	/**
	 * Escapes the five HTML-special characters; null is returned as null.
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

	public DbReporterBad(File report_dir, DbReporterHead head, Connection c) throws IOException, SQLException {
		File output = new File(report_dir, "bad.html");
		Writer writer = new FileWriter(output);
		writer.append(head.toString());
		writer.append("<h1>Bad links</h1>");
		writer.append("<p>These links could not be parsed as valid uris.</p>");
		PreparedStatement statement = c.prepareStatement("SELECT LINKS.SOURCE_URI, LINKS.TEXT, ENTITIES.TYPE "
			 + "FROM LINKS "
			 + "LEFT JOIN ENTITIES ON ENTITIES.URI = LINKS.SOURCE_URI "
			 + "WHERE LINKS.GOOD = 0 "
			 + "ORDER BY LINKS.SOURCE_URI", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = statement.executeQuery();
		String current_uri = null;
		while (rs.next()) {
			String uri = rs.getString(1);
			String text = rs.getString(2);
			String type = rs.getString(3);
			// Sorting makes each source URI contiguous, so comparing with the previous URI is
			// enough to detect a new group.
			if (uri.equals(current_uri) == false) {
				if (current_uri != null) writer.append("</ul></div>");
				current_uri = uri;
				writer.append("<div class=\"entity\"><h2>");
				writer.append(escape(uri));
				writer.append("</h2><p>This ");
				writer.append(escape(type));
				writer.append(" contains the following unparsable links:</p><ul>");
			}
			// Only the raw link text is listed, because bad links have no destination.
			writer.append("<li>");
			writer.append(escape(text));
			writer.append("</li>");
		}
		rs.close();
		statement.close();
		// A null current_uri after the loop means the query returned no rows.
		if (current_uri != null) writer.append("</ul></div>");
		if (current_uri == null) writer.append("<p>This link check found no unparsable links</p>");

		writer.append("</body></html>");
		writer.close();
	}

}
