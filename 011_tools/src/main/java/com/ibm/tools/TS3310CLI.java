package com.ibm.tools;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

public class TS3310CLI {
	private static int timeout = 0;
	private static boolean verbose = false;
	private static boolean moveCartridges = false;
	private static boolean bulkMoveCartridges = false;
	private static boolean viewDataCartridges = false;
	private static boolean viewDriveSummary = false;
	private static boolean viewDriveFirmwareLevels = false;
	private static boolean viewLogicalLibraries = false;
	private static boolean viewLoggedInUsers = false;
	private static boolean viewFibreChannelPorts = false;
	private static boolean viewIOStation = false;
	private static boolean viewCleaningCartridges = false;
	private static boolean viewLibraryFirmwareLevel = false;
	private static boolean viewSystemSummary = false;
	private static boolean unloadAllDrives = false;
	private static boolean unloadDrive = false;
	private static boolean resetDrive = false;
	private static boolean cleanDrive = false;
	private static boolean removeDataCartridges = false;
	private static boolean removeExpiredCleaningCartridges = false;
	private static boolean viewOperatorInterventions = false;
	private static String filename = "";
	private static String hostAddress = "";
	private static String username = "";
	private static String password = "";
	private static String row = "";
	private static String enclosure = "";
	private static String location = "";
	
	Vector volsers = new Vector();
	Vector libraryNames = new Vector();
	Vector libraryGroups;
	
	private static String version = "1.0a build 20130130";
	
	// Command Line Parser
	private static OptionParser optionParser;
	private static OptionSet options;
	
	// Logger
	private static Logger logger = null;

	// -- Fetch pages through connection manager
	ThreadSafeClientConnManager connManager;
	SchemeRegistry schemeRegistry;
	
	// -- HTTP Client Declarations
	List formParams = new ArrayList();
	UrlEncodedFormEntity formEntity;
	HttpClient httpClient = new DefaultHttpClient();
	HttpGet getRequest;
	HttpPost postRequest;
	HttpResponse response;
	static String responseBody;
	ResponseHandler responseHandler = new BasicResponseHandler();
	CookieStore cookieStore = new BasicCookieStore();
	int statusCode;
	
	String url = "";
	String targetPage = "";
	
	private TS3310CLI() throws IOException
	{
		// TS3310 https full URL
		url = "https://" + hostAddress;
		
		// Setup connection timeout for unresponsive connection
		BasicHttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter("http.socket.timeout", timeout);
		httpParams.setParameter("http.connection.timeout", timeout);
		
		// connection manager
		schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSystemSocketFactory()));
		connManager = new ThreadSafeClientConnManager(schemeRegistry);
	
		// -- Set connection timeout for unresponsive connection
		if (timeout > 0)
			httpClient = new DefaultHttpClient(connManager, httpParams);
		else
			httpClient = new DefaultHttpClient(connManager, new BasicHttpParams());
		
		httpClient.getParams().setParameter("http.protocol.cookie-policy", "best-match");
		
		// Login: Send a GET request to obtain cookies
		responseBody = fetchPage(url);
		
		// Login
		login();
		
		// Select the library target page
		selectTargetPage();
		
		responseBody = fetchPage(targetPage);
		
		// Execute actions
		runActions();
		
		// Logoff
		logoff();
		 
		
		// when HttpClient instance is no longer needed,
	    // shut down the connection manager to ensure
		// immediate de-allocation of all system resources
		httpClient.getConnectionManager().shutdown();
	}
   
	public static void main (String argv[]) {
		
		try {
			optionParser = new TapeCliParser();
			options = optionParser.parse(argv);
			parseOptions();
			// Construct TS3310CLI instance
			new TS3310CLI();
		} 
		catch (OptionException e) {
			System.out.println("***** ERROR: " + e.getMessage() + " *****");
			try {optionParser.printHelpOn(System.out);} catch (IOException ioe) {
				System.out.println("***** ERROR: " + ioe.getMessage() + " *****");
				ioe.printStackTrace();
				System.exit(-1);
			} 
		}
		catch (ClientProtocolException e) {
			System.out.println("***** ERROR: " + e.getMessage() + " *****");
			System.out.println("Response Body: " + responseBody);
			e.printStackTrace();
			System.exit(-1);
		} 
		catch (IOException e) {
			System.out.println("***** ERROR: " + e.getMessage() + " *****");
			System.out.println("Response Body: " + responseBody);
			e.printStackTrace();
			System.exit(-1);

		}
		
		
	}
	
	// Parse options that are entered in via the CLI
	private static void parseOptions() throws IOException
	{
		// Help
		if (options.has("?")) {
			optionParser.printHelpOn(System.out);
			System.exit(0);
		}
		// Show version
		else if (options.has("version")) {
			System.out.println("TS3310CLI" + " v" + version);
			System.exit(0);
		}
		else {
			if (!options.has("h")) {
			
				// Verbose
				if (options.has("v") || options.has("verbose"))
					verbose = true;
			
				// Host Address
				if (options.has("a"))
					hostAddress = options.valueOf("a").toString();
				else {
					System.out.println("***** ERROR: Option ['a'] is required *****");
					optionParser.printHelpOn(System.out);
					System.exit(-1);
				}
				
				// User name
				if (options.has("u"))
					username = options.valueOf("u").toString();
				else {
					System.out.println("***** ERROR: Option ['u'] is required *****");
					optionParser.printHelpOn(System.out);
					System.exit(-1);
				}
			
				// Password
				if (options.has("p"))
					password = options.valueOf("p").toString();
				else {
					System.out.println("***** ERROR: Option ['p'] is required *****");
					optionParser.printHelpOn(System.out);
					System.exit(-1);
				}
				
				// Debug
				if (options.has("d"))
				{
					FileHandler fh = new FileHandler("TS3310CLI.log");
			    	fh.setFormatter(new SimpleFormatter());
			    	logger = Logger.getLogger("");
			    	logger.setLevel(Level.ALL);
			    	logger.addHandler(fh);
				}
			
				// Timeout
				if (options.has("t"))
					timeout = Integer.parseInt(options.valueOf("t").toString());
			
				// Move cartridges from a file
				if (options.has("moveCartridgesToAnotherLogicalLibrary"))
				{
					filename = options.valueOf("moveCartridgesToAnotherLogicalLibrary").toString();
					moveCartridges = true;
				}
				// Move cartridges in bulk from a file
				if (options.has("bulkMoveCartridgesToAnotherLogicalLibrary"))
				{
					filename = options.valueOf("bulkMoveCartridgesToAnotherLogicalLibrary").toString();
					bulkMoveCartridges = true;
				}
				// View data cartridges
				if (options.has("viewDataCartridges"))
				{
					viewDataCartridges = true;
				}
				// View drive summary
				if (options.has("viewDriveSummary"))
				{
					viewDriveSummary = true;
				}
				// View drive firmware levels
				if (options.has("viewDriveFirmwareLevels"))
				{
					viewDriveFirmwareLevels = true;
				}
				// View logical libraries
				if (options.has("viewLogicalLibraries"))
				{
					viewLogicalLibraries = true;
				}
				// View logged in users
				if (options.has("viewLoggedInUsers"))
				{
					viewLoggedInUsers = true;
				}
				// View fibre channel settings
				if (options.has("viewFibreChannelPorts"))
				{
					viewFibreChannelPorts = true;
				}
				// View I/O station
				if (options.has("viewIOStation"))
				{
					viewIOStation = true;
				}
				// View cleaning cartridges
				if (options.has("viewCleaningCartridges"))
				{
					viewCleaningCartridges = true;
				}
				// View library firmware level
				if (options.has("viewLibraryFirmwareLevel"))
				{
					viewLibraryFirmwareLevel = true;
				}
				// View system summary
				if (options.has("viewSystemSummary"))
				{
					viewSystemSummary = true;
				}
				// Unload all drives
				if (options.has("unloadAllDrives"))
				{
					unloadAllDrives = true;
				}
				// Reset a drive at a location
				if (options.has("resetDrive"))
				{
					readDriveLocationOptions();
					resetDrive = true;
				}
				// Clean a drive at a location
				if (options.has("cleanDrive"))
				{
					readDriveLocationOptions();
					cleanDrive = true;
				}
				// Remove data cartridges
				if (options.has("removeDataCartridges"))
				{
					removeDataCartridges = true;
					filename = options.valueOf("removeDataCartridges").toString();
				}
				// Remove expired cleaning cartridges
				if (options.has("removeExpiredCleaningCartridges"))
				{
					removeExpiredCleaningCartridges = true;
				}
				if (options.has("unloadDrive"))
				{
					readDriveLocationOptions();
					unloadDrive = true;
				}
				if (options.has("viewOperatorInterventions"))
				{
					viewOperatorInterventions = true;
				}
				
				int numOfActions = countActions();
				if (numOfActions == 0)
				{
					System.out.println("***** ERROR: 1 action option is required *****");
					optionParser.printHelpOn(System.out);
					System.exit(-1);
				}
				else if (numOfActions > 1)
				{
					System.out.println("***** ERROR: Only 1 action option is allowed at a time *****");
					optionParser.printHelpOn(System.out);
					System.exit(-1);
				}
			}
		}
	}
	
	// Returns the number of actions that were selected from the CLI at runtime
	private static int countActions()
	{
		int numOfActions = 0;
		
		if (moveCartridges) numOfActions++;
		if (bulkMoveCartridges) numOfActions++;
		if (viewDataCartridges) numOfActions++;
		if (viewDriveSummary) numOfActions++;
		if (viewDriveFirmwareLevels) numOfActions++;
		if (viewLogicalLibraries) numOfActions++;
		if (viewLoggedInUsers) numOfActions++;
		if (viewFibreChannelPorts) numOfActions++;
		if (viewIOStation) numOfActions++;
		if (viewCleaningCartridges) numOfActions++;
		if (viewLibraryFirmwareLevel) numOfActions++;
		if (viewSystemSummary) numOfActions++;
		if (unloadAllDrives) numOfActions++;
		if (unloadDrive) numOfActions++;
		if (resetDrive) numOfActions++;
		if (cleanDrive) numOfActions++;
		if (removeDataCartridges) numOfActions++;
		if (removeExpiredCleaningCartridges) numOfActions++;
		if (viewOperatorInterventions) numOfActions++;
		
		return numOfActions;
	}
	
	// Runs all of the actions that were read in from the command line
	private void runActions() throws IOException
	{
		// Move cartridges to another logical library
		if (moveCartridges)
			moveCartridgesFromFile();
		// Move cartridges in bulk to another logical library
		if (bulkMoveCartridges)
			moveCartridgesInBulk();
		// View data cartridges
		if (viewDataCartridges)
			printDataCartridges();
		// View drive summary
		if (viewDriveSummary)
			printDriveSummary();
		// View drive firmware levels
		if (viewDriveFirmwareLevels)
			printDriveFirmwareLevels();
		// View logical libraries
		if (viewLogicalLibraries)
			printLogicalLibraries();
		// View logged in users
		if (viewLoggedInUsers)
			printLoggedInUsers();
		// View drive fibre channel settings
		if (viewFibreChannelPorts)
			printFibreChannelPorts();
		// View i/o station
		if (viewIOStation)
			printIOStation();
		// View cleaning cartridges
		if (viewCleaningCartridges)
			printCleaningCartridges();
		// View library firmware level
		if (viewLibraryFirmwareLevel)
			printLibraryFirmwareLevel();
		// View system summary
		if (viewSystemSummary)
			printSystemSummary();
		// Unload all full drives
		if (unloadAllDrives)
			unloadAllFullDrives();
		// Unload drive at location
		if (unloadDrive)
			unloadDriveAtLocation();
		// Reset drive at location
		if (resetDrive)
			powerCycleDrive();
		// Clean drive at location
		if (cleanDrive)
			cleanDriveAtLocation();
		// Remove data cartridges
		if (removeDataCartridges)
			removeDataCartridgesFromFile();
		// Remove expired cleaning cartridges
		if (removeExpiredCleaningCartridges)
			removeExpiredCleaningCartridges();
		// View operator interventions
		if (viewOperatorInterventions)
			printOperatorInterventions();
		
	}
	
	// Login to the library
	private void login() throws IOException
	{
		if (verbose)
			System.out.print("Performing web login ... ");
		
		// Add user credentials
		formParams.clear();
		formParams.add(new BasicNameValuePair("authType", "local"));
		formParams.add(new BasicNameValuePair("username", username));
		formParams.add(new BasicNameValuePair("password", password));
		formParams.add(new BasicNameValuePair("auth", "local"));
		formParams.add(new BasicNameValuePair("domain", ""));
			
		// Detect different sign-on page
		if (responseBody.contains("url=/main_login.htm"))
			responseBody = postPage("main_login.htm");
		else
			responseBody = postPage("index.htm");
	
		// Check response
		if (responseBody.contains("Login Failed")) {
			
			if (verbose)
				System.out.println("failed!");
			else
				System.out.println("Performed web login ... failed!");
			
			System.out.println("***** ERROR: Username and/or password is incorrect *****");
			System.exit(-1);
		}
		else {
			if (verbose)
				System.out.println("successful");
		}
		// Redirect page
		if (statusCode == 302) {
			fetchPage("main_IBM3576.htm");
		}
		else {
			System.out.println("Invalid HTTP Status Code (" + statusCode + ")");
			System.exit(-1);
		}
	
	}
	
	// Logoff of the library
	private void logoff() throws IOException
	{
		fetchPage("main_logoff.htm");
	}
	
	// Select the target page based on the chosen action
	private void selectTargetPage()
	{
		// Select mc_cart_data_list.htm
		if (moveCartridges || bulkMoveCartridges || viewDataCartridges || removeDataCartridges)
			targetPage = "mc_cart_data_list.htm";
		
		// Select md_drive_summary_list.htm
		if (viewDriveSummary || cleanDrive || unloadAllDrives || unloadDrive)
			targetPage = "md_drive_summary_list.htm";
		
		// Select sl_drive_firmware.htm
		if (viewDriveFirmwareLevels)
			targetPage = "sl_drive_firmware.htm";
		
		// Select ml_loglib_list.htm
		if (viewLogicalLibraries)
			targetPage = "ml_loglib_list.htm";
		
		// Select ms_logged_in_users.htm
		if (viewLoggedInUsers)
			targetPage = "ms_logged_in_users.htm";
		
		// Select md_drive_port_list.htm
		if (viewFibreChannelPorts)
			targetPage = "md_drive_port_list.htm";
		
		// Select mc_cart_io_list.htm
		if (viewIOStation)
			targetPage = "mc_cart_io_list.htm";
		
		// Select mc_cart_clean_list.htm
		if (viewCleaningCartridges || removeExpiredCleaningCartridges)
			targetPage = "mc_cart_clean_list.htm";
		
		// Select sl_firmware.htm
		if (viewLibraryFirmwareLevel)
			targetPage = "sl_firmware.htm";
		
		// Select ms_syssum.htm
		if (viewSystemSummary)
			targetPage = "ms_syssum.htm";
		
		// Select sl_service_drives_list.htm
		if (resetDrive)
			targetPage = "sl_service_drives_list.htm";
		
		// sl_op_intervention_list.htm
		if (viewOperatorInterventions)
			targetPage = "sl_op_intervention_list.htm";
	}
	
	// Fetch page (using GET)
	private String fetchPage(String page) throws IOException
	{
		// Set GET method
		if (page.equals(url))
			getRequest = new HttpGet(url);
		else
			getRequest = new HttpGet(url + "/" + page);

		// Execute GET Request
		response = httpClient.execute(getRequest);
		return EntityUtils.toString(response.getEntity());
	}
	
	// Post page (using POST)
	private String postPage(String page) throws IOException
	{
		// Set POST method
		postRequest = new HttpPost(url + "/" + page);
		formEntity = new UrlEncodedFormEntity(formParams, "UTF-8");
		postRequest.setEntity(formEntity);
		// Execute Post Header 
		response = httpClient.execute(postRequest);
		statusCode = response.getStatusLine().getStatusCode();
		return EntityUtils.toString(response.getEntity());

	}
	
	// Returns a timestamp
	private String getDateTime()
	{
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()); 
	}
	
	// Moves the cartridges in a file to another logical library
	private void moveCartridgesFromFile() throws IOException
	{
		int i;
		
		if (verbose)
			System.out.println("Moving cartridges to another logical library at " + getDateTime());
		
		// Read in the file
		if (!readMoveFile())
			System.exit(-1);
		
		for (i = 0; i < volsers.size(); i++)
		{	
			if (verbose)
				System.out.println("Attempting to assign [" + (String)volsers.get(i) + "] to logical library " + (String)libraryNames.get(i));
			
			if (i > 0)
				responseBody = fetchPage(targetPage);

			// Variables
			String srcGuids = "";
			String libGuids = "";
			String destLibGuid = "";
			int found = 0;
			int index = 0;
		
			// Locate the barcode in the web server
			Vector dataTable = extractTable("<span class=\"txt\" id=\"(barcode|logicallibrary|mediatype|slottype|location|EA|encryption)\" dir=\"ltr\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 7);
		
			// Check to see if volser exists
			for (int j = 0; j < dataTable.size(); j++)
			{
				if (((String)((Vector)dataTable.elementAt(j)).elementAt(0)).equals((String)volsers.elementAt(i)))
				{
					found = 1;
					index = j;
					break;
				}
			}
		
			if (found == 0)
				System.out.println("***** ERROR: Data Cartridge " + (String)volsers.elementAt(i) +
								   " does not exist. *****");
			// Make sure the cartridge is in a storage slot
			else if (!((String)((Vector)dataTable.elementAt(index)).elementAt(3)).equals("Storage"))
				System.out.println("***** ERROR: Data Cartridge " + (String)volsers.elementAt(i) +
				   				   " is not in a storage slot. *****");
			else
			{
				try
				{
					// Extract relevant barcode row
					String barcodeRow = extractRowFragment("<td class=\"table-cell\"",
														   (String)volsers.elementAt(i),
														   "<input type=\"checkbox\"");
					
					// Check to see if the cartridge is assigned
					if (!isAssigned(barcodeRow))
					{
						System.out.println("***** ERROR: Data Cartridge " + (String)volsers.elementAt(i) +
						   				   " cannot be operated on because it is not assigned. *****");
					}
					else
					{
						// Set the srcGuids and libGuids
						srcGuids = barcodeRow.substring(barcodeRow.indexOf("id=\"") + 4, barcodeRow.indexOf("\" value"));
						libGuids = barcodeRow.substring(barcodeRow.indexOf("value=\"") + 7, barcodeRow.indexOf("\" onclick"));
					
						// Stage the barcode
						formParams.clear();
						formParams.add(new BasicNameValuePair("libGuids", libGuids));
						formParams.add(new BasicNameValuePair("srcGuids", srcGuids));
						formParams.add(new BasicNameValuePair("url", "mc_cart_data_list.htm"));
						responseBody = postPage("mc_cart_data_assign_lib.htm");
									
						// Find the destLibGuid
						String destLibRow = extractRowFragment("<select id=\"destlibGuid\"",
															   (String)libraryNames.elementAt(i),
															   "<option value=");
						destLibGuid = destLibRow.substring(destLibRow.indexOf("value=\"") + 7, destLibRow.indexOf("\">"));
						
						// Move the cartridge to the destination library
						formParams.clear();
						formParams.add(new BasicNameValuePair("srcGuids", srcGuids));
						formParams.add(new BasicNameValuePair("srclibGuids", libGuids));
						formParams.add(new BasicNameValuePair("destlibGuid", destLibGuid));
						formParams.add(new BasicNameValuePair("mediaTypeCode", ""));
						formParams.add(new BasicNameValuePair("url", "mc_cart_data_list.htm"));
						responseBody = postPage("mc_cart_move_any.htm");
									
						// Locate the return message
						String returnMessage = extractReturnMessage(responseBody);
						System.out.println(returnMessage);
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					System.out.println("***** ERROR: Could not properly parse library data.  Please try again. *****");
					System.exit(-1);
				}
			}
		}
		
		System.out.println("Done");
	}
	
	// Returns true if all the volsers in the file are valid
	private boolean readMoveFile()
	{
		boolean allvalid = true;
    
		// Clear current volser and library lists
		volsers.removeAllElements();
		libraryNames.removeAllElements();
		
		// Find logical library names
		int startIndex = responseBody.indexOf("<option value=\"All Logical Libraries\"");
		int stopIndex = responseBody.indexOf("</select>", startIndex);
		String librarySection = responseBody.substring(startIndex, stopIndex);
		
		try
		{
			BufferedReader inputFile = new BufferedReader(new FileReader(filename));
			String inputRow = null;
			
			while ((inputRow = inputFile.readLine()) != null)
			{     
				// Strip out white space
				String row = inputRow.replaceAll("\\s", "");
				
				// Make sure the read in row is not blank
				if (row.trim().length() == 0)
					continue;
				
				// Split by nonword
				String[] splitRow = row.split("\\W");
				
				// Set the volser and library names
				String volserName = splitRow[0].trim().toUpperCase();
				String libraryName = splitRow[1].trim();
				
				// Make sure that the volser is valid. It must be 8 characters
				if ((volserName.length() != 8))
				{
					System.out.println("***** ERROR: Data cartridges must be 8 characters long *****");
					allvalid = false;
				}
				
				// Make sure that the library exists
				if (!librarySection.contains("\"" + libraryName + "\">"))
				{
					System.out.println("***** ERROR: " + libraryName + " is not a valid logical library *****");
					allvalid = false;
				}
				
				if (allvalid)
				{
					this.volsers.add(volserName);
					this.libraryNames.add(libraryName);
				}
			}
			// Close file
			inputFile.close();
		}
		catch (FileNotFoundException fnf)
		{
			System.out.println("***** ERROR: " + fnf.getMessage() + " *****");
			System.exit(-1);
		}
		catch (IOException ioe)
		{
			System.out.println("***** ERROR: " + ioe.getMessage() + " *****");
			System.exit(-1);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			System.out.println("***** ERROR: Each line in file must have both a volser and logical library separated by a comma *****");
			System.exit(-1);
		}
		
		return allvalid;
	}
	
	// Bulk move cartridges to another library
	private void moveCartridgesInBulk() throws IOException
	{
		if (verbose)
			System.out.println("Moving cartridges to another logical library at " + getDateTime());
		
		libraryGroups = new Vector();
		
		// Read in the file
		if (!readBulkMoveFile())
			System.exit(-1);
		
		// The list of volsers that are in the process of being moved
		Vector moveVolsers = new Vector();
		
		// Locate the barcode in the web server
		Vector dataTable = extractTable("<span class=\"txt\" id=\"(barcode|logicallibrary|mediatype|slottype|location|EA|encryption)\" dir=\"ltr\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 7);

		
		try
		{
			// For each library group move all the volsers
			for (int index = 0; index < libraryGroups.size(); index++)
			{
				String srcGuids = "";
				String libGuids = "";
				String destLibGuid = "";

				// Clear the move volser list
				moveVolsers.removeAllElements();
				
				// Extract the current library
				AliasedName library = (AliasedName) libraryGroups.elementAt(index);
				
				// Get the source and library guids for each volser
				for (int i = 0; i < dataTable.size(); i++)
				{
					// Find the volser that belongs to the library
					if (library.aliases.contains(((Vector)dataTable.elementAt(i)).elementAt(0)))
					{
						// Check to make sure the volser is in a storage slot and only get those
						if (((String)((Vector)dataTable.elementAt(i)).elementAt(3)).equals("Storage"))
						{
							// Extract the barcode row
							String barcodeRow = extractRowFragment("<td class=\"table-cell\"",
																    (String)((Vector)dataTable.elementAt(i)).elementAt(0),
																   "<input type=\"checkbox\"");
						
							// Make sure the volser is assigned
							if (isAssigned(barcodeRow))
							{
								// Set the library ids
								int startIndex = barcodeRow.indexOf("value=\"");
								int endIndex = barcodeRow.indexOf("\" onclick");
								if (libGuids == "")
									libGuids = barcodeRow.substring(startIndex + "value=\"".length(), endIndex);
								else
									libGuids += ":" + barcodeRow.substring(startIndex + "value=\"".length(), endIndex);
							
								// Set the source ids
								startIndex = barcodeRow.indexOf("id=\"");
								endIndex = barcodeRow.indexOf("\" value");
								if (srcGuids == "")
									srcGuids = barcodeRow.substring(startIndex + "id=\"".length(), endIndex);
								else
									srcGuids += ":" + barcodeRow.substring(startIndex + "id=\"".length(), endIndex);
							}
						}
						// Add the volser to the move volser list
						moveVolsers.add(((Vector)dataTable.elementAt(i)).elementAt(0));

						// Break out of the loop when all volsers have been extracted
						if (moveVolsers.size() == library.aliases.size())
							break;
					} 
				}
				
				if (srcGuids != "" && libGuids != "")
				{
					System.out.println("Attempting to assign " + moveVolsers.toString() + " to logical library " + library.name);
					
					// Stage the barcode
					formParams.clear();
					formParams.add(new BasicNameValuePair("libGuids", libGuids));
					formParams.add(new BasicNameValuePair("srcGuids", srcGuids));
					formParams.add(new BasicNameValuePair("url", "mc_cart_data_list.htm"));
					responseBody = postPage("mc_cart_data_assign_lib.htm");
									
					// Find the destLibGuid
					String destLibRow = extractRowFragment("<select id=\"destlibGuid\"",
														    library.name,
														    "<option value=");
					destLibGuid = destLibRow.substring(destLibRow.indexOf("value=\"") + "value=\"".length(), destLibRow.indexOf("\">"));
						
					// Move the cartridge to the destination library
					formParams.clear();
					formParams.add(new BasicNameValuePair("srcGuids", srcGuids));
					formParams.add(new BasicNameValuePair("srclibGuids", libGuids));
					formParams.add(new BasicNameValuePair("destlibGuid", destLibGuid));
					formParams.add(new BasicNameValuePair("mediaTypeCode", ""));
					formParams.add(new BasicNameValuePair("url", "mc_cart_data_list.htm"));
					responseBody = postPage("mc_cart_move_any.htm");
						
					// Locate the return message
					String returnMessage = extractReturnMessage(responseBody);
					System.out.println(returnMessage);
					
					responseBody = fetchPage("mc_cart_data_list.htm");
				}
						
				// Remove current library group
				libraryGroups.remove(library);
				
				// Stay on the first group, since the processed one was removed
				index--;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			System.out.println("***** ERROR: Could not properly parse library data.  Please try again. *****");
			System.exit(-1);
		}
		
		System.out.println("Done");
	}
	
	// Returns true if all the volsers in the file are valid
	private boolean readBulkMoveFile()
	{
		boolean allvalid = true;
    
		// Find logical library names
		int startIndex = responseBody.indexOf("<option value=\"All Logical Libraries\"");
		int stopIndex = responseBody.indexOf("</select>", startIndex);
		String librarySection = responseBody.substring(startIndex, stopIndex);
		
		// Clear the library groups
		libraryGroups.removeAllElements();
		
		try
		{
			BufferedReader inputFile = new BufferedReader(new FileReader(filename));
			String inputRow = null;
			
			while ((inputRow = inputFile.readLine()) != null)
			{     
				// Strip out white space
				String row = inputRow.replaceAll("\\s", "");
				
				// Make sure the read in row is not blank
				if (row.trim().length() == 0)
					continue;
				
				// Split by nonword
				String[] splitRow = row.split("\\W");
				
				// Set the volser and library names
				String volserName = splitRow[0].trim().toUpperCase();
				String libraryName = splitRow[1].trim();
				
				// Make sure that the volser is valid. It must be 8 characters
				if ((volserName.length() != 8))
				{
					System.out.println("***** ERROR: Data cartridges must be 8 characters long *****");
					allvalid = false;
				}
				
				// Make sure that the library exists
				if (!librarySection.contains("\"" + libraryName + "\">"))
				{
					System.out.println("***** ERROR: " + libraryName + " is not a valid logical library *****");
					allvalid = false;
				}
				
				if (allvalid)
				{
					boolean added = false;
					
					// Add the volsers to the correct logical library
					for (AliasedName library : (Vector<AliasedName>) this.libraryGroups)
					{
						if (library.name.equals(libraryName))
						{
							// Found the logical library in library groups
							added = true;
							library.aliases.add(volserName);
						}
					}
					
					// The library was not found, so add it
					if (!added)
						this.libraryGroups.add(new AliasedName(libraryName, volserName));
				}		
			}
			// Close file
			inputFile.close();
		}
		catch (FileNotFoundException fnf)
		{
			System.out.println("***** ERROR: " + fnf.getMessage() + " *****");
			System.exit(-1);
		}
		catch (IOException ioe)
		{
			System.out.println("***** ERROR: " + ioe.getMessage() + " *****");
			System.exit(-1);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			System.out.println("***** ERROR: Each line in file must have both a volser and logical library separated by a comma *****");
			System.exit(-1);
		}
		
		return allvalid;
	}
	
	// Prints data cartridge information
	private void printDataCartridges()
	{
		if (verbose)
			System.out.println("Viewing data cartridges at " + getDateTime());
		
		// Extract data cartridge information
		Vector dataTable = extractTable("<span class=\"txt\" id=\"(barcode|logicallibrary|mediatype|slottype|location|EA|encryption)\" dir=\"ltr\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 7);
		
		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Volser Serial Number");
		topRow.add("Logical Library");
		topRow.add("Media Type");
		topRow.add("Slot Type");
		topRow.add("Location");
		topRow.add("Element Address");
		topRow.add("Encryption");
		
		// Add top row to the finalized table
		dataTable.insertElementAt(topRow, 0);
		
		// Print the table
		printTable(dataTable);
	}
	
	// Prints drive summary information
	private void printDriveSummary()
	{
		if (verbose)
			System.out.println("Viewing drive summary at " + getDateTime());
		
		// Strip out the images
		responseBody = responseBody.replaceAll("<img alt='.*'>&nbsp;", "");
		
		// Extract drive table
		Vector driveTable = extractTable("<span dir=\"LTR\" class=\"txt\" id=\"(location|logicallibrary|mediatype|volser|EA|encryption|status)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 7);
		
		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Location");
		topRow.add("Logical Library");
		topRow.add("Media Type");
		topRow.add("Volser Serial Number");
		topRow.add("Element Address");
		topRow.add("Encryption Method");
		topRow.add("Status");
		
		// Add top row to the finalized table
		driveTable.insertElementAt(topRow, 0);
		
		// Print the driveTable
		printTable(driveTable);
	}
	
	// Prints out the drive firmware levels
	private void printDriveFirmwareLevels() throws IOException
	{
		int numOfFields = 8;
		
		if (verbose)
			System.out.println("Viewing drive firmware levels at " + getDateTime());
		
		// Strip out the images
		responseBody = responseBody.replaceAll("<img alt='.*'>&nbsp;", "");
		
		// Determine the number of fields
		if (responseBody.contains("Ethernet Connected"))
			numOfFields = 9;

		// Extract drive table
		Vector driveTable = extractTable("<td class=\"table-cell\" nowrap >(\\p{Space}|\\p{Alnum}|-|_|,|/|\\.)*</td", numOfFields);
		
		// Extract a list of possible choices
		Vector typeView = parseSelectOptions("<select id=\"typeView\"");
		
		for (int i = 1; i < typeView.size(); i++)
		{
			// Fill out post parameters
			formParams.clear();
			formParams.add(new BasicNameValuePair("typeView", (String)typeView.get(i - 1)));
			formParams.add(new BasicNameValuePair("errorCode", extractInputValue("id=\"errorCode\"")));
			formParams.add(new BasicNameValuePair("Message", extractInputValue("id=\"Message\"")));
			formParams.add(new BasicNameValuePair("numberSelected", extractInputValue("id=\"numberSelected\"")));
			formParams.add(new BasicNameValuePair("returnMessage", extractInputValue("id=\"returnMessage\"")));
			formParams.add(new BasicNameValuePair("typeView", (String)typeView.get(i)));
			formParams.add(new BasicNameValuePair("selectAction", "NOP"));
			
			responseBody = postPage("sl_drive_firmware.htm");

			// Strip out the images
			responseBody = responseBody.replaceAll("<img alt='.*'>&nbsp;", "");
			
			// Extract the next section of drives
			Vector secondDriveTable = extractTable("<td class=\"table-cell\" nowrap >(\\p{Space}|\\p{Alnum}|-|_|,|/|\\.)*</td", numOfFields);
			
			// Merge the drive tables
			for (int j = 0; j < secondDriveTable.size(); j++)
				driveTable.add((Vector)(secondDriveTable.get(j)));
		}	
		
		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Location");
		topRow.add("Serial Number");
		topRow.add("Logical Library");
		topRow.add("Type");
		topRow.add("Interface");
		topRow.add("Element Address");
		topRow.add("Firmware Level");
		topRow.add("Status");
		
		if (numOfFields == 9)
			topRow.add("Ethernet Connected");
		
		// Add top row to the finalized table
		driveTable.insertElementAt(topRow, 0);
		
		// Print the driveTable
		printTable(driveTable);
	}
	
	// Prints out the logical libraries
	private void printLogicalLibraries()
	{
		if (verbose)
			System.out.println("Viewing logical libraries at " + getDateTime());
	
		// Strip out the images
		responseBody = responseBody.replaceAll("<img alt='.*'>&nbsp;", "");
		
		// Extract logical library table
		Vector librariesTable = extractTable("<span dir=\"LTR\" class=\"txt\" id=\"(loglibname|mtype|loglibstatus|encryptmethod|loglibemulation)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 9);
		
		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Name");
		topRow.add("Media Type");
		topRow.add("Storage Slots");
		topRow.add("Cartridges in Storage");
		topRow.add("Drives");
		topRow.add("Cartridges in Drives");
		topRow.add("Encryption Method");
		topRow.add("Emulation Mode");
		topRow.add("Status");
		
		// Add top row to the finalized table
		librariesTable.insertElementAt(topRow, 0);
		
		// Print the librariesTable
		printTable(librariesTable);
	}
	
	// Prints out logged in users
	private void printLoggedInUsers()
	{
		if (verbose)
			System.out.println("Viewing logged in users at " + getDateTime());
		
		// Extract user table
		Vector usersTable = extractTable("<td id=\"(username|role|logintime|lastactiv|loginloc|logininterf)\" class=\"table-cell\" nowrap>(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</td", 6);
		
		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Username");
		topRow.add("Role");
		topRow.add("Login Time");
		topRow.add("Last Activity");
		topRow.add("Login Location");
		topRow.add("Management Interface");
		
		// Add top row to the finalized table
		usersTable.insertElementAt(topRow, 0);
		
		// Print the usersTable
		printTable(usersTable);
	}

	// Prints out the fibre channel ports
	private void printFibreChannelPorts()
	{
		if (verbose)
			System.out.println("Viewing fibre channel settings at " + getDateTime());
		
		// Extract fibre channel settings table
		Vector fibreChannelTable = extractTable("<span dir=\"LTR\" class=\"txt\" id=\"(loc|drivename|mtype|speed|topology|speed_actual|topology_actual|wwn)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 8);

		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Location");
		topRow.add("Logical Library");
		topRow.add("Media Type");
		topRow.add("Link Speed");
		topRow.add("Topology");
		topRow.add("Current Link Speed");
		topRow.add("Current Topology");
		topRow.add("Port");
		
		// Add top row to the finalized table
		fibreChannelTable.insertElementAt(topRow, 0);
		
		// Print the fibreChannelTable
		printTable(fibreChannelTable);
	}
	
	// Prints out the IO Station
	private void printIOStation()
	{
		if (verbose)
			System.out.println("Viewing I/O station at " + getDateTime());
		
		// Extract slot table 
		Vector slotTable = extractTable("<td class=\"tbl2\" nowrap>\\p{Space}*<span class=\"txt\" id=\"(libloc|cartbarcode||shared)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\))*</span", 2);
		
		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Logical Library");
		topRow.add("Available Slots");
		
		// Add top row to the finalized table
		slotTable.insertElementAt(topRow, 0);
		
		// Print the slotTable
		printTable(slotTable);
		System.out.println("\n\n");
		
		// Strip out the spaces
		responseBody = responseBody.replaceAll("&nbsp;", "");
		
		// Extract cartridge table
		Vector cartTable = extractTable("<td class=\"table-cell\" nowrap>\\p{Space}*<span class=\"txt\" id=\"(cartbarcode|mtype|loc)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\))*</span", 4);
		
		// Set the topRow data
		Vector topRowCart = new Vector();
		topRowCart.add("Volume Serial Number");
		topRowCart.add("Logical Library");
		topRowCart.add("Media Type");
		topRowCart.add("Location");
		
		// Add top row to the finalized table
		cartTable.insertElementAt(topRowCart, 0);
		
		// Print the cartTable
		printTable(cartTable);
	}
	
	// Prints out cleaning cartridges
	private void printCleaningCartridges()
	{
		if (verbose)
			System.out.println("Viewing cleaning cartridges at " + getDateTime());
		
		// Strip out the spaces
		responseBody = responseBody.replaceAll("&nbsp;", "");
		
		// Extract cleaning cartridge table
		Vector cleanTable = extractTable("<span class=\"txt\" id=\"(cartbarcode|cartname|mtype|loc)\" dir=\"ltr\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\))*</span", 6);
		
		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Volume Serial Number");
		topRow.add("Logical Library");
		topRow.add("Media Type");
		topRow.add("Location");
		topRow.add("Cleans Remaining");
		
		// Add top row to the finalized table
		cleanTable.insertElementAt(topRow, 0);
		
		// Print the cleanTable
		printTable(cleanTable);
	}
	
	// Print out library firmware level
	private void printLibraryFirmwareLevel()
	{
		if (verbose)
			System.out.println("Viewing library firmware level at " + getDateTime());
		
		// Extract firmware table
		Vector firmwareTable = extractTable("<td class=\"table-cell\">(\\p{Space})*(<span class=\"f5\">)*(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\))*</", 2);
		
		// Print the firmwareTable
		printTable(firmwareTable);
	}
	
	// Prints out the operator interventions for all states
	private void printOperatorInterventions() throws IOException
	{
		if (verbose)
			System.out.println("Viewing operator interventions for all states at " + getDateTime());
		
		// Fill out post parameters
		formParams.clear();
		formParams.add(new BasicNameValuePair("returnMessage", "0"));
		formParams.add(new BasicNameValuePair("numberSelected", "0"));
		formParams.add(new BasicNameValuePair("stateView", "All"));
		formParams.add(new BasicNameValuePair("selectAction","NOP"));
		
		responseBody = postPage("sl_op_intervention_list.htm");
		
		// Extract operator interventions table
		Vector interventionTable = extractTable("dir=\"LTR\" class=\"txt\" id=\"(loc|drivename|mtype|flevel)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\))*</span", 7);
		
		// Set the topRow data
		Vector topRow = new Vector();
		topRow.add("Number");
		topRow.add("Name");
		topRow.add("State");
		topRow.add("Priority");
		topRow.add("Type");
		topRow.add("Create Time");
		topRow.add("Update Time");
		
		// Add top row to the finalized table
		interventionTable.insertElementAt(topRow, 0);
		
		// Print the interventionTable
		printTable(interventionTable);
	}
	
	// Prints out system summary
	private void printSystemSummary()
	{
		String tableSpecifier = "<span class";
		String endSpecifier = "</table>";
		String sectionName;
		
		if (verbose)
			System.out.println("Viewing system summary " + getDateTime());
		
		// Extract I/O Slots table
		sectionName = "title=\"I/O Slots\"";
		Vector ioSlotsTable = new Vector();
		ioSlotsTable.addAll(extractSectionCells(sectionName, tableSpecifier, endSpecifier));
		
		// Print the table
		System.out.println("--I/O Slots--");
		printTable(ioSlotsTable);

		// Extract cleaning cartridge slots table
		sectionName = "title=\"Cleaning Cartridge Slots\"";
		Vector cleaningSlotsTable = new Vector();
		cleaningSlotsTable.addAll(extractSectionCells(sectionName, tableSpecifier, endSpecifier));
		
		// Print table
		System.out.println("\n--Cleaning Cartridge Slots--");
		printTable(cleaningSlotsTable);
		
		// Extract drives table
		sectionName = "title=\"Drives\"";
		Vector drivesTable = new Vector();
		drivesTable.addAll(extractSectionCells(sectionName, tableSpecifier, endSpecifier));
		
		// Print table
		System.out.println("\n----Drives----");
		printTable(drivesTable);
		
		// Extract storage slots table
		sectionName = "title=\"Storage Slots\"";
		Vector storageTable = new Vector();
		storageTable.addAll(extractSectionCells(sectionName, tableSpecifier, endSpecifier));
		
		// Print table
		System.out.println("\n--Storage Slots--");
		printTable(storageTable);
		
		// Extract unlicensed resources table
		sectionName = "title=\"Unlicensed Resources\"";
		Vector unlicensedTable = new Vector();
		unlicensedTable.addAll(extractSectionCells(sectionName, tableSpecifier, endSpecifier));
		
		// Print table
		System.out.println("");
		printTable(unlicensedTable);
		
	}
	
	// Extracts a table section
	private Vector extractSectionCells(String sectionName, String tableSpecifier, String endSpecifier)
	{
		Vector table = new Vector();
		Vector fullDataList = new Vector();
		
		int startIndex = responseBody.indexOf(sectionName);
		int stopIndex = responseBody.indexOf(tableSpecifier, startIndex);
		int endIndex = responseBody.indexOf(endSpecifier, stopIndex);
		
		String[] cells = responseBody.substring(stopIndex + tableSpecifier.length(), endIndex).split("/td>");
		
		// Extract all the values
		for (int i = 0; i < ((cells.length - 1)); i++)
		{
			cells[i] = cells[i].replaceAll("</span>", "");
			int startPointer = cells[i].lastIndexOf(">");
			int stopPointer = cells[i].indexOf("<", startPointer);
			fullDataList.add(cells[i].substring(startPointer + 1, stopPointer).trim());
		}
		
		// Separate the data into categories
		for (int i = 0; i < fullDataList.size(); i++)
		{
			Vector data = new Vector();
			
			data.add((String)fullDataList.elementAt(i++));
			data.add((String)fullDataList.elementAt(i));
			table.add(data);
		}
		
		// Return parsed table
		return table;
	}
	
	// Extracts the table
	private Vector extractTable(String tableSpecifier, int tableWidth)
	{
		Vector table = new Vector();
		Matcher m = Pattern.compile(tableSpecifier).matcher(responseBody);
		boolean foundNext = true;
		
		while (foundNext)
		{   
			boolean tempFoundNext = true;
        	Vector currentRow = new Vector();
        	Vector currentRow2 = new Vector(); // Cell overflow
        	Vector currentRow3 = new Vector(); // Cell overflow
        	boolean isDoubleLine = false;
        	boolean isTripleLine = false;
        
        	// Extract each cell
        	for (int i = 0; i < tableWidth; i++)
        	{
        		if (m.find())
        		{
        			String[] currentRowSplit = stripTags(m.group()).split("<br>");

        			switch (currentRowSplit.length)
        			{
        				case 1:
        					currentRow.add(currentRowSplit[0]);
        					currentRow2.add("");
        					currentRow3.add("");
        					break;
        				case 2:
        					currentRow.add(currentRowSplit[0]);
        					currentRow2.add(currentRowSplit[1]);
        					currentRow3.add("");
        					isDoubleLine = true;
        					break;
        				case 3:
        					currentRow.add(currentRowSplit[0]);
        					currentRow2.add(currentRowSplit[1]);
        					currentRow3.add(currentRowSplit[2]);
        					isDoubleLine = true;
        					isTripleLine = true;
        					break;
        			}
        		}
        		else
        		{
        			foundNext = false;
        			tempFoundNext = false;
        			break;
        		}
        	}
        
        	if (tempFoundNext)
        	{
        		table.add(currentRow);
        	
        		if (isDoubleLine)
        			table.add(currentRow2);
        	
        		if (isTripleLine)
        			table.add(currentRow3);
        	}
        	else
        		return table;
		}
		
		return table;
	}
	
	// Strips tags from input and returns the trimmed values
	private String stripTags(String input)
	{
		String returnValue = "";
		
		// Find start and stop pointers
		int startPointer;
		int stopPointer;
				
		if (viewIOStation || viewLibraryFirmwareLevel)
		{
			startPointer = input.lastIndexOf(">");
			stopPointer = input.lastIndexOf("<");
		}
		else
		{
			startPointer = input.indexOf(">");
			stopPointer = input.lastIndexOf("<");
		}
		
		return input.substring(startPointer + 1, stopPointer).trim();
	}
	
	// Parses the select option
	private Vector parseSelectOptions(String selectSpecifier)
	{
		String selectList = "option value";
		String value;
		Vector itemList = new Vector();
		
		// Find start and stop pointers
		int startPointer = responseBody.indexOf(selectSpecifier);
		int stopPointer = responseBody.indexOf("</select>", startPointer);
		String selectElement = responseBody.substring(startPointer, stopPointer);
		
		int searchPointer = selectElement.indexOf(selectList);

		// Keep parsing for selection list
		while ((searchPointer = selectElement.indexOf("=",searchPointer)) > 0)
		{
			// Extract the correct value
			searchPointer += 2;
			value = selectElement.substring(searchPointer, selectElement.indexOf(">",searchPointer) -1 );
			if ((startPointer = value.indexOf(" selected")) >= 0)
				value = value.substring(0, startPointer - 1).trim();

			// Add the selected option into the list
			itemList.add(value);
		}
		
		// Return parsed list
		return itemList;
	}
	
	// Extracts the value from an input field
	private String extractInputValue(String input)
	{
		int startPointer = responseBody.indexOf(input);
		int stopPointer = responseBody.indexOf(">", startPointer);
		int valuePointer = responseBody.indexOf("value=\"", startPointer);
		int valueEndPointer = responseBody.lastIndexOf("\"", stopPointer);
		
		return responseBody.substring(valuePointer + "value=\"".length(), valueEndPointer);
	}
	
	// Prints the table
	private void printTable(Vector table)
	{	
		Vector outputTable = new Vector();
		
		// Set the size of the table and initialize
		for (int i = 0; i < table.size(); i++)
			outputTable.add("");
		
		// Each column
		for (int i = 0; i < ((Vector)table.elementAt(0)).size(); i++)
		{
			int longestLine = 0;
			
			// Find the longest line
			for (int j = 0; j < table.size(); j++)
			{
				if (((String)((Vector)table.elementAt(j)).elementAt(i)).length() > longestLine)
					longestLine = ((String)((Vector)table.elementAt(j)).elementAt(i)).length();
			}
			
			// Add the column to the output table
			for (int j = 0; j < table.size(); j++)
			{
				String tempText = String.format("%1$" + longestLine + "s", ((Vector)table.elementAt(j)).elementAt(i));
				
				if (viewLibraryFirmwareLevel || viewSystemSummary)
					outputTable.setElementAt((String)outputTable.elementAt(j) + tempText + ": ", j);
				else
					outputTable.setElementAt((String)outputTable.elementAt(j) + tempText + ", ", j);
			}
		}
		
		// Final print
		for (int i = 0; i < outputTable.size(); i++)
			System.out.println(((String)outputTable.elementAt(i)).substring(0, ((String)outputTable.elementAt(i)).length() - 2));
	}
	
	// Unloads all full drives
	private void unloadAllFullDrives() throws IOException
	{
		if (verbose)
			System.out.println("Unloading all full drives at " + getDateTime());
		
		String libraryGuid = "";
		String driveGuid = "";
		String message = "Attempting to unload drives at these locations: ";
		
		// Strip out the images
		responseBody = responseBody.replaceAll("<img alt='.*'>&nbsp;", "");
		
		// Extract the drive table
		Vector driveTable = extractTable("<span dir=\"LTR\" class=\"txt\" id=\"(location|logicallibrary|mediatype|volser|EA|encryption|status)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 7);
		
		// Look for full drives
		for (int i = 0; i < driveTable.size(); i++)
		{
			// Found a full drive (an overflow row of a cell's further lines has no location)
			if (!((String)((Vector)driveTable.elementAt(i)).elementAt(3)).contains("N/A")
					&& ((String)((Vector)driveTable.elementAt(i)).elementAt(0)).length() > 0)
			{
				// Set the location global variable
				location = ((String)((Vector)driveTable.elementAt(i)).elementAt(0));
				
				// Add location to message
				message += location + "; ";
				
				// Set the drive guid
				if (driveGuid == "")
					driveGuid = findDriveGuid();
				else
					driveGuid += ":" + findDriveGuid();
				
				// Set the library guid
				if (libraryGuid == "")
					libraryGuid = findLibraryGuid();
				else
					libraryGuid += ":" + findLibraryGuid();
			}
		}
				
		if (driveGuid == "" || libraryGuid == "")
			System.out.println("**** ERROR: There were no full drives to unload *****");
		else
		{
			System.out.println(message + ".......");
			
			// Post parameters
			formParams.clear();
			formParams.add(new BasicNameValuePair("driveGuid", driveGuid));
			formParams.add(new BasicNameValuePair("onlineMode", "unknown"));
			formParams.add(new BasicNameValuePair("url", "md_drive_summary_list.htm"));
			formParams.add(new BasicNameValuePair("libGuid", libraryGuid));
			formParams.add(new BasicNameValuePair("driveInfo", "Unknown"));
			responseBody = postPage("md_drive_unload.htm");
			
			// Locate the return message
			String returnMessage = extractReturnMessage(responseBody);
			System.out.println(returnMessage);
		}
	}
	
	// Unloads the drive at a certain location
	private void unloadDriveAtLocation() throws IOException
	{
		if (verbose)
			System.out.println("Unloading drive at location " + location + 
							   " at " + getDateTime());
		
		String driveGuid = "";
		String libraryGuid = "";
		boolean found = false; 
		boolean empty = false;
		
		// Strip out the images
		responseBody = responseBody.replaceAll("<img alt='.*'>&nbsp;", "");
		
		// Extract the drive table
		Vector driveTable = extractTable("<span dir=\"LTR\" class=\"txt\" id=\"(location|logicallibrary|mediatype|volser|EA|encryption|status)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 7);

		// Find the drive at the location
		for (int i = 0; i < driveTable.size(); i++)
		{
			// If the location is found
			if (((String)((Vector)driveTable.elementAt(i)).elementAt(0)).equals(location))
			{
				// Set the indicator to found
				found = true;
				
				// Check if the drive is empty
				if (((String)((Vector)driveTable.elementAt(i)).elementAt(3)).equals("N/A"))
					empty = true;
				
				// Load the driveGuid and libraryGuid
				if (!empty)
				{
					driveGuid = findDriveGuid();
					libraryGuid = findLibraryGuid();
				}
				
				break;
			}
		}
		
		if (!found)
			System.out.println("***** ERROR: No drive at location " + location + " *****");
		else if (empty)
			System.out.println("***** ERROR: Drive is empty. Cannot be unloaded. *****");
		else if (driveGuid != "" && libraryGuid != "")
		{
			// Post parameters
			formParams.clear();
			formParams.add(new BasicNameValuePair("driveGuid", driveGuid));
			formParams.add(new BasicNameValuePair("onlineMode", "unknown"));
			formParams.add(new BasicNameValuePair("url", "md_drive_summary_list.htm"));
			formParams.add(new BasicNameValuePair("libGuid", libraryGuid));
			formParams.add(new BasicNameValuePair("driveInfo", "Unknown"));
			responseBody = postPage("md_drive_unload.htm");
			
			// Locate the return message
			String returnMessage = extractReturnMessage(responseBody);
			System.out.println(returnMessage);
		}
	}
	
	// Power cycle a drive at a specific location
	private void powerCycleDrive() throws IOException
	{
		if (verbose)
			System.out.println("Power cycling drive at enclosure " + enclosure + " row " + row + " at " + getDateTime());
		
		String driveGuid = "";
		boolean found = false;
		
		// Strip out the images
		responseBody = responseBody.replaceAll("<img alt='.*'>&nbsp;", "");
		
		// Extract the drive table
		Vector driveTable = extractTable("<td class=\"table-cell\" nowrap >(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\))*</td", 8);
		
		// Find the location to reset
		for (int i = 0; i < driveTable.size(); i++)
		{
			// Location at drive is found
			if (((String)((Vector)driveTable.elementAt(i)).elementAt(0)).equals(location))
			{
				// Found it
				found = true;
				
				// Extract the table row
				String driveLocRow = extractRowFragment("<td class=\"table-cell\"", location, "<input type=\"hidden\" name=\"drvGuid\"");

				// Set the driveGuid
				driveGuid = driveLocRow.substring(driveLocRow.indexOf("value=\"") + "value=\"".length(), driveLocRow.indexOf("\">", driveLocRow.indexOf("value=\"")));
				break;
			}
			
			// Go to next entry
			responseBody = responseBody.substring(responseBody.indexOf("<tr class=\"table-row\"") + "<tr class=\"table-row\"".length());
		}
		
		// The location was not found
		if (!found)
			System.out.println("***** ERROR: No drive at location " + location + " *****");
		else
		{
			// Post parameters
			formParams.clear();
			formParams.add(new BasicNameValuePair("driveGuid", driveGuid));
			formParams.add(new BasicNameValuePair("onlineMode", "unknown"));
			formParams.add(new BasicNameValuePair("url", "sl_service_drives_list.htm"));
			responseBody = postPage("sl_drive_reset.htm");
			
			// Locate the return message
			String returnMessage = extractReturnMessage(responseBody);
			System.out.println(returnMessage);
		}
	}
	
	// Clean drive at a location
	private void cleanDriveAtLocation() throws IOException
	{
		if (verbose)
			System.out.println("Cleaning drive at enclosure " + enclosure + " row " + row + " at " + getDateTime());
		
		String driveGuid = "";
		String libraryGuid = "";
		boolean found = false; 
		boolean empty = false;
		
		// Strip out the images
		responseBody = responseBody.replaceAll("<img alt='.*'>&nbsp;", "");
		
		// Extract the drive table
		Vector driveTable = extractTable("<span dir=\"LTR\" class=\"txt\" id=\"(location|logicallibrary|mediatype|volser|EA|encryption|status)\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 7);

		// Find the drive at the location
		for (int i = 0; i < driveTable.size(); i++)
		{
			// If the location is found
			if (((String)((Vector)driveTable.elementAt(i)).elementAt(0)).equals(location))
			{
				found = true;
				
				// Check if the drive is empty
				if (((String)((Vector)driveTable.elementAt(i)).elementAt(3)).equals("N/A"))
					empty = true;
				
				// Load the driveGuid and libraryGuid
				if (empty)
				{
					driveGuid = findDriveGuid();
					libraryGuid = findLibraryGuid();
				}
				
				break;
			}
		}
		
		if (!found)
			System.out.println("***** ERROR: No drive at location " + location + " *****");
		else if (!empty)
			System.out.println("***** ERROR: Drive is not empty. Cannot be cleaned. *****");
		else if (driveGuid != "" && libraryGuid != "")
		{
			// Post parameters
			formParams.clear();
			formParams.add(new BasicNameValuePair("driveGuid", driveGuid));
			formParams.add(new BasicNameValuePair("onlineMode", "unknown"));
			formParams.add(new BasicNameValuePair("url", "md_drive_summary_list.htm"));
			formParams.add(new BasicNameValuePair("libGuid", libraryGuid));
			formParams.add(new BasicNameValuePair("driveInfo", "Unknown"));
			responseBody = postPage("md_drive_clean.htm");
			
			// Locate the return message
			String returnMessage = extractReturnMessage(responseBody);
			System.out.println(returnMessage);
		}	
	}
	
	// Remove data cartridges
	private void removeDataCartridgesFromFile() throws IOException
	{
		if (verbose)
			System.out.println("Removing all data cartridges within " + filename + " at " + getDateTime());
		
		// Load in all the volsers from the file
		if (!readVolserFile())
			System.exit(-1);
		
		String srcGuids = "";
		String libGuids = "";
		String message = "";
		
		// Get all the volsers
		Vector dataTable = extractTable("<span class=\"txt\" id=\"(barcode|logicallibrary|mediatype|slottype|location|EA|encryption)\" dir=\"ltr\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\)|<|>)*</span", 7);
		
		// Process each volser
		while (volsers.size() > 0)
		{
			int found = 0;
			int index = 0;
			
			for (int j = 0; j < dataTable.size(); j++)
			{
				if (((String)((Vector)dataTable.elementAt(j)).elementAt(0)).equals((String)volsers.elementAt(0)))
				{
					found = 1;
					index = j;
					break;
				}
			}
			
			// Skip if there is no volser
			if (found == 0)
			{
				System.out.println("***** ERROR: Data Cartridge " + (String)volsers.elementAt(0) +
									" does not exist. *****");
				volsers.remove(0);
			}
			// Make sure the cartridge is in a storage slot
			else if (!((String)((Vector)dataTable.elementAt(index)).elementAt(3)).equals("Storage"))
			{
				System.out.println("***** ERROR: Data Cartridge " + (String)volsers.elementAt(0) +
				   				   " is not in a storage slot. *****");
				volsers.remove(0);
			}
			else
			{
				try
				{
					// Extract relevant barcode row
					String barcodeRow = extractRowFragment("<td class=\"table-cell\"",
														   (String)volsers.elementAt(0),
														   "<input type=\"checkbox\"");
					
					// Check to see if the cartridge is assigned
					if (!isAssigned(barcodeRow))
					{
						System.out.println("***** ERROR: Data Cartridge " + (String)volsers.elementAt(0) +
						   				   " cannot be operated on because it is not assigned *****");
						volsers.remove(0);
					}
					else
					{
						// Set the libGuids
						int startIndex = barcodeRow.indexOf("value=\"");
						int endIndex = barcodeRow.indexOf("\" onclick");
						if (libGuids == "")
							libGuids = barcodeRow.substring(startIndex + "value=\"".length(), endIndex);
						else
							libGuids += ":" + barcodeRow.substring(startIndex + "value=\"".length(), endIndex);
							
						// Set the source ids
						startIndex = barcodeRow.indexOf("id=\"");
						endIndex = barcodeRow.indexOf("\" value");
						if (srcGuids == "")
							srcGuids = barcodeRow.substring(startIndex + "id=\"".length(), endIndex);
						else
							srcGuids += ":" + barcodeRow.substring(startIndex + "id=\"".length(), endIndex);
						
						// Build the message
						if (message == "")
							message = (String)volsers.elementAt(0);
						else
							message += ", " + (String)volsers.elementAt(0);
						
						// Remove the volser
						volsers.remove(0);
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					System.out.println("***** ERROR: Could not properly parse library data.  Please try again. *****");
					System.exit(-1);
				}
			}
		}
		
		// Operate on the volsers if there are no errors
		if (libGuids == "" || srcGuids == "")
			System.out.println("***** ERROR: There were no valid data cartridges to remove *****");
		else
		{
			System.out.println("Attempting to remove these cartridges: " + message + ".....");
			
			formParams.clear();
			formParams.add(new BasicNameValuePair("libGuids", libGuids));
			formParams.add(new BasicNameValuePair("srcGuids", srcGuids));
			formParams.add(new BasicNameValuePair("url", "mc_cart_data_list.htm"));
			responseBody = postPage("mc_cart_data_remove.htm");
		
			// Locate the return message
			String returnMessage = extractReturnMessage(responseBody);
			System.out.println(returnMessage);
		}
	}
	
	// Returns true if all the volsers in the file are valid
	private boolean readVolserFile()
	{
		boolean allvalid = true;
    
		// Clear current volser list
		volsers.removeAllElements();
		
		try
		{
			BufferedReader inputFile = new BufferedReader(new FileReader(filename));
			String inputRow = null;
			
			while ((inputRow = inputFile.readLine()) != null)
			{     
				// Strip out white space
				inputRow = inputRow.trim();
				
				// Make sure the read in row is not blank
				if (inputRow.trim().length() == 0)
					continue;
				
				// Make sure that the volser is valid. It must be 8 characters
				if ((inputRow.length() != 8))
				{
					System.out.println("***** ERROR: Volsers must be 8 characters long *****");
					allvalid = false;
				}
				
				if (allvalid)
					this.volsers.add(inputRow);
			}
			// Close file
			inputFile.close();
		}
		catch (FileNotFoundException fnf)
		{
			System.out.println("***** ERROR: " + fnf.getMessage() + " *****");
			System.exit(-1);
		}
		catch (IOException ioe)
		{
			System.out.println("***** ERROR: " + ioe.getMessage() + " *****");
			System.exit(-1);
		}
		
		return allvalid;
	}
	
	// Removes all expired cleaning cartridges
	private void removeExpiredCleaningCartridges() throws IOException
	{
		if (verbose)
			System.out.println("Removing all expired cleaning cartridges at " + getDateTime());
		
		String guids = "";
		
		// Strip out spaces
		responseBody = responseBody.replaceAll("&nbsp;", "");
		
		// Extract the table
		Vector dataTable = extractTable("<span class=\"txt\" id=\"(cartbarcode|cartname|mtype|loc)\" dir=\"ltr\">(\\p{Space}|\\p{Alnum}|-|_|,|/|:|\\.|\\(|\\))*</span", 6);
		
		// Find all expired cleaning cartridges and remove them
		for (int i = 0; i < dataTable.size(); i++)
		{
			// If the number of cleans remaining is 0 then it should be removed
			if (Integer.parseInt((String)((Vector)dataTable.elementAt(i)).elementAt(4)) <= 0)
			{
				// Extract the guid row
				String guidrow = extractRowFragment("<td class=\"table-cell\"", 
								 				    (String)((Vector)dataTable.elementAt(i)).elementAt(0), "<input type=\"checkbox\"");
				
				// Add the src guid
				if (guids == "")
					guids = guidrow.substring((guidrow.indexOf("id=\"") + "id=\"".length()), guidrow.indexOf("\" name"));
				else
					guids += ":" + guidrow.substring((guidrow.indexOf("id=\"") + "id=\"".length()), guidrow.indexOf("\" name"));

			}
		}
		
		// Check to see if there's anything to remove
		if (guids != "")
		{
			// Remove the expired cleaning cartridges
			formParams.clear();
			formParams.add(new BasicNameValuePair("srcGuid", guids));
			formParams.add(new BasicNameValuePair("url", "mc_cart_clean_list.htm"));
			String html = postPage("mc_cart_clean_remove.htm");
			System.out.println(extractReturnMessage(html));
		}
		else
			System.out.println("There are no expired cleaning cartridges in the library");
		
	}
	
	// Parses out the enclosure and row
	private static void readDriveLocationOptions()
	{
		if ((options.has("e")) && (options.has("r")))
		{
			// Enclosure
			enclosure = options.valueOf("e").toString();
			
			// Row
			row = options.valueOf("r").toString();	
			
			// Set the location
			location = enclosure + ',' + row;
		}
		else {
			System.out.println("***** ERROR: option ['e','r'] is required *****");
			try {optionParser.printHelpOn(System.out); System.exit(-1);} catch (IOException ioe) {
				System.out.println("***** ERROR: " + ioe.getMessage() + " *****");
				System.out.println("Response Body: " + responseBody);
				ioe.printStackTrace();
				System.exit(-1);
			} 
		}
	}
	
	// Returns true if the row is part of a logical library
	private boolean isAssigned(String row)
	{
		boolean assigned = true;
		
		if (row.contains("<sup>*</sup>"))
			assigned = false;
		
		return assigned;
	}
	
	// Extracts the return message
	private String extractReturnMessage(String input)
	{
		String tempBody = input.substring(input.indexOf("returnMessage"),
										  input.lastIndexOf(">"));
		
		return tempBody.substring(tempBody.indexOf("value") + "value=\"".length(),
								  tempBody.indexOf("\">", tempBody.indexOf("value")));
	}
	
	// Extract a row fragment
	private String extractRowFragment(String startSpecifier, String rowKey, String endSpecifier)
	{	
		int startPointer = responseBody.indexOf(startSpecifier);
		int stopPointer = responseBody.indexOf(rowKey, startPointer);
		
		String temp = responseBody.substring(startPointer, stopPointer);
		
		return temp.substring(temp.lastIndexOf(endSpecifier));
	}
	
	// Finds the library guid
	private String findLibraryGuid()
	{
		int startPointer = responseBody.indexOf("<td class=\"table-cell\"");
		int endPointer = responseBody.lastIndexOf(":" + location + ":");
		
		String temp = responseBody.substring(startPointer, endPointer);
		
		temp = temp.substring(temp.lastIndexOf("<input type=\"hidden\" name=\"libGuid\""));
		
		return temp.substring((temp.indexOf("value=\"") + "value=\"".length()), temp.indexOf("\">", temp.indexOf("value=\"")));
	}
	
	// Finds the drive guid
	private String findDriveGuid()
	{
		int startPointer = responseBody.indexOf("<td class=\"table-cell\"");
		int endPointer = responseBody.lastIndexOf(":" + location + ":");
		
		String temp = responseBody.substring(startPointer, endPointer);
		
		temp = temp.substring(temp.lastIndexOf("<input type=\"checkbox\" name=\"sourceSelect\""));
		
		return temp.substring(temp.indexOf("id=\"") + "id=\"".length(), temp.indexOf("\" value", temp.indexOf("id=\"")));
	}
}
