/*
 * Writes summary.html with four counts: entities, links, broken links and bad links. It runs the
 * four queries one after another on a single Statement, closing each result before running the
 * next.
 */
package com.ibm.tools.antz.ut.linkcheck.reporters;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbReporterSummary {

	public DbReporterSummary(File report_dir, DbReporterHead head, Connection c) throws IOException, SQLException {
		File output = new File(report_dir, "summary.html");
		Writer writer = new FileWriter(output);
		writer.append(head.toString());
		writer.append("<h1>Summary</h1>");
		Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs;
		rs = s.executeQuery("SELECT COUNT(*) FROM ENTITIES");
		rs.next();
		// COUNT(*) always returns exactly one row, so next() needs no check.
		writer.append("<b>Entities:</b> " + rs.getInt(1) + "<br />");
		rs.close();
		rs = s.executeQuery("SELECT COUNT(*) FROM LINKS");
		rs.next();
		writer.append("<b>Links:</b> " + rs.getInt(1) + "<br />");
		rs.close();
		// Counts link rows, not distinct targets: a missing page linked from three places adds 3.
		// The WHERE clause on ENTITIES drops links whose destination has no entity row.
		rs = s.executeQuery("SELECT COUNT(*) FROM LINKS LEFT JOIN ENTITIES ON ENTITIES.URI = LINKS.DEST_URI WHERE ENTITIES.STATUS='DOES_NOT_EXIST'");
		rs.next();
		writer.append("<b>Broken links:</b> " + rs.getInt(1) + "<br />");
		rs.close();
		// Counts the links stored as unparsable.
		rs = s.executeQuery("SELECT COUNT(*) FROM LINKS WHERE GOOD = 0");
		rs.next();
		writer.append("<b>Bad links:</b> " + rs.getInt(1) + "<br />");
		rs.close();
		s.close();

		writer.append("</body></html>");
		writer.close();
	}
}
