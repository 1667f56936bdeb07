/*
 * Defines the command-line grammar for a tape library tool by configuring a jopt-simple parser in
 * its constructor, so an instance is ready to parse as soon as it is built. Options with no
 * argument act as switches, while those declared with withRequiredArg must be followed by a value
 * of the stated type. Choosing which action runs, and checking that connection details are
 * present, is left to the code that reads the parsed option set.
 */
package com.ibm.tools;

import java.io.File;
import java.util.Arrays;

import joptsimple.OptionParser;

final class TapeLibraryCliOptions extends OptionParser
{
	TapeLibraryCliOptions()
	{				
		// Both synonyms map to one option, so asking the parsed set about either name gives the
		// same answer.
		acceptsAll(Arrays.asList("h", "?"), "Show Help");
		acceptsAll(Arrays.asList("v", "verbose"), "Verbose");
		
		// REQUIRED appears only in the help text; withRequiredArg makes a value mandatory when -a
		// is given but does not make -a itself mandatory, so its absence must be checked after
		// parsing.
		accepts("a", "REQUIRED").withRequiredArg().ofType(String.class).describedAs("Tape library DNS name or IP address");
		accepts("u", "REQUIRED").withRequiredArg().ofType(String.class).describedAs("Username");
		accepts("p", "REQUIRED").withRequiredArg().ofType(String.class).describedAs("Password");
		
		accepts("d", "OPTIONAL: Enables additional debug logging");
		
		// Typed as String rather than a number, so the millisecond value is not validated here and
		// must be converted by the reader.
		accepts("t", "OPTIONAL: Sets the timeout for the connection to the host in milliseconds").withRequiredArg().ofType(String.class).describedAs("Timeout");
		
		// ofType(File.class) builds a File from the given path without checking that it exists or
		// can be read.
		accepts("moveCartridgesToAnotherLogicalLibrary", "ACTION: Move all cartridges specified within file to another logical library one at a time").withRequiredArg().ofType(File.class).describedAs("Filename");
		accepts("bulkMoveCartridgesToAnotherLogicalLibrary", "ACTION: Move all cartridges specified within file to another logical library all at once").withRequiredArg().ofType(File.class).describedAs("Filename");		
		accepts("viewDataCartridges", "ACTION: View all data cartridges");
		accepts("viewDriveSummary", "ACTION: View drive summary");
		accepts("viewDriveFirmwareLevels", "ACTION: View drive firmware levels");
		accepts("viewLogicalLibraries", "ACTION: View all logical libraries");
		accepts("viewLoggedInUsers", "ACTION: View logged in users");
		accepts("version", "ACTION: Show the current version of the TS3310 Web Interface CLI program");
		accepts("viewFibreChannelPorts", "ACTION: View fibre channel port settings");
		accepts("viewIOStation", "ACTION: View the I/O Station");
		accepts("viewCleaningCartridges", "ACTION: View all cleaning cartridges");
		accepts("viewLibraryFirmwareLevel", "ACTION: View library firmware level");
		accepts("viewSystemSummary", "ACTION: View library system summary");
		
		accepts("unloadAllDrives", "ACTION: Unload all full drives");
		accepts("unloadDrive", "ACTION: Unload a specified drive");
		// The action descriptions tie enclosure and row to the single-drive actions, but the
		// parser does not require them alongside those actions.
		accepts("e", "OPTIONAL: Designates an enclosure").withRequiredArg().ofType(String.class).describedAs("Enclosure");
		accepts("r", "OPTIONAL: Designates a row").withRequiredArg().ofType(String.class).describedAs("Row");
		
		accepts("resetDrive", "ACTION: Reset the drive at the given enclosure and row");
		accepts("cleanDrive", "ACTION: Clean a drive at the given enclosure and row");
		
		accepts("removeDataCartridges", "ACTION: Remove the data cartridges specified within file").withRequiredArg().ofType(File.class).describedAs("Filename");
		accepts("removeExpiredCleaningCartridges", "ACTION: Remove all expired cleaning cartridges");
		accepts("viewOperatorInterventions", "ACTION: View operator interventions for all states");
		
		accepts("captureLibraryLog", "ACTION: Captures library log");
		accepts("restartLibrary", "ACTION: Restarts library");
		accepts("shutdownLibrary", "ACTION: Shutdown library");

		accepts("viewUsers", "ACTION: View users");
	}
}
