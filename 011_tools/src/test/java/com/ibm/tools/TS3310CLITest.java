/*
 * Each test runs TS3310CLI in a child JVM, with this JVM's class path and a per-test working
 * directory, because the CLI ends with System.exit. The CLI works against a TapeLibraryStandIn
 * that is started fresh before each test and stopped after. A PKCS12 key pair is made once with
 * keytool. This JVM serves with it through the javax.net.ssl.keyStore properties, and the child is
 * pointed at it through trustStore options. run returns the child's merged output and stores its
 * status in exitCode. cli adds address and login and requires status 0. assertRow finds a
 * comma-separated row by its leading cells.
 */
package com.ibm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tapelibrary.TapeLibraryStandIn;

/** Runs the CLI as a child java process (it ends with System.exit) against a fresh stand-in library over HTTPS. */
class TS3310CLITest {
	/**
	 * The static directory holds the key store for all tests. The instance directory is the CLI's
	 * working directory, where volsers.txt and TS3310CLI.log are written.
	 */
	@TempDir
	static Path keys;
	@TempDir
	Path dir;
	private TapeLibraryStandIn library;
	private int exitCode;
	/** The CLI's JVM options: it trusts the certificate of the stand-in. */
	private final List<String> trust = new ArrayList<>(List.of("-Djavax.net.ssl.trustStore=" + keys.resolve("library.p12"),
			"-Djavax.net.ssl.trustStorePassword=changeit"));

	/** Makes the stand-in's key pair, for 127.0.0.1 and localhost, and has this JVM's stand-ins serve it. */
	@BeforeAll
	static void makeKeyStore() throws Exception {
		String store = keys.resolve("library.p12").toString();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", store, "-storepass", "changeit", "-alias", "library", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The default SSL context reads these properties when it is first built, so they must be
		// set before any HTTPS server in this JVM starts.
		System.setProperty("javax.net.ssl.keyStore", store);
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
	}

	@BeforeEach
	void startLibrary() throws Exception {
		// Actions change the library's state; for example, unloadAllDrives empties drive 1,1,
		// which viewDriveSummary expects to be loaded. A new instance per test keeps each test
		// independent. The real port is read back with library.port().
		library = new TapeLibraryStandIn(0);
	}

	@AfterEach
	void stopLibrary() {
		library.stop();
	}

	/** Runs the CLI with exactly these arguments; exitCode holds its status. */
	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), TS3310CLI.class.getName()));
		// The options are inserted at index 1, right after the java executable and ahead of -cp
		// and the class name, so java reads them as JVM options and not as program arguments.
		command.addAll(1, trust);
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts error messages and stack traces in the returned text.
		// The output is read to the end before waiting, so the child never blocks on a full pipe.
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A child still running after 60 seconds fails the test, with the output read so far as
		// the message.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
		exitCode = p.exitValue();
		return out;
	}

	/** Runs an action against the stand-in, logged in as its user, and expects a normal end. */
	private String cli(String... action) throws Exception {
		List<String> args = new ArrayList<>(List.of("-a", "127.0.0.1:" + library.port(), "-u", TapeLibraryStandIn.USER,
				"-p", TapeLibraryStandIn.PASSWORD));
		args.addAll(Arrays.asList(action));
		String out = run(args.toArray(new String[0]));
		// Even the runs in driveErrors and the first run in cartridgeErrors go through here, so
		// those ERROR lines must still leave status 0.
		assertEquals(0, exitCode, out);
		return out;
	}

	private String file(String... lines) throws Exception {
		// Every call overwrites the same volsers.txt, one argument per line, and returns its full
		// path for the action to read.
		return Files.write(dir.resolve("volsers.txt"), List.of(lines)).toString();
	}

	/** The printed table holds a row starting with these cells. */
	private static void assertRow(String out, String... cells) {
		// Each cell is quoted literally and the cells are joined by a comma with optional spaces.
		// The row must begin a line, allowing leading blanks, and end at a comma or the line end.
		// So cells "1,1" and "PRODLIB" match the start of a longer row "1,1, PRODLIB, LTO5" but
		// not a row that begins "11,1".
		String row = Arrays.stream(cells).map(Pattern::quote).collect(Collectors.joining(",\\s*"));
		assertTrue(Pattern.compile("(?m)^\\s*" + row + "(,|$)").matcher(out).find(), row + " not in\n" + out);
	}

	// ---- views ----

	@Test
	void viewDataCartridges() throws Exception {
		String out = cli("-viewDataCartridges");
		assertRow(out, "Volser Serial Number", "Logical Library", "Media Type", "Slot Type", "Location");
		// A location such as "1,2,1" contains commas of its own; quoting keeps them literal, so it
		// matches only that location printed without spaces.
		assertRow(out, "A00001L5", "PRODLIB", "LTO5", "Storage", "1,2,1", "4096", "Not Encrypted");
		assertRow(out, "U00001L5", "Unassigned", "LTO5", "Storage", "2,3,1");
	}

	@Test
	void viewDriveSummary() throws Exception {
		String out = cli("-viewDriveSummary");
		assertRow(out, "1,1", "PRODLIB", "LTO5", "A00003L5", "256", "None", "Online");
		// The drive in 1,2 holds no cartridge, so its cartridge cell reads N/A.
		assertRow(out, "1,2", "BACKUPLIB", "LTO5", "N/A", "257", "Application Managed");
	}

	@Test
	void viewDriveFirmwareLevelsOfEveryDriveType() throws Exception {
		String out = cli("-viewDriveFirmwareLevels");
		assertRow(out, "1,1", "1310000101", "PRODLIB", "LTO5", "Fibre Channel", "256", "C7R1", "Online");
		assertRow(out, "2,1", "1310000204", "ARCHLIB", "LTO6", "Fibre Channel", "259", "D8E2", "Online");
	}

	@Test
	void viewLogicalLibraries() throws Exception {
		assertRow(cli("-viewLogicalLibraries"), "PRODLIB", "LTO5", "6", "2", "1", "1", "None", "Native", "Online");
	}

	@Test
	void viewLoggedInUsers() throws Exception {
		String out = cli("-viewLoggedInUsers");
		assertRow(out, "operator", "User");
		// A regex is used here instead of assertRow, because the cells between Admin and the
		// address are skipped.
		assertTrue(Pattern.compile("admin,\\s*Admin,.*127\\.0\\.0\\.1,\\s*Web").matcher(out).find(), out);
	}

	@Test
	void viewFibreChannelPorts() throws Exception {
		assertRow(cli("-viewFibreChannelPorts"), "1,3", "ARCHLIB", "LTO6", "Auto", "Auto (L)", "8 Gb/s", "Point to Point");
	}

	@Test
	void viewIOStation() throws Exception {
		String out = cli("-viewIOStation");
		assertRow(out, "PRODLIB", "5");
		assertRow(out, "B00003L5", "BACKUPLIB", "LTO5", "IO,1");
	}

	@Test
	void viewCleaningCartridges() throws Exception {
		assertRow(cli("-viewCleaningCartridges"), "CLN002L1", "Shared", "LTO-CLN", "CL,2", "0");
	}

	@Test
	void viewLibraryFirmwareLevel() throws Exception {
		assertTrue(cli("-viewLibraryFirmwareLevel").contains("Library Firmware Level: B.12.0004"));
	}

	@Test
	void viewSystemSummary() throws Exception {
		String out = cli("-viewSystemSummary");
		for (String line : List.of("--I/O Slots--", "Total: 6", "Expired: 1", "Loaded: 2", "Licensed: 20", "Storage Slots: 16"))
			assertTrue(out.contains(line), line + " not in\n" + out);
	}

	@Test
	void viewOperatorInterventionsOfAllStates() throws Exception {
		String out = cli("-viewOperatorInterventions");
		assertRow(out, "1", "Cleaning cartridge CLN002L1 has no cleans left", "Open", "High");
		assertRow(out, "3", "Power supply 2 restored", "Closed", "Low");
	}

	// ---- actions ----

	@Test
	void unloadAllDrives() throws Exception {
		String out = cli("-unloadAllDrives");
		// Only drives 1,1 and 1,3 are listed; drive 1,2 is empty, as driveErrors also shows.
		assertTrue(out.contains("Attempting to unload drives at these locations: 1,1; 1,3;"), out);
		assertTrue(out.contains("Drive 1,1 unloaded A00003L5 to storage slot 1,2,3"), out);
		// The same library instance is queried again, so the view shows the drives the action just
		// emptied.
		out = cli("-viewDriveSummary");
		assertRow(out, "1,1", "PRODLIB", "LTO5", "N/A");
		assertRow(out, "1,3", "ARCHLIB", "LTO6", "N/A");
	}

	@Test
	void unloadDrive() throws Exception {
		assertTrue(cli("-unloadDrive", "-e", "1", "-r", "3").contains("Drive 1,3 unloaded C00002L6 to storage slot 2,2,2"));
		// The cartridge moved out of drive 1,3 is now listed in storage slot 2,2,2.
		assertRow(cli("-viewDataCartridges"), "C00002L6", "ARCHLIB", "LTO6", "Storage", "2,2,2");
	}

	@Test
	void resetDrive() throws Exception {
		assertTrue(cli("-resetDrive", "-e", "2", "-r", "1").contains("Drive 2,1 (serial 1310000204) was reset"));
	}

	@Test
	void cleanDrive() throws Exception {
		assertTrue(cli("-cleanDrive", "-e", "1", "-r", "2").contains("Drive 1,2 cleaned with CLN001L1"));
		assertRow(cli("-viewCleaningCartridges"), "CLN001L1", "Shared", "LTO-CLN", "CL,1", "49");
	}

	@Test
	void removeDataCartridges() throws Exception {
		// The volser file lists the two cartridges to remove, one per line.
		String out = cli("-removeDataCartridges", file("A00001L5", "B00002L5"));
		assertTrue(out.contains("Attempting to remove these cartridges: A00001L5, B00002L5"), out);
		assertTrue(out.contains("A00001L5 moved to I/O station slot IO,2"), out);
		out = cli("-viewIOStation");
		assertRow(out, "A00001L5", "PRODLIB", "LTO5", "IO,2");
		// Removed cartridges take I/O slots in the order they were listed: the first gets IO,2 and
		// the second IO,3.
		assertRow(out, "B00002L5", "BACKUPLIB", "LTO5", "IO,3");
	}

	@Test
	void removeExpiredCleaningCartridges() throws Exception {
		assertTrue(cli("-removeExpiredCleaningCartridges").contains("CLN002L1 moved to I/O station slot IO,2"));
		String out = cli("-viewCleaningCartridges");
		// The expired cleaning cartridge has left the list; the one with cleans left is still
		// listed.
		assertFalse(out.contains("CLN002L1"), out);
		assertRow(out, "CLN003L1", "Shared", "LTO-CLN", "CL,3", "12");
	}

	@Test
	void moveCartridgesToAnotherLogicalLibrary() throws Exception {
		// The line has a space after the comma, so a space between volser and library name must be
		// accepted.
		String out = cli("-moveCartridgesToAnotherLogicalLibrary", file("A00002L5, BACKUPLIB"));
		assertTrue(out.contains("A00002L5 assigned to BACKUPLIB in slot 1,3,3"), out);
		assertTrue(out.endsWith("Done" + System.lineSeparator()), out);
		assertRow(cli("-viewDataCartridges"), "A00002L5", "BACKUPLIB", "LTO5", "Storage", "1,3,3");
	}

	@Test
	void bulkMoveCartridgesToAnotherLogicalLibrary() throws Exception {
		String out = cli("-bulkMoveCartridgesToAnotherLogicalLibrary",
				file("B00001L5,PRODLIB", "B00002L5,ARCHLIB", "C00001L6,PRODLIB"));
		// Lines are grouped by target library in file order, so the two PRODLIB cartridges go in
		// one request and ARCHLIB's in another.
		assertTrue(out.contains("Attempting to assign [B00001L5, C00001L6] to logical library PRODLIB"), out);
		assertTrue(out.contains("Attempting to assign [B00002L5] to logical library ARCHLIB"), out);
		out = cli("-viewDataCartridges");
		assertRow(out, "B00001L5", "PRODLIB", "LTO5", "Storage", "1,2,3");
		// The two cartridges sent to PRODLIB in one request land in neighbouring slots, 1,2,3 and
		// then 1,2,4.
		assertRow(out, "C00001L6", "PRODLIB", "LTO6", "Storage", "1,2,4");
		assertRow(out, "B00002L5", "ARCHLIB", "LTO5", "Storage", "2,2,1");
	}

	// ---- program options ----

	@Test
	void version() throws Exception {
		// This option needs no library or login; run is used, and exit status 0 is checked
		// separately.
		assertEquals("TS3310CLI v1.0a build 20130130", run("-version").trim());
		assertEquals(0, exitCode);
	}

	@Test
	void help() throws Exception {
		String out = run("-h");
		assertEquals(0, exitCode);
		// Help shows both the short and the long forms of the options.
		assertTrue(out.contains("-?, -h") && out.contains("--viewOperatorInterventions"), out);
	}

	@Test
	void verboseDebugLogAndTimeout() throws Exception {
		// With -v, each step is echoed, starting with the login. With -d, the HTTP traffic goes to
		// TS3310CLI.log in the working directory, where the login POST is looked for.
		String out = cli("-v", "-d", "-t", "5000", "-viewLogicalLibraries");
		assertTrue(out.startsWith("Performing web login ... successful"), out);
		assertTrue(out.contains("Viewing logical libraries at "), out);
		assertTrue(Files.readString(dir.resolve("TS3310CLI.log")).contains("POST /main_login.htm"));
	}

	// ---- error paths ----

	@Test
	void badLoginIsRefused() throws Exception {
		// run is used instead of cli because a refused login must end with status 255.
		String out = run("-a", "127.0.0.1:" + library.port(), "-u", "admin", "-p", "wrong", "-viewIOStation");
		assertEquals(255, exitCode);
		assertTrue(out.contains("***** ERROR: Username and/or password is incorrect *****"), out);
	}

	@Test
	void untrustedLibraryIsRefused() throws Exception {
		// Without the trustStore options the child uses the JDK's default trust store, which lacks
		// the generated certificate, so the TLS handshake fails and ends with status 255.
		trust.clear();
		String out = run("-a", "127.0.0.1:" + library.port(), "-u", "admin", "-p", "secret", "-viewIOStation");
		assertEquals(255, exitCode, out);
		assertTrue(out.contains("javax.net.ssl.SSLHandshakeException"), out);
	}

	@Test
	void commandLineErrors() throws Exception {
		String a = "127.0.0.1:" + library.port();
		// In each case the first cell is the expected message and the rest are the arguments: no
		// action, two actions, a missing -a, -u or -p, and -resetDrive without -r.
		String[][] cases = {
				{"***** ERROR: 1 action option is required *****", "-a", a, "-u", "admin", "-p", "secret"},
				{"***** ERROR: Only 1 action option is allowed at a time *****", "-a", a, "-u", "admin", "-p", "secret",
						"-viewIOStation", "-viewDriveSummary"},
				{"***** ERROR: Option ['a'] is required *****", "-u", "admin", "-p", "secret", "-viewIOStation"},
				{"***** ERROR: Option ['u'] is required *****", "-a", a, "-p", "secret", "-viewIOStation"},
				{"***** ERROR: Option ['p'] is required *****", "-a", a, "-u", "admin", "-viewIOStation"},
				{"***** ERROR: option ['e','r'] is required *****", "-a", a, "-u", "admin", "-p", "secret", "-resetDrive", "-e", "1"}};
		for (String[] c : cases) {
			String out = run(Arrays.copyOfRange(c, 1, c.length));
			assertEquals(255, exitCode, out);
			// The error must come first in the output, with the help text after it.
			assertTrue(out.startsWith(c[0]) && out.contains("Show Help"), out);
		}
	}

	@Test
	void driveErrors() throws Exception {
		// Location 9,9 has no drive. Each drive action reports this but still ends with status 0.
		for (String action : List.of("-unloadDrive", "-resetDrive", "-cleanDrive"))
			assertTrue(cli(action, "-e", "9", "-r", "9").contains("***** ERROR: No drive at location 9,9 *****"));
		assertTrue(cli("-unloadDrive", "-e", "1", "-r", "2").contains("***** ERROR: Drive is empty. Cannot be unloaded. *****"));
		assertTrue(cli("-cleanDrive", "-e", "1", "-r", "1").contains("***** ERROR: Drive is not empty. Cannot be cleaned. *****"));
	}

	@Test
	void cartridgeErrors() throws Exception {
		// The file holds one cartridge for each refusal: one that does not exist, one not in a
		// storage slot and one not assigned. With none left valid, the last line reports nothing
		// to remove.
		String out = cli("-removeDataCartridges", file("ZZZZZZZZ", "B00003L5", "U00001L5"));
		assertTrue(out.contains("***** ERROR: Data Cartridge ZZZZZZZZ does not exist. *****"), out);
		assertTrue(out.contains("***** ERROR: Data Cartridge B00003L5 is not in a storage slot. *****"), out);
		assertTrue(out.contains("***** ERROR: Data Cartridge U00001L5 cannot be operated on because it is not assigned *****"), out);
		assertTrue(out.contains("***** ERROR: There were no valid data cartridges to remove *****"), out);

		// run is used because an unknown target library ends the CLI with status 255, unlike the
		// cartridge errors above.
		out = run("-a", "127.0.0.1:" + library.port(), "-u", "admin", "-p", "secret",
				"-moveCartridgesToAnotherLogicalLibrary", file("A00001L5,NOSUCHLIB"));
		assertEquals(255, exitCode, out);
		assertTrue(out.contains("***** ERROR: NOSUCHLIB is not a valid logical library *****"), out);
	}
}
