/*
 * Defines the tool's command-line grammar on top of the jopt-simple OptionParser. The constructor
 * registers each option with its help text and, where it takes a value, whether that value is
 * required and what type it is converted to. Options whose help text begins with "ACTION:" name an
 * operation; the rest carry connection settings, credentials, or parameters such as frame, row or
 * logical library. The class keeps no state of its own, so parsing and help output come from the
 * inherited parser methods.
 */
package com.ibm.tools;

import java.io.File;
import java.util.Arrays;

import joptsimple.OptionParser;

final class CliOptionParser
	extends OptionParser
{
	/**
	 * Constructor. Stores each of the parameter options and their descriptions.
	 */
	CliOptionParser()
	{
		// acceptsAll registers both strings as synonyms of one option, so giving either one marks
		// the same option as present, and help lists them together.
		acceptsAll(Arrays.asList("h", "?"), "Show Help");
		acceptsAll(Arrays.asList("v", "verbose"), "Verbose");
		// withRequiredArg makes the next token mandatory, so parsing fails if the value is
		// missing; describedAs only sets the placeholder shown in help. The word REQUIRED is help
		// text alone: the option is not marked required here, so leaving it out does not make
		// parsing fail.
		this.accepts("a", "REQUIRED").withRequiredArg().ofType(String.class).describedAs("Tape library DNS name or IP address");
		this.accepts("u", "RequdeletUserAccountired if security is enabled").withRequiredArg().ofType(String.class).describedAs("Username");
		this.accepts("p", "Required if security is enabled").withRequiredArg().ofType(String.class).describedAs("Password");
		// Options with no argument spec are plain flags: only whether they appear matters, and no
		// value can be read from them.
		this.accepts("deleteCapRanges", "ACTION: Delete all existing CAP ranges");
		// ofType(File.class) turns the argument into a File object built from the path text; the
		// file is not opened here, so a missing file only shows up when the value is used.
		this.accepts("createCapRanges", "ACTION: Create new CAP ranges specified within file").withRequiredArg().ofType(File.class).describedAs("Filename");
		this.accepts("assignDataCartridges", "ACTION: Assign the data cartridges specified within file").withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		this.accepts("viewDataCartridges", "ACTION: View all data cartridges");
		this.accepts("viewCapRanges", "ACTION: View the CAP ranges");
		this.accepts("removeDataCartridges", "ACTION: Remove the data cartridges specified within file").withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		this.accepts("viewLogicalLibraries", "ACTION: View the logical library settings");
		this.accepts("viewLogicalLibraryDetails", "ACTION: View detailed information about a given logical library").withRequiredArg()
				.ofType(String.class).describedAs("Logical Library");
		this.accepts("viewDriveSummary", "ACTION: View the drive summary");
		this.accepts("viewUserAccounts", "ACTION: View user accounts");
		// Takes no value itself. The frame and row its help text refers to come from the separate
		// frame and row options registered below, which the parser does not tie to it.
		this.accepts("viewDriveDetails", "ACTION: View detailed information about a drive at the given frame and row");
		this.accepts("viewBepRanges", "ACTION: View the encryption policy ranges");
		this.accepts("viewFibreChannel", "ACTION: View fibre channel settings");
		this.accepts("moveFromAllDrives", "ACTION: Demount all full drives");
		this.accepts("cleanDrive", "ACTION: Clean a drive at the given frame and row");
		// Frame and row are kept as strings, so parsing makes no numeric check and accepts any
		// text.
		this.accepts("f", "OPTIONAL: Designates a frame").withRequiredArg().ofType(String.class).describedAs("Frame");
		this.accepts("r", "OPTIONAL: Designates a row").withRequiredArg().ofType(String.class).describedAs("Row");
		this.accepts("viewSystemSummary", "ACTION: View physical library system summary");
		this.accepts("viewSystemSummaryDetails", "ACTION: View physical library system summary for the specified frame").withRequiredArg()
				.ofType(String.class);
		this.accepts("removeExpiredCleaningCartridges", "ACTION: Remove all expired cleaning cartridges");
		this.accepts("powerCycleDrive", "ACTION: Power cycle the drive at the given frame and row");
		this.accepts("viewCleaningCartridges", "ACTION: View all cleaning cartridges");
		this.accepts("viewLibraryVPD", "ACTION: View the library VPD information");
		this.accepts("viewDriveVPD", "ACTION: View the drive VPD information");
		this.accepts("viewNodeCards", "ACTION: View the node card information");
		this.accepts("viewAccessor", "ACTION: View the accessor status and usage statistics");
		this.accepts("prestageDataCartridges", "ACTION: Prestage the data cartridges specified within file").withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		this.accepts("moveToDrive", "ACTION: Move the specified cartridge to a drive").withRequiredArg().ofType(String.class)
				.describedAs("Volser or Location");
		this.accepts("version", "ACTION: Show the current version of the TS3500 Web Interface CLI program");
		this.accepts("w", "OPTIONAL: Designates the last 2 characters of a drive's World Wide Node Name").withRequiredArg().ofType(String.class)
				.describedAs("World Wide Node Name");
		this.accepts("moveFromDrive", "ACTION: Move a cartridge from the specified drive");
		// The whole comma-separated list arrives as one string. The list in describedAs is help
		// text only, and the parser neither splits it nor rejects unknown log type names.
		this.accepts("downloadLogs",
				"ACTION: Download all library logs specified by log types (multiples must be separated by commas without spaces)").withRequiredArg()
				.ofType(String.class)
				.describedAs(
						"ALL,EVENT,SHUTTLE_EVENT,SERVO,NVRAM_EVENT,VIO,ESM,ES_DATA,EXCEPTION,ERROR,NVRAM_DUMP,MASTER_CONSOLE,MRPD,STATISTICS,CAR_LOGS");
		this.accepts("viewIoStation", "ACTION: View the I/O station");
		this.accepts("batch", "ACTION: Execute actions specified within file").withRequiredArg().ofType(File.class).describedAs("Filename");
		this.accepts("moveFromIo", "ACTION: Move the specified cartridge from the I/O station into a storage slot").withRequiredArg()
				.ofType(String.class).describedAs("Volser or Location");
		this.accepts("bulkAssignDataCartridges", "ACTION: Assign the data cartridges specified within file").withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		this.accepts("bulkUnassignDataCartridges", "ACTION: Unassign the data cartridges specified within file").withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		this.accepts("d", "OPTIONAL: Enables additional debug logging");
		// Typed as Integer, so a non-numeric value makes parsing throw an OptionException instead
		// of reaching the caller as text.
		this.accepts("t", "OPTIONAL: Sets the timeout for the connection to the host in milliseconds").withRequiredArg().ofType(Integer.class)
				.describedAs("Timeout");
		this.accepts("libraryFirmwareUpdate", "ACTION: Updates the library firmware").withRequiredArg().ofType(File.class)
				.describedAs("Firmware");
		this.accepts("setLibraryTime", "ACTION: Sets the library date/time");
		// Like the credential options, this is only described as required in help text; nothing
		// here enforces it or pairs it with the option registered next.
		this.accepts("k", "Required if https is enabled").withRequiredArg().ofType(String.class).describedAs("Keystore");
		this.accepts("s", "Required if https is enabled").withRequiredArg().ofType(String.class).describedAs("Storepass");
		// The two literals are simply joined into one description, and the trailing space stays in
		// the help text.
		this.accepts("bulkAssignDataCartridgesByLogicalLibrary", "ACTION: Giving a logical library," + " assign the data cartridges specified within file ")
				.withRequiredArg().ofType(File.class).describedAs("Filename");
		// The pairing with bulkAssignDataCartridgesByLogicalLibrary exists only in the help text;
		// the parser accepts either option without the other.
		this.accepts("ll", "REQUIRED with bulkAssignDataCartridgesByLogicalLibrary: Specified logical library").withRequiredArg()
				.ofType(String.class).describedAs("Logical Library");
		this.accepts("destageDataCartridges", "ACTION: Destage the data cartridges specified within file").withRequiredArg().ofType(File.class)
				.describedAs("Filename");
		this.accepts("assignShuttleStation", "ACTION: Assign the shuttle station to the specified logical library at the given frame");
		this.accepts("unassignShuttleStation", "ACTION: Unassign the shuttle station at the given frame");
		this.accepts("setShuttleBeaconLightOn", "ACTION: Set the shuttle station beacon LED on at the given frame");
		this.accepts("setShuttleBeaconLightOff", "ACTION: Set the shuttle station beacon LED off at the given frame");
		this.accepts("setShuttleBeaconLightBlink", "ACTION: Set the shuttle station beacon LED to blink at the given frame");
		this.accepts("setShuttleStationOnline", "ACTION: Set the shuttle station online at the given frame");
		this.accepts("setShuttleStationOffline", "ACTION: Set the shuttle station offline at the given frame");
		this.accepts("shuttleDiscoverConnections", "ACTION: Run discover connections at the given frame");
		this.accepts("shuttleDistributeConnections", "ACTION: Run distribute connections at the given frame");
		this.accepts("shuttleCarFirmwareUpdate", "ACTION: Updates the shuttle car firmware at the given frame").withRequiredArg().ofType(File.class)
				.describedAs("Firmware");
		this.accepts("viewShuttleStations", "ACTION: View shuttle stations");
		this.accepts("viewAvailableLibraryLogs", "ACTION: View downloadable Library Logs");
		// As with the log types, the node card list is one string argument and is not split or
		// checked during parsing.
		this.accepts("resetNodeCards",
				"ACTION: Reset all specified node cards (multiples must be separated by commas without spaces)").withRequiredArg().ofType(String.class)
				.describedAs("ALL,ACCA,ACCB,MCC1,MCC2,MCC3,MCC4,MCC5,MCC6,MCC7,MCC8,MCC9,MCC10,MCC11,MCC12,MCC13,MCC14,MCC15,MCC16,OPA1,MDAA,MDAB," +
				             "SMC2,SMC3,SMC4,SMC5,SMC6,SMC7,SMC8,SMC9,SMC10,SMC11,SMC12,SMC13,SMC14,SMC15,SMC16");
		// withOptionalArg lets the option appear with or without a value. Without one, the option
		// is present but has no value, which fits the help text saying a frame may be used in
		// place of a volser.
		this.accepts("moveFromShuttle", "ACTION: Move a cartridge from a shuttle station specified by either volser or frame").withOptionalArg()
				.ofType(String.class).describedAs("Volser");
		this.accepts("viewRoles", "ACTION: View the roles and their permissions");
		this.accepts("viewRolePermissions", "ACTION: View the role permissions").withRequiredArg().ofType(String.class).describedAs("Role Name");
		this.accepts("createRoleViewOnly", "ACTION: Creates/modifies a role to have view only permissions").withRequiredArg().ofType(String.class)
				.describedAs("Role Name");
		this.accepts("createRoleModifyAny", "ACTION: Creates/modifies a role to have modify any permissions").withRequiredArg().ofType(String.class)
				.describedAs("Role Name");
		// Integer-typed like the timeout, so non-numeric input fails at parse time. No range is
		// enforced, so the parser accepts zero or negative counts.
		this.accepts("setMaxSocketExceptionRetries", "OPTIONAL: Sets the maximum number of Socket Exception retry attempts").withRequiredArg()
				.ofType(Integer.class).describedAs("Number of Retries");
		this.accepts("viewErrorLog", "ACTION: View error log").withRequiredArg().ofType(String.class).describedAs("Time period");
		this.accepts("encrypt", "ACTION: encrypt password").withRequiredArg().ofType(String.class).describedAs("Encrypt a Password");
		this.accepts("ep", "Required if security is enables").withRequiredArg().ofType(String.class).describedAs("Encrypted Password");
		// Any string is accepted; the help text speaks of a character, but length is not checked
		// here.
		this.accepts("delimiter", "ACTION: Changes the default delimiter to a user specified one").withRequiredArg().ofType(String.class)
				.describedAs("Delimiter character");
		// The three user-account actions are flags. The account fields they use come from the
		// separate options registered after them, and which of those each action requires is
		// stated only in help text.
		this.accepts("modifyUserAccount", "ACTION: Modifies a user's account");
		this.accepts("createUserAccount", "ACTION: creates a user account");
		this.accepts("deleteUserAccount", "ACTION: deletes a user account");
		this.accepts("id", "Required if modifyUserAccount or deleteUserAccount is called").withRequiredArg().ofType(String.class)
				.describedAs("The account to modify, or delete");
		this.accepts("newID", "Optional if modifyUserAccount is called," + " Required if CreateUserAccount is called").withRequiredArg()
				.ofType(String.class).describedAs("The User ID of the new account");
		this.accepts("pw", "Optional if modifyUserAccount is called," + " Required if createUserAccount is called").withRequiredArg()
				.ofType(String.class).describedAs("The new password of the account to create or modify");
		this.accepts("role", "Optional if modifyUserAccount is called," + " Required if createUserAccount is called").withRequiredArg()
				.ofType(String.class).describedAs("The new role of the account");
		this.accepts("cmt", "Optional if modifyUserAccount or createUserAccount is called").withRequiredArg().ofType(String.class)
				.describedAs("User comment");
		// Takes one string value; per its help text, several logical libraries are given inside
		// quotes so the shell passes them as a single argument.
		this.accepts("kpd", "Action: Runs key path diagnostics on specified logical libraries enclosed in quoutes").withRequiredArg()
				.ofType(String.class).describedAs("Logical Libraries, or all");
		this.accepts("viewSessionTimeout", "ACTION: View session timeout value.");
	}

}
