/*
 * Writes warnings.html, which lists each entity whose status is WARNING together with the pages
 * that link to it. The query LEFT JOINs ENTITIES to LINKS on the destination URI, so there is one
 * row per incoming link, and an entity with no incoming links still gives one row with null source
 * and text. Rows are sorted by entity URI; each new URI closes the previous list and opens a
 * section, and the last section is closed after the loop.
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

public class DbReporterWarnings {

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

	public DbReporterWarnings(File report_dir, DbReporterHead head, Connection c) throws IOException, SQLException {
		File output = new File(report_dir, "warnings.html");
		Writer writer = new FileWriter(output);
		writer.append(head.toString());
		writer.append("<h1>Warnings</h1>");
		writer.append("<p>These links have been checked and have warnings.</p>");
		PreparedStatement statement = c.prepareStatement("SELECT ENTITIES.URI, ENTITIES.TYPE, ENTITIES.COMMENTS, LINKS.SOURCE_URI, LINKS.TEXT "
			 + "FROM ENTITIES "
			 + "LEFT JOIN LINKS ON LINKS.DEST_URI = ENTITIES.URI "
			 + "WHERE ENTITIES.STATUS = 'WARNING'"
			 + "ORDER BY ENTITIES.URI", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = statement.executeQuery();
		String current_uri = null;
		while (rs.next()) {
			String uri = rs.getString(1);
			String type = rs.getString(2);
			String comments = rs.getString(3);
			String source = rs.getString(4);
			String text = rs.getString(5);
			// Detects the start of a new entity's group in the sorted rows.
			if (uri.equals(current_uri) == false) {
				if (current_uri != null) writer.append("</ul></div>");
				current_uri = uri;
				writer.append("<div class=\"entity\"><h2>");
				writer.append(escape(uri));
				writer.append("</h2><p>This ");
				writer.append(escape(type));
				writer.append(" has a warning.");
				// Appends the warning's comments only when the status carried any.
				if (comments != null) writer.append(" " + escape(comments));
				writer.append("</p>");
				writer.append("<p>It is linked to by:</p><ul>");
			}
			writer.append("<li>");
			writer.append(escape(source));
			writer.append(" (as: ");
			writer.append(escape(text));
			writer.append(")");
			writer.append("</li>");
		}
		rs.close();
		statement.close();
		// Exactly one of the next two lines runs, depending on whether any rows were read.
		if (current_uri != null) writer.append("</ul></div>");
		if (current_uri == null) writer.append("<p>This link check found no links with warnings.</p>");

		writer.append("</body></html>");
		writer.close();
	}
}
