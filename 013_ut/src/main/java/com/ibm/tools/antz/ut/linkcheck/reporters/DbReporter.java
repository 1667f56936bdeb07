/*
 * Records the entities, links and fragments found by a link check into an embedded H2 database
 * under report_dir/database, and at the end turns that database into six HTML report pages. The
 * constructor loads the driver, deletes any previous database directory through an Ant Delete task
 * and runs the dbreporter.sql script to create the schema. While checking runs, each calling
 * thread writes through its own connection, kept in a ThreadLocal and also in a shared
 * synchronized set. complete() must be called once, after all other calls: it renders every page
 * on a separate connection, copies the icons and then closes every per-thread connection.
 */
package com.ibm.tools.antz.ut.linkcheck.reporters;

import com.ibm.tools.antz.ut.linkcheck.IehsLinkCheck;
import com.ibm.tools.antz.ut.linkcheck.Link;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Delete;

/**
 * An implementation of a Reporter that records entities, links and fragments into an H2 database
 * and generates HTML reports from it.
 */

public class DbReporter implements Reporter {

	/**
	 * Directory that receives the HTML pages; it is also the parent of the database directory.
	 */
	private File report_dir;
	/**
	 * H2 files are named "database" inside this directory, so the JDBC URL ends in
	 * report_dir/database/database.
	 */
	private File database_dir;
	/**
	 * Passed to the page header, which shows it as a link only when it is non-null.
	 */
	private String url;
	private File eclipse_dir;
	/**
	 * Taken at construction; complete() subtracts it from the end time to print the run duration.
	 */
	private long started;

	/**
	 * The order matters: the driver is loaded first, then the old directory is deleted, and only
	 * then is the schema script run, so rows from an earlier run never reach the new report.
	 */
	public DbReporter(IehsLinkCheck checker, File report_dir, String url, File eclipse_dir) {
		this.report_dir = report_dir;
		this.url = url;
		this.eclipse_dir = eclipse_dir;
		started = System.currentTimeMillis();


		// Load the driver
		try {
			// Loading the class registers the driver with DriverManager; if the jar is absent the
			// whole build fails here.
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw new BuildException("H2 not available", e);
		}

		// Delete the old database
		report_dir.mkdirs();
		database_dir = new File(report_dir, "database");
		if (database_dir.exists()) {
			// Binding to the checker task ties the delete to that task's project, so it runs and
			// logs as part of the same build.
			Delete delete = new Delete();
			delete.bindToOwner(checker);
			delete.setDir(database_dir);
			delete.perform();
		}

		createDatabase();
	}

	/**
	 * Holds every per-thread connection so that closeDatabase can reach the connections of other
	 * threads; it is synchronized because several threads may open connections at once.
	 */
	private Set<Connection> connections = Collections.synchronizedSet(new HashSet<Connection>());
	private ThreadLocal<Connection> thread_connections = new ThreadLocal<Connection>();
	/**
	 * Opens a connection the first time a thread calls it and returns the same one afterwards.
	 * Auto-commit is on, so each write is visible to other connections at once.
	 */
	private Connection getThreadConnection() throws SQLException {
		Connection c = thread_connections.get();
		if (c == null) {
			c = getConnection();
			connections.add(c);
			thread_connections.set(c);
		}
		return c;
	}

	/**
	 * Returns the generated ID of the new row; callers pass that ID back as the entity handle to
	 * setStatus and addFragment.
	 */
	public int addEntity(URI uri, String type) {
		try {
			Connection c = getThreadConnection();
			PreparedStatement s = c.prepareStatement("INSERT INTO ENTITIES (URI, TYPE) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS);
			s.setString(1, uri.toString());
			s.setString(2, type);
			s.execute();
			ResultSet keys = s.getGeneratedKeys();
			// One insert yields exactly one generated key, so the single next() is all that is
			// needed.
			keys.next();
			int key = keys.getInt(1);
			keys.close();
			s.close();
			return key;
		} catch (SQLException e) {
			throw new BuildException("Could not insert entity into database", e);
		}
	}

	/**
	 * Delegates with null comments, so COMMENTS is set to NULL and any earlier comment on that row
	 * is replaced.
	 */
	public void setStatus(int entity, Reporter.Status status) {
		setStatus(entity, new ExtendedStatus(status, null));
	}

	public void hasLinks(int entity, boolean links) {
		// Deliberately unsupported
	}

	public void hasFragments(int entity, boolean fragments) {
		// Deliberately unsupported
	}

	/**
	 * Updates the row by its ID; an ID that matches no row updates nothing and raises no error.
	 */
	public void setStatus(int entity, ExtendedStatus status) {
		try {
			Connection c = getThreadConnection();
			PreparedStatement s = c.prepareStatement("UPDATE ENTITIES SET STATUS = ?, COMMENTS = ? WHERE ID = ?");
			s.setString(1, status.getStatus().toString());
			s.setString(2, status.getComments());
			s.setInt(3, entity);
			s.execute();
			s.close();
		} catch (SQLException e) {
			throw new BuildException("Could not insert link into database", e);
		}
	}

	/**
	 * The entity parameter is not used: the link is stored under its source URI string, and the
	 * pages later join on URIs rather than on IDs.
	 */
	public void addLink(int entity, Link link) {
		try {
			Connection c = getThreadConnection();
			if (link.isGood()) {
				// GOOD is not set here, so good links take whatever default the schema gives that
				// column.
				PreparedStatement s = c.prepareStatement("INSERT INTO LINKS (SOURCE_URI, DEST_URI, FRAGMENT, TEXT) VALUES (?,?,?,?)");
				s.setString(1, link.getSource().getURI().toString());
				s.setString(2, link.getDestination().getURI().toString());
				s.setString(3, link.getFragment());
				s.setString(4, link.getText());
				s.execute();
				s.close();
			} else {
				// Unparsable links have no destination, so DEST_URI stays NULL; the all-links page
				// uses that NULL to print them as bad links.
				PreparedStatement s = c.prepareStatement("INSERT INTO LINKS (SOURCE_URI, GOOD, TEXT) VALUES (?,?,?)");
				s.setString(1, link.getSource().getURI().toString());
				s.setBoolean(2, false);
				s.setString(3, link.getText());
				s.execute();
				s.close();
			}
		} catch (SQLException e) {
			throw new BuildException("Could not insert link into database", e);
		}

	}

	/**
	 * Stored by entity ID rather than by URI, unlike links.
	 */
	public void addFragment(int entity, String fragment) {
		try {
			Connection c = getThreadConnection();
			PreparedStatement s = c.prepareStatement("INSERT INTO FRAGMENTS (ENTITY_ID, FRAGMENT) VALUES (?,?)");
			s.setInt(1, entity);
			s.setString(2, fragment);
			s.execute();
			s.close();
		} catch (SQLException e) {
			throw new BuildException("Could not insert fragment into database", e);
		}
	}

	public void complete(int entity) {
		// Do nothing
	}

	/**
	 * Uses a fresh connection rather than a thread connection, and closes it before the per-thread
	 * connections are closed at the end. Both IO and SQL failures are wrapped in BuildException.
	 */
	public void complete() {

		long ended = System.currentTimeMillis();

		// One head object is shared by every page; its toString caches the header, so all pages
		// carry the same text.
		DbReporterHead head = new DbReporterHead();
		head.started = started;
		head.ended = ended;
		head.eclipse_dir = eclipse_dir;
		head.url = url;
		try {
			Connection c = getConnection();
			new DbReporterSummary(report_dir, head, c);
			new DbReporterBroken(report_dir, head, c);
			new DbReporterBad(report_dir, head, c);
			new DbReporterWarnings(report_dir, head, c);
			new DbReporterUnchecked(report_dir, head, c);
			new DbReporterAll(report_dir, head, c);
			c.close();

			copyResource("error.gif", new File(report_dir, "error.gif"));
			copyResource("warning.gif", new File(report_dir, "warning.gif"));
			copyResource("ok.gif", new File(report_dir, "ok.gif"));
		} catch (IOException e) {
			throw new BuildException("Could not generate report", e);
		} catch (SQLException e) {
			throw new BuildException("Could not generate report", e);
		}

		closeDatabase();
	}

	/**
	 * Copies the resource one byte at a time; the name is looked up relative to the Reporter
	 * class, which sits in the same package.
	 */
	private static void copyResource(String resource, File output) throws IOException {
		InputStream is = Reporter.class.getResourceAsStream(resource);
		OutputStream os = new FileOutputStream(output);

		for (int x; (x = is.read()) != -1; )
			os.write(x);

		is.close();
		os.close();
	}

	/**
	 * Opening the first connection makes H2 create the database files; the script then builds the
	 * tables.
	 */
	private void createDatabase() {
		try {
			Connection c = getConnection();
			runSQLinResource(c, "dbreporter.sql");
			c.close();
		} catch (Exception e) {
			throw new BuildException("Exception creating database", e);
		}

	}

	/**
	 * Close failures are ignored so that one bad connection does not stop the remaining ones from
	 * closing.
	 */
	private void closeDatabase() {
		for (Connection c : connections) {
			try {
				c.close();
			} catch (SQLException e) {
				// Not much we can do
			}
		}
	}

	/**
	 * Drops lines that start with "--", joins the rest with spaces and splits on ";". For example,
	 * "CREATE TABLE A (X INT);", "-- note" and "CREATE TABLE B (Y INT);" become two statements.
	 * The script must therefore use ";" only to end statements, and a comment is recognised only
	 * when "--" starts the line with no indent.
	 */
	private static void runSQLinResource(Connection database, String resource) throws SQLException, IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				DbReporter.class.getResourceAsStream(resource)));
		StringBuffer sql = new StringBuffer();
		String line;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("--") == false) {
				sql.append(line + " ");
			}
		}
		Statement s = database.createStatement();
		for (String statement : sql.toString().split(";")) {
			try {
				// Skips empty pieces, such as the whitespace after the final ";".
				if (statement.trim().equals("") == false)
					s.execute(statement);
			} catch (SQLException e) {
				throw new BuildException("SQLException creating database", e);
			}
		}
	}

	/**
	 * Calls mkdirs every time, so the directory exists even right after the constructor has
	 * deleted it. Auto-commit makes every insert or update permanent as soon as it runs.
	 */
	public Connection getConnection() throws SQLException {
		database_dir.mkdirs();
		Connection c = DriverManager.getConnection("jdbc:h2:" + new File(database_dir, "database"));
		c.setAutoCommit(true);
		return c;
	}

}
