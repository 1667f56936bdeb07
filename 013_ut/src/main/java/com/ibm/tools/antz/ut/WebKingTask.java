package com.ibm.tools.antz.ut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.FileResource;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class WebKingTask extends Task {
	/**
	 * ClassLoader loaded with WebKing classes.
	 */
	private static ClassLoader class_loader;
	
	/**
	 * Constructor of com.parasoft.remote.WebKing.
	 */
	private static Constructor<?> webking_constructor;
	
	/**
	 * runTool method of com.parasoft.remote.WebKing.
	 */
	private static Method webking_runtool;
	
	/**
	 * close method of com.parasoft.remote.WebKing.
	 */
	private static Method webking_close;
	
	/**
	 * getMessages method of com.parasoft.remote.TestMessageContainer.
	 */
	private static Method testmessagecontainer_getmessages;
	
	/**
	 * getLine method of com.parasoft.remote.APITestMessage.
	 */
	private static Method apitestmessage_getline;
	
	/**
	 * getMessage method of com.parasoft.remote.APITestMessage.
	 */
	private static Method apitestmessage_getmessage;
	
	/**
	 * getRuleID method of com.parasoft.remote.APITestMessage.
	 */
	private static Method apitestmessage_getruleid;
	
	/**
	 * getSeverity method of com.parasoft.remote.APITestMessage.
	 */
	private static Method apitestmessage_getseverity;
	
	/**
	 * getRuleDescription method of com.parasoft.remote.APITestMessage.
	 */
	private static Method apitestmessage_getruledescription;
	
	/**
	 * Instance of com.parasoft.remote.WebKing.
	 */
	private Object webking;

	/**
	 * Root directory WebKing is installed in.
	 */
	private static File webking_home;
	
	/**
	 * Title of the report.
	 */
	private String title;
	
	/**
	 * Files to test.
	 */
	private ResourceCollection resources;
	
	/**
	 * Commands to execute and the number of errors for each.
	 */
	private HashMap<String, Integer> commands = new HashMap<>();
	
	/**
	 * WebKing host to connect to.
	 */
	private String host = "localhost";
	
	/**
	 * WebKing port to connect to.
	 */
	private int port = 9080;
	
	/**
	 * Directory to write the report to.
	 */
	private File destDir;
	
	/**
	 * Base URL for links to reported errors.
	 */
	private String baseUrl = "";
	
	/**
	 * Words that are not reported by the spelling check.
	 */
	private Set<String> dictionary;
	
	/**
	 * Runs the specified WebKing stubbed tests on the specified files against
	 * the specified WebKing server and creates the XML report.
	 */
	@Override
	public void execute() throws BuildException {
		if (title == null)
			throw new BuildException("No title for webking report");
		if (resources == null)
			throw new BuildException("No files specified to test");
		if ((destDir != null) && (!destDir.isDirectory()))
			throw new BuildException("Destination directory is not a directory");
		if (commands.isEmpty())
			throw new BuildException("No commands specified");
		// Classes must be loaded before instantiation, since the constructor is a static field
		// filled by setupClasses.
		setupClasses();
		webking = instantiateWebkingApi();
		log("Running WebKing tests on " + resources.size() + " files.");
		if (dictionary != null)
			log("There are " + dictionary.size() + " words in the custom dictionary.", Project.MSG_VERBOSE);

		// The report is named after the title. Without destDir it lands in the process working
		// directory.
		File report = (destDir == null) ? new File(title + ".xml") : new File(destDir + "/" + title + ".xml");
		try
			{
			// The whole test run happens inside transform. The transformer pulls events from
			// WebkingXmlReader, whose parse ignores this empty InputSource and drives the tests
			// itself.
			Source source = new SAXSource(new WebkingXmlReader(), new InputSource());
			Result result = new StreamResult(report);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer xformer = factory.newTransformer();
			xformer.setOutputProperty("method", "xml");
			xformer.setOutputProperty("indent", "yes");
			xformer.transform(source, result);
			}
		catch (TransformerException e)
			{
			throw new BuildException("Could not setup XML transformer", e);
			}
		finally
			{
			// The connection is closed also when the test run fails inside the transform.
			cleanup();
			}
		log("WebKing verification complete.");
		}
	
	/**
	 * Sets up the class loader and loads all the required WebKing classes using
	 * it. A custom class loader over the jars in the WebKing home directory is
	 * used. Seeing as we only have to do this step once we set everything up
	 * as a static resource.
	 */
	private synchronized static void setupClasses() {
		// Loading happens once per JVM. Every later task reuses the same loader and methods, which
		// is why setWebking refuses a different home.
		if (class_loader == null) {
			if ((webking_home == null) || (!webking_home.isDirectory())) 
				throw new BuildException("Webking home must be specified and must be a directory");
			try {
				List<URL> jars = new ArrayList<>();
				// Only regular files ending in ".jar" directly in the home directory are used.
				// Subdirectories are not searched.
				for (File jar : webking_home.listFiles()) {
					if (jar.isFile() && jar.getName().endsWith(".jar"))
						jars.add(jar.toURI().toURL());
				}
				if (jars.isEmpty()) 
					throw new BuildException("Webking home contains no jar files");
				// The context class loader is the parent, so classes not in the WebKing jars
				// resolve as they do for the task itself.
				class_loader = new URLClassLoader(
						jars.toArray(new URL[0]),
						Thread.currentThread().getContextClassLoader()
						);
			}
			catch (MalformedURLException e) { throw new BuildException("Webking home malformed", e); }
			
			try {
				Class<?> webking_class = class_loader.loadClass("com.parasoft.remote.WebKing");
				webking_constructor = webking_class.getConstructor(String.class, Integer.TYPE);
				webking_runtool = webking_class.getMethod("runTool", String.class, String.class, String.class, String.class);				
				webking_close = webking_class.getMethod("close");
				
				Class<?> testmessagecontainer_class = class_loader.loadClass("com.parasoft.remote.TestMessageContainer");
				testmessagecontainer_getmessages = testmessagecontainer_class.getMethod("getMessages");
				
				Class<?> apitestmessage_class = class_loader.loadClass("com.parasoft.remote.APITestMessage");
				apitestmessage_getline = apitestmessage_class.getMethod("getLine");
				apitestmessage_getmessage = apitestmessage_class.getMethod("getMessage");
				apitestmessage_getruleid = apitestmessage_class.getMethod("getRuleID");
				apitestmessage_getseverity = apitestmessage_class.getMethod("getSeverity");
				apitestmessage_getruledescription = apitestmessage_class.getMethod("getRuleDescription");	
			}
			catch (ClassNotFoundException e) { throw new BuildException("Reflection error", e); }
			catch (SecurityException e) { throw new BuildException("Reflection error", e); }
			catch (NoSuchMethodException e) { throw new BuildException("Reflection error", e); }
			catch (IllegalArgumentException e) { throw new BuildException("Reflection error", e); } 
			}
		}
	
	/**
	 * Uses the WebKing constructor object to construct a connection to the
	 * specified WebKing server.
	 * @return webking object we can make stubbed test requests to.
	 */
	private Object instantiateWebkingApi() {
		try {
			return 	webking_constructor.newInstance(host, port);
		}
		catch (IllegalArgumentException e) { throw new BuildException("Reflection error", e); }
		catch (InstantiationException e) { throw new BuildException("Reflection error", e); }
		catch (IllegalAccessException e) { throw new BuildException("Reflection error", e); }
		catch (InvocationTargetException e) { throw new BuildException("Error constructing WebKing", e.getCause()); }
	}
	
	/**
	 * Tests all files specified for the specified commands and writes an XML
	 * report of the result to the specifed handler.
	 * @param handler Content handler to write the report to.
	 */
	private void testFiles(ContentHandler handler)
		throws SAXException {
		handler.startElement("", "files", "files", new AttributesImpl());
		for (Iterator<Resource> i=resources.iterator(); i.hasNext(); )
			{
			// The cast relies on addConfigured accepting only filesystem-based collections and on
			// setBasedir using a FileSet.
			FileResource resource = (FileResource)i.next();
			testResource(handler, resource);
			}
		handler.endElement("", "files", "files");
		}

	/**
	 * Run's the specified commands on the specified file and writes the result
	 * to the specified handler.
	 * @param handler XML content hanlder to write to.
	 * @param resource File resource to run commands on.
	 */
	private void testResource(ContentHandler handler, FileResource resource) 
		throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "file", "file", "CDATA", resource.getName());
		// Backslashes become forward slashes so Windows paths form a usable link, e.g.
		// "sub\a.html" gives baseUrl + "sub/a.html".
		attributes.addAttribute("", "href", "href", "CDATA", baseUrl + resource.getName().replaceAll("\\\\", "/"));
		log("Running WebKing tests on " + resource.getName(), Project.MSG_VERBOSE);
		List<Attributes> errors = new ArrayList<>();
		String css = "";
		for (String cmd : commands.keySet()) {
			@SuppressWarnings("deprecation")
			Vector<?> messages = runTool(cmd, resource);
			int error_count = parseMessages(cmd, messages, errors);
			if (error_count > 0)
				{
				// Builds a space-separated list of the commands that found errors in this file,
				// e.g. "CheckSpelling CheckLinks ". The class strips backslashes, parentheses,
				// dots and colons, so "Check.Links()" becomes "CheckLinks". It is trimmed before
				// use as the errors attribute.
				css = css + cmd.replaceAll("[\\\\(\\\\)\\\\.:]", "") + " ";
				// The per-command totals accumulate across every file tested and are reported by
				// createSummary.
				commands.put(cmd, (commands.get(cmd) + error_count));
				}
		}
		// Files with no errors are left out of the report entirely.
		if (!errors.isEmpty()) {
			attributes.addAttribute("", "errors", "errors", "CDATA", css.trim());
			handler.startElement("", "file", "file", attributes);
			for (Attributes error : errors) {
				handler.startElement("", "error", "error", error);
				handler.endElement("", "error", "error");
			}
			handler.endElement("", "file", "file");
		}
	}

	/**
	 * Run's a particular command on a particular file, returns the raw messages
	 * returned by webking.
	 * @param cmd Command to run.
	 * @param resource Resource to run it on.
	 * @return Vector< APITestMessage > the messages produced by running the
	 * command.
	 */
	@SuppressWarnings("deprecation")
	private Vector<?> runTool(String cmd, FileResource resource)
		{
		
		try {
			// The file's text, the fixed content type "text/html" and its absolute path are passed
			// as runTool's four string arguments after the command.
			Object result = webking_runtool.
				invoke(webking, cmd, getContents(resource), "text/html", resource.getFile().getAbsolutePath());
			// The message container is expected to hold its messages in a Vector.
			return (Vector<?>)testmessagecontainer_getmessages.invoke(result);
		}
		catch (SecurityException e) { throw new BuildException("Reflection error", e); }
		catch (IllegalArgumentException e) { throw new BuildException("Reflection error", e); }
		catch (IllegalAccessException e) { throw new BuildException("Reflection error", e); }
		catch (InvocationTargetException e) { throw new BuildException("Error running WebKing", e.getCause()); }
		catch (IOException e) { throw new BuildException("IOException reading file to test", e); }
		}
	
	/**
	 * Parses the messages returned by caling a particular webking command on a
	 * particular file. Adds attibutes describing each message to the error
	 * list and returns the count of the messages added.
	 * @param cmd Command that was run to produce the test results.
	 * @param messages Messages returned for running a particular command on a
	 * particular file.
	 * @param errors List to add the attributes selected from each message to.
	 * @return Count of the number of messages found.
	 */
	@SuppressWarnings("deprecation")
	private int parseMessages(String cmd, List<?> messages, List<Attributes> errors) {	
		int count = 0;
		for (Object message : messages) {
			try {
				String text = (String)apitestmessage_getmessage.invoke(message);
				// Dictionary filtering applies only when a dictionary was set and the command is
				// CheckSpelling in any case. The word is everything after the fixed "Misspelled
				// word '" prefix and is matched exactly, case included.
				if ((dictionary != null) && (cmd.equalsIgnoreCase("CheckSpelling"))) {
					String misspelled = text.substring("Misspelled word '".length());
					if (dictionary.contains(misspelled))
						continue;
					}
				// Suppressed words are not counted, so the returned count can be less than the
				// number of messages.
				count++;
				AttributesImpl attributes = new AttributesImpl();
				attributes.addAttribute("", "cmd", "cmd", "CDATA", cmd.replaceAll("[\\\\(\\\\)\\\\.:]", ""));
				// Values are concatenated with "", so a null from WebKing is written as the text
				// "null".
				attributes.addAttribute("", "line", "line", "CDATA", apitestmessage_getline.invoke(message) + "");
				attributes.addAttribute("", "message", "message", "CDATA", text);
				attributes.addAttribute("", "rule", "rule", "CDATA", apitestmessage_getruleid.invoke(message) + "");
				attributes.addAttribute("", "severity", "severity", "CDATA", apitestmessage_getseverity.invoke(message) + "");
				attributes.addAttribute("", "ruleDescription", "ruleDescription", "CDATA", apitestmessage_getruledescription.invoke(message) + "");
				errors.add(attributes);
			}
			catch (SecurityException e)  { throw new BuildException("Reflection error", e); }
			catch (IllegalArgumentException e)  { throw new BuildException("Reflection error", e); }
			catch (IllegalAccessException e)  { throw new BuildException("Reflection error", e); }
			catch (InvocationTargetException e) { throw new BuildException("Error parsing WebKing message", e.getCause()); }	
		}
		return count;
	}
	
	/**
	 * Creates the summary element and writes it to the specified handler.
	 * @param handler XML content handler to write summary to.
	 * @param start Time in milliseconds test run was started.
	 */
	private void createSummary(ContentHandler handler, long start) 
		throws SAXException {
		// Day/month/year with 24-hour time and no seconds.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		AttributesImpl summary = new AttributesImpl();
		summary.addAttribute("", "run", "run", "CDATA", df.format(new Date(start)));
		summary.addAttribute("", "end", "end", "CDATA", df.format(new Date(System.currentTimeMillis())));
		summary.addAttribute("", "title", "title", "CDATA", title);
		handler.startElement("", "summary", "summary", summary);
		// HashMap iteration order is unspecified, so the order of tool elements is not fixed.
		for (String cmd : commands.keySet())
			{
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "name", "name", "CDATA", cmd.replaceAll("[\\\\(\\\\)\\\\.:]", ""));
			atts.addAttribute("", "total", "total", "CDATA", commands.get(cmd) + "");
			handler.startElement("", "tool", "tool", atts);
			handler.endElement("", "tool", "tool");
			}
		handler.endElement("", "summary", "summary");
	}
	
	/**
	 * Closes the webking connection, releasing any resources the test task
	 * was using.
	 */
	private void cleanup() {
		try {
			webking_close.invoke(webking);
			}
		catch (IllegalArgumentException e) { throw new BuildException("Reflection error", e); }
		catch (IllegalAccessException e) { throw new BuildException("Reflection error", e); }
		catch (InvocationTargetException e) { throw new BuildException("Error closing WebKing", e.getCause()); }
		webking = null;
		}
	
	/**
	 * Returns the content of a particular resource as a string.
	 * @param resource Resource to read content of.
	 * @return String containing the content of the resource.
	 * @throws IOException Unable to read the resource.
	 */
	private String getContents(Resource resource) 
		throws IOException {
		Reader reader = null;
		try {
			// Bytes are decoded with the platform default charset.
			reader = new InputStreamReader(resource.getInputStream());
			StringBuffer contents = new StringBuffer();
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) > -1)
				contents.append(buffer, 0, count);
			return contents.toString();
		}
		finally {
			// The catch also covers reader being null when opening the stream failed, so the
			// original IOException propagates.
			try { reader.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Sets the WebKing home directory. The webking jars must be loaded using 
	 * a custom classloader so this singular value applies to all instances of
	 * the task.
	 * @param webking_home Root directory WebKing is installed in, so that all 
	 * dependencies can be found.
	 */
	public void setWebking(File webking_home) {
		// The home is static and shared by all instances. Setting the same directory again is
		// accepted, but a different one is rejected.
		if ((WebKingTask.webking_home != null) && (!WebKingTask.webking_home.equals(webking_home))) 
			throw new BuildException("WebKing classes already loaded from a different home directory");
		WebKingTask.webking_home = webking_home;
	}
	
	/**
	 * Sets the commands to be executed.
	 * @param commands Comma separated list of webking commands to execute.
	 */
	public void setCommands(String commands) {
		// Blank entries are skipped and duplicates collapse, so "A, ,B,A" gives A and B. Repeated
		// calls add to the existing commands. Each count starts at zero.
		for (String command : commands.split(",")) {
			String clean = command.trim();
			if (clean.length() > 0)
				this.commands.put(clean, 0);
		}
	}
	
	/**
	 * Sets the host name of the WebKing server.
	 * @param host Name of host running WebKing.
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * Sets the port the WebKing daemon is listening on.
	 * @param port Port to connect to.
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Sets the report title. The report is written to destdir\{title}.xml.
	 * @param title Report title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Sets the base url for links to the files tested.
	 * @param baseUrl Base url for links to tested files.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Adds a fileset as resources to test. Files must have the extension .htm
	 * or .html.
	 * @param basedir Root directory to search for files.
	 */
	public void setBasedir(File basedir) {
		// This replaces any collection already set, while addConfigured refuses a second
		// collection. A nested collection followed by basedir is therefore overridden, and the
		// reverse order fails.
		FileSet fileset = new FileSet();
		fileset.setProject(getProject());
		fileset.setDir(basedir);
		// Space-separated include patterns select .htm and .html files at any depth below basedir.
		fileset.setIncludes("**/*.htm **/*.html");
		resources = fileset;
	}
	
	/**
	 * Add a resource collection as resources to test. Only filesystem 
	 * resources can be tested.
	 * @param resources Resources to test.
	 */
	public void addConfigured(ResourceCollection resources) {
		if (this.resources != null)
			throw new BuildException("Can only test one set of resources");
		if (!resources.isFilesystemOnly())
			throw new BuildException("Resource collection must be filesystem based");
		this.resources = resources;
	}
	
	/**
	 * Sets the directory to place the ouput file in.
	 * @param destDir Directory to write xml report to.
	 */
	public void setDestDir(File destDir) {
		this.destDir = destDir;
	}
	
	/**
	 * Specifies the file to load the dictionary from. There should be one word
	 * per line. Words from the Check Spelling command contained in this file
	 * will not be reported.
	 * @param dictionary Dictionary file to use.
	 */
	public void setDictionary(File dictionary) {
		// The set is created before reading. A missing file therefore still enables filtering for
		// CheckSpelling, but suppresses nothing.
		this.dictionary = new HashSet<>();
		try {
			String word;
			BufferedReader br = new BufferedReader( new FileReader(dictionary));			
			while ((word = br.readLine()) != null)
				this.dictionary.add(word.trim());
			br.close();
		}
		catch (FileNotFoundException e) { log("Dictionary not found", Project.MSG_WARN); }
		catch (IOException e) { log("Error reading dictioary", e, Project.MSG_ERR); }
	}
	
	/**
	 * Implementation of an XMLReader that tests files using WebKing as 
	 * specified by the webking task's attributes and sub-elements.
	 */
	private class WebkingXmlReader 
		implements XMLReader {
		
		private ContentHandler handler;

		public ContentHandler getContentHandler() {
			return handler;
		}

		public DTDHandler getDTDHandler() {
			return null;
		}

		public EntityResolver getEntityResolver() {
			return null;
		}

		public ErrorHandler getErrorHandler() {
			return null;
		}

		/**
		 * No features or properties can be read. The setters below accept and ignore everything.
		 */
		public boolean getFeature(String name)
			throws SAXNotRecognizedException, SAXNotSupportedException {
			throw new SAXNotSupportedException("Feature " + name + "not supported");
		}

		public Object getProperty(String name) 
			throws SAXNotRecognizedException, SAXNotSupportedException {
			throw new SAXNotSupportedException("Property " + name + "not supported");
		}

		public void parse(InputSource input)
			throws IOException, SAXException {
			long start = System.currentTimeMillis();
			handler.startDocument();
			// The stylesheet instruction points viewers at a fixed path on the serving host.
			handler.processingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"/resource/webking.xsl\"");
			handler.startElement("", "webking", "webking", new AttributesImpl());
			// The files element is written before the summary, so the summary's end time is taken
			// after all tests finish.
			testFiles(handler);
			createSummary(handler, start);
			handler.endElement("", "webking", "webking");
			handler.endDocument();
		}

		/**
		 * Parsing by system id produces no events. Only parse(InputSource) runs the tests.
		 */
		public void parse(String systemId)
			throws IOException, SAXException {}

		public void setContentHandler(ContentHandler handler) {
			this.handler = handler;
		}

		public void setDTDHandler(DTDHandler handler) {}

		public void setEntityResolver(EntityResolver resolver) {}

		public void setErrorHandler(ErrorHandler handler) {}

		public void setFeature(String name, boolean value)
			throws SAXNotRecognizedException, SAXNotSupportedException {}

		public void setProperty(String name, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException {}
		
	}
}
