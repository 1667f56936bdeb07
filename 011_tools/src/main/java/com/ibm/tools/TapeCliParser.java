/*
 * Builds the command-line grammar for a tape library tool on top of jopt-simple, registering every
 * option in the constructor so a new instance is ready to parse arguments. Options fall into
 * connection settings (a, u, p), optional modifiers (d, t, e, r) and flags described as actions,
 * some of which take a file argument. The "REQUIRED", "OPTIONAL" and "ACTION" prefixes are only
 * help text, since the parser is never told which options are mandatory.
 */
package com.ibm.tools;

import java.io.File;
import java.util.Arrays;

import joptsimple.OptionParser;

@SuppressWarnings({"unchecked","rawtypes"})
class TapeCliParser extends OptionParser {

	TapeCliParser() {
		// acceptsAll makes the listed names synonyms for one option, so -h and -? are treated the
		// same.
		acceptsAll(Arrays.asList("h", "?"), "Show Help");
		acceptsAll(Arrays.asList("v", "verbose"), "Verbose");

		// withRequiredArg means that when -a is given it must be followed by a value; the option
		// itself may still be left out.
		accepts("a", "REQUIRED").withRequiredArg().ofType(String.class)
				.describedAs("Tape library DNS name or IP address");
		accepts("u", "REQUIRED").withRequiredArg().ofType(String.class)
				.describedAs("Username");
		accepts("p", "REQUIRED").withRequiredArg().ofType(String.class)
				.describedAs("Password");

		accepts("d", "OPTIONAL: Enables additional debug logging");
		// The timeout is taken as a String, so any check that it is numeric happens wherever it is
		// read.
		accepts(
				"t",
				"OPTIONAL: Sets the timeout for the connection to the host in milliseconds")
				.withRequiredArg().ofType(String.class)
				.describedAs("Timeout");

		// ofType(File.class) has the parser turn the argument into a File object.
		accepts(
				"moveCartridgesToAnotherLogicalLibrary",
				"ACTION: Move all cartridges specified within file to another logical library one at a time")
				.withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		accepts(
				"bulkMoveCartridgesToAnotherLogicalLibrary",
				"ACTION: Move all cartridges specified within file to another logical library all at once")
				.withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		accepts("viewDataCartridges", "ACTION: View all data cartridges");
		accepts("viewDriveSummary", "ACTION: View drive summary");
		accepts("viewDriveFirmwareLevels",
				"ACTION: View drive firmware levels");
		accepts("viewLogicalLibraries",
				"ACTION: View all logical libraries");
		accepts("viewLoggedInUsers", "ACTION: View logged in users");
		accepts("version",
				"ACTION: Show the current version of the TS3310 Web Interface CLI program");
		accepts("viewFibreChannelPorts",
				"ACTION: View fibre channel port settings");
		accepts("viewIOStation", "ACTION: View the I/O Station");
		accepts("viewCleaningCartridges",
				"ACTION: View all cleaning cartridges");
		accepts("viewLibraryFirmwareLevel",
				"ACTION: View library firmware level");
		accepts("viewSystemSummary", "ACTION: View library system summary");
		accepts("unloadAllDrives", "ACTION: Unload all full drives");
		accepts("unloadDrive", "ACTION: Unload a specified drive");

		// The e and r values name the drive location that the reset and clean actions refer to.
		accepts("e", "OPTIONAL: Designates an enclosure").withRequiredArg()
				.ofType(String.class).describedAs("Enclosure");
		accepts("r", "OPTIONAL: Designates a row").withRequiredArg()
				.ofType(String.class).describedAs("Row");
		accepts("resetDrive",
				"ACTION: Reset the drive at the given enclosure and row");
		accepts("cleanDrive",
				"ACTION: Clean a drive at the given enclosure and row");
		accepts("removeDataCartridges",
				"ACTION: Remove the data cartridges specified within file")
				.withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		accepts("removeExpiredCleaningCartridges",
				"ACTION: Remove all expired cleaning cartridges");
		accepts("viewOperatorInterventions",
				"ACTION: View operator interventions for all states");
	}

}
