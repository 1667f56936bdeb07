package com.ibm.tools.antz.ut.idwb;

import com.ibm.tools.antz.ut.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.RedirectorElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Abstract Ant task to run IDWB Packaging.
 * 
 * 
 */
public abstract class IDWBPackage extends ExecTask implements Callable<IDWBPackage> {

	protected class ArgList extends AbstractCollection<Commandline.Argument> {

		private ArrayList<Commandline.Argument> list = new ArrayList<Commandline.Argument>();

		public boolean add(Commandline.Argument argument) {
			return this.list.add(argument);
		}

		public int size() {
			return this.list.size();
		}

		public Iterator<Commandline.Argument> iterator() {
			return this.list.iterator();
		}

		/**
		 * Indexes the flattened parts of all arguments in order, so with arguments [P], [src], [a,
		 * readme], part 3 is "readme". Part 0 is always the processor added in init. An index past
		 * the last part throws IndexOutOfBoundsException.
		 */
		public String getPart(int part) {
			int count = 0;
			for (Commandline.Argument arg : this.list) {
				if (count + arg.getParts().length > part) {
					return arg.getParts()[part - count];
				} else {
					count = count + arg.getParts().length;
				}
			}
			throw new IndexOutOfBoundsException();
		}

		/**
		 * Adds nothing itself: createArg, overridden below, records the new argument in this list,
		 * so returning true keeps the count right.
		 */
		public boolean add(String argument) {
			Commandline.Argument arg = createArg();
			arg.setValue(argument);
			return true;
		}

		public Commandline.Argument find(Pattern pattern) {
			for (Commandline.Argument arg : this.list) {
				for (String part : arg.getParts()) {
					// Parts are trimmed and must match the whole pattern. The first matching
					// argument is returned, or null if none matches.
					if (pattern.matcher(part.trim()).matches()) {
						return arg;
					}
				}
			}
			return null;
		}

		/**
		 * Like find, but returns the matcher so callers can read its groups.
		 */
		public Matcher match(Pattern pattern) {
			for (Commandline.Argument arg : this.list) {
				for (String part : arg.getParts()) {
					Matcher m = pattern.matcher(part.trim());
					if (m.matches()) {
						return m;
					}
				}
			}
			return null;
		}
	}
	ArgList args = new ArgList();

	File source = null;

	File packageFile = null;

	File readme = null;

	File out = null;

	File output = null;

	File logFile = null;

	File antzBom = null;

	Document dom;

	boolean force = false;

	boolean draft = false;

	protected String failLevel = "ERROR";

	int full_log_retries = 2;

	long start = 0;

	public void init() {
		super.init();
		setExecutable("rexx");
		// Created before any nested argument, so the processor is always part 0 for getPart.
		Commandline.Argument process = this.createArg();
		process.setValue(this.getProcessor());
	}

	public void execute() throws BuildException {
		applyDefaultArgs();
		// A failed length check or readme parse only logs an error. The task then returns without
		// running rexx and without throwing.
		if (checkFileArgs() && deriveOutputFiles()) {
			mergeFileArgs();
			applyRedirect();
			if (force) {
				log("Scheduling because force attribute is set.");
			}
			submitToExecutorAndWait();
			processOutput();
		}
	}

	private void processOutput() {
		//Move the output package file from the src dir to the output dir
		File packageFileOutput = new File(this.output, this.packageFile.getName());
		try {
			boolean makeOutputDir = this.output.mkdirs();
			if (makeOutputDir) {
				log("Directory: " + this.output + " created", Project.MSG_VERBOSE);
			}
			// The old package is removed only when a new one exists, so a run that produced
			// nothing leaves the previous package in the output directory.
			if (packageFileOutput.exists() && this.packageFile.exists()) {
				log("Deleting old package file " + packageFileOutput, Project.MSG_INFO);
				packageFileOutput.delete();
			}
			if (!this.packageFile.exists()) {
				log("Package file " + this.packageFile + " not generated ", Project.MSG_ERR);
			}
			boolean newPackage = this.packageFile.renameTo(packageFileOutput);
			if (newPackage) {
				log("Package file " + packageFileOutput + " created", Project.MSG_INFO);
			}
		} catch (Exception e) {
			throw new BuildException(e.getClass().getName() + " creating package file " + " " + packageFileOutput, e);
		}
	}

	private boolean checkFileArgs() {
		Boolean argsLengthOK = true;
		int argsLength = 0;
		//Check the filename lengths
		for (Commandline.Argument arg : this.args) {
			for (String part : arg.getParts()) {
				argsLength = argsLength + part.length();
			}
		}
		//If the arguments length exceeds the available space for an argument we cannot proceed
		if (argsLength > 235) {
			argsLengthOK = false;
		}
		//If the argument length is not OK
		if (!argsLengthOK) {
			log("Specified arguments exceed maximum length" + "\nIf you have specifed a full path for both the input and readme, try using a relative path for the readme", Project.MSG_ERR);
		}
		return argsLengthOK;
	}

	private void applyDefaultArgs() {
		//store the defaulted arguments unless specifically excluded
		for (String argument : getDefaultArgs()) {
			// "/L" is dropped only when some trimmed argument part is exactly "/R". The match is
			// case-sensitive.
			if (argument.equalsIgnoreCase("/L")) {
				//Irrelevant if remote build switch set
				if (this.args.find(Pattern.compile("/R")) != null) {
					log("/R option specified, building remotely", Project.MSG_VERBOSE);
				} else {
					this.args.add(argument);
				}
			} else {
				log("Adding default argument: " + argument, Project.MSG_VERBOSE);
				this.args.add(argument);
			}
		}
	}

	private boolean deriveOutputFiles() {
		// Runs before mergeFileArgs, so parts 1 and 3 are the unmerged source and readme. Defaults
		// are appended after the user arguments and do not shift these indices. The readme path is
		// resolved against the source's directory.
		this.source = new File(this.args.getPart(1));
		this.readme = new File(this.source.getParentFile(), this.args.getPart(3));
		boolean readmeParseOK = parseReadmeFile();
		if (readmeParseOK) {
			setTaskName(getTaskName() + "[" + this.source.getName() + "]");
			// rexx runs in the source directory, and the package, out and log files are placed
			// there too.
			setDir(this.source.getParentFile());
			this.packageFile = new File(this.source.getParentFile(), derivePackageName());
			this.out = new File(this.source.getParentFile(), derivePackageOutputName(getOutFileSuffix()));
			this.logFile = new File(this.source.getParentFile(), derivePackageOutputName(getLogFileSuffix()));
		}
		return readmeParseOK;
	}

	private void mergeFileArgs() {
		//certain arguments are semantically split by scanning the arg elements and merging
		for (Iterator<Commandline.Argument> i = this.args.iterator(); i.hasNext();) {
			Commandline.Argument arg = i.next();
			if (arg.getParts()[0].endsWith(":") && i.hasNext()) {
				Commandline.Argument arg2 = i.next();
				arg.setValue(arg.getParts()[0] + arg2.getParts()[0]);
				arg2.setValue("");
			}
		}
	}

	private void applyRedirect() {
		RedirectorElement redirector = new RedirectorElement();
		redirector.setProject(getProject());
		redirector.setOutput(this.out);
		this.addConfiguredRedirector(redirector);
	}

	private void submitToExecutorAndWait() {
		// Submit the task to the executor (thread pool)
		// then wait for it to complete
		ExecutorService es = Util.getExecutorService();
		Future<IDWBPackage> future = es.submit(this);
		try {
			future.get(); //get will block until done
		} catch (InterruptedException e) {
			//An interrupt whilst waiting for get
			if (this.failOnError) {
				throw new BuildException(e);
			} else {
				//only log error
				log(e.getMessage(), Project.MSG_ERR);
			}
		} catch (ExecutionException e) {
			//An execution exception wrapping a Build exception
			if (this.failOnError) {
				throw new BuildException(e.getCause());
			} else {
				//only log error
				log(e.getCause().getMessage(), Project.MSG_ERR);
			}
		}
	}

	public IDWBPackage call() {
		//Record the start time
		log("Starting rexx");
		// This start time goes into the summary written by processLog.
		this.start = System.currentTimeMillis();
		//Attempt to log fully for a number of times as specified by full_log_retries
		attemptFullLog(this.full_log_retries);
		return this;
	}

	/**
	 * Each retry reruns the whole rexx execution, not just the log read, so with the default of 2,
	 * rexx runs at most three times. When retries run out the truncation is only logged, and the
	 * task does not fail.
	 */
	private void attemptFullLog(int retries) {

		super.execute();
		try {
			//process the log
			processLog(this.logFile);
		} catch (IDWBTruncatedLogException e) {
			//If the log was truncated attempt to relog
			if (retries != 0) {
				// Repeat.
				log("Retrying due to truncated log");
				attemptFullLog(retries - 1);
			} else {
				//no longer logging fully
				log("Failed (catastrophic) due to truncated log, no retries remaining.", Project.MSG_ERR);
				log("Log is " + this.logFile + ".", Project.MSG_VERBOSE);
			}
		}
	}

	protected abstract String[] getDefaultArgs();

	protected abstract String getLogFileSuffix();

	protected String getOutFileSuffix() {
		// Replaces every ".log" in the suffix, not just a trailing one.
		return getLogFileSuffix().replace(".log", ".out");
	}

	private boolean parseReadmeFile() {
		// Check the readme can be parsed
		boolean readmeOK = true;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities from the readme
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			this.dom = db.parse(this.readme);
		} catch (ParserConfigurationException e) {
			log("ParserConfigurationException parsing readme " + this.readme.getName() + "\n" + e.getMessage(), Project.MSG_ERR);
			readmeOK = false;
		} catch (SAXException e) {
			log("SAXException parsing readme " + this.readme.getName() + "\n" + e.getMessage(), Project.MSG_ERR);
			readmeOK = false;
		} catch (IOException e) {
			log("IOException parsing readme " + this.readme.getName() + "\n" + e.getMessage(), Project.MSG_ERR);
			readmeOK = false;
		}
		return readmeOK;
	}

	private String derivePackageName() {
		log("input file: " + this.source, Project.MSG_VERBOSE);
		log("readme file: " + this.readme, Project.MSG_VERBOSE);
		String packageName = null;
		/*
		 * parse the readme to get the package file name
		 */
		this.dom.getDocumentElement().normalize();
		try {
			//short-cut the package name from the package_file_name tag
			packageName = this.tagValue("package_file_name");
			return packageName;
		} catch (Exception e) {
			//we will have thrown an exception if this tag is not present, continue below
			log("Package name not explicitly stated in readme", Project.MSG_INFO);
			try {
				NodeList namingMethod = this.dom.getElementsByTagName("generated_name_index");
				Element namingEl = (Element) namingMethod.item(0);
				NodeList namingNl = namingEl.getChildNodes();
				String generatedName = namingNl.item(0).getNodeValue();
				log("Naming method: " + generatedName, Project.MSG_VERBOSE);
				// Standard construction is:
				// charge to ID and package file name are the same
				if (generatedName.equalsIgnoreCase("charge to ID"))
					packageName = this.tagValue("chargetoid");
				// user defined is linked to the value in generated_name_other
				if (generatedName.equalsIgnoreCase("user-defined"))
					packageName = this.tagValue("generated_name_other");
				// form number is self explanatory
				if (generatedName.equalsIgnoreCase("form number"))
					packageName = this.tagValue("form_number");
				// master file name should be the package name
				if (generatedName.equalsIgnoreCase("master file name"))
					packageName = this.tagValue("package_file_name");
				// ship name should be the package name
				if (generatedName.equalsIgnoreCase("ship name"))
					packageName = this.tagValue("shipment_name");

				return packageName + ".pkg";
			} catch (Exception e1) {
				throw new BuildException(e1.getClass().getName() + " deriving package name from readme " + this.readme.getName(), e1);
			}
		}
	}

	/**
	 * Throws BuildException when the tag is absent or has no child node, which derivePackageName
	 * relies on to fall back.
	 */
	private String tagValue(String namingTag) {
		try {
			NodeList ndLst = this.dom.getElementsByTagName(namingTag);
			// Get the first element with this tag
			Element pkgEl = (Element) ndLst.item(0);
			// Get the childnodes, should be one only (text value)
			NodeList pkgNl = pkgEl.getChildNodes();
			String packageName = pkgNl.item(0).getNodeValue();
			log("Package File Name: " + packageName, Project.MSG_INFO);
			return packageName;
		} catch (Exception e) {
			throw new BuildException(e.getClass().getName() + " deriving package name from readme  "
					+ this.readme.getName(), e);
		}
	}

	private String derivePackageOutputName(String suffix) {
		// Use the package name without its extension, plus "pkg" and the suffix
		try {
			// Example: "ABC.pkg" with suffix ".log" gives "ABCpkg.log". A name with no dot makes
			// substring throw, which is reported as a BuildException.
			String baseName = this.packageFile.getName().substring(0, this.packageFile.getName().lastIndexOf("."));
			log("Derived IDWBOutputName is " + baseName + "pkg" + suffix, Project.MSG_VERBOSE);
			return baseName + "pkg" + suffix;
		} catch (Exception e) {
			throw new BuildException(e.getClass().getName() + " deriving IDWB package log file name for source " + this.source.getName(), e);
		}
	}

	private String deriveAntzOutputName(String suffix) {
		try {
			// Names a hidden file beside the source, e.g. ".antz.<processor>.foo.xml.summary" for
			// source foo.xml.
			return ".antz." + getProcessor() + "." + this.source.getName() + "." + suffix;
		} catch (Exception e) {
			throw new BuildException(e.getClass().getName() + " deriving antz summary/bom file names for source " + this.source.getName(), e);
		}
	}

	/**
	 * matches() is used, so the whole line must start with this text.
	 */
	static Pattern header_pattern = Pattern.compile("^Start of IDWB Packaging Log.*$");

	/**
	 * matches() is used, so the whole line must be two spaces, a label, ": " and the count.
	 */
	static Pattern result_pattern = Pattern.compile("  ([A-za-z ]+): ([0-9]*)", Pattern.CASE_INSENSITIVE);

	private void processLog(File log) throws BuildException, IDWBTruncatedLogException {
		// The finally block writes this summary whatever the outcome, so a truncated or missing
		// log still leaves one, and each retry overwrites it.
		IDWBPackageSummaryData summary = new IDWBPackageSummaryData(this.source, this.output, getProcessor(), this.start);
		if (this.out.exists()) {
			//only record the out if it exists
			summary.setOut(this.out);
		}
		summary.setPackageFile(this.packageFile.getName());

		log("Processing LOG file " + log + " for " + this.source, Project.MSG_VERBOSE);
		try {
			// The result of the log processing...
			//there may not be as many results as there are lines in the file
			boolean truncated = true;
			// summary values
			int severe = -1;
			int errors = -1;
			int warnings = -1;
			int infos = -1;

			summary.setLog(log);

			BufferedReader logReader = new BufferedReader(new FileReader(log));
			String logRecord;
			while ((logRecord = logReader.readLine()) != null) {
				// Check for start of log
				if (truncated) {
					// set flag to false when header found (i.e. end of
					// truncated)
					truncated = !header_pattern.matcher(logRecord).matches();
				}

				// Detect result lines
				Matcher m = result_pattern.matcher(logRecord);
				if (m.matches()) {
					if (m.group(1).equalsIgnoreCase("severe errors")) {
						severe = Integer.parseInt(m.group(2).trim());
						log(logRecord, severe > 0 ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("errors")) {
						errors = Integer.parseInt(m.group(2).trim());
						log(logRecord, errors > 0 ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("warnings")) {
						warnings = Integer.parseInt(m.group(2).trim());
						log(logRecord, warnings > 0 ? Project.MSG_WARN : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("information messages")) {
						infos = Integer.parseInt(m.group(2).trim());
						log(logRecord, infos > 0 ? Project.MSG_INFO : Project.MSG_VERBOSE);
					}
				}
			}
			logReader.close();
			summary.setFails(severe, errors, warnings, infos);

			// truncated stays true unless a header line appeared somewhere in the log. A count is
			// -1 when its line is absent, and counts as 0 here. "severe" fails on severe errors,
			// "error" also on errors, and "warning" also on warnings. "none" and "fatal" never fail
			// here.
			int s = Math.max(severe, 0);
			int e = Math.max(errors, 0);
			int w = Math.max(warnings, 0);
			if (truncated) {
				throw new IDWBTruncatedLogException();
			} else if (s > 0 && this.failLevel.equalsIgnoreCase("severe")
					|| e + s > 0 && this.failLevel.equalsIgnoreCase("error")
					|| w + e + s > 0 && this.failLevel.equalsIgnoreCase("warning")) {
				log("Failed.\nLog is " + log + ".", Project.MSG_ERR);
				throw new BuildException(getProcessor() + " failed for " + this.source.getName() + ".\nLog is " + log + ".");
			} else {
				log("Log is " + log + ".", Project.MSG_VERBOSE);
			}
		} catch (IDWBTruncatedLogException e) {
			summary.setCatastrophic(true);
			log("Failed due to truncated log file.");
			throw e;
		} catch (FileNotFoundException e) {
			summary.setCatastrophic(true);
			log("Failed (catastrophic).\nLog is " + this.out + ".", Project.MSG_ERR);
			throw new BuildException(getProcessor() + " catastrophic failure for " + this.source.getName());
		} catch (IOException e) {
			summary.setCatastrophic(true);
			throw new BuildException("IOException occurred processing log file.", e);
		} finally {
			// Put the summary results into a summary Object
			File antzSummary;
			//create the antzSummary output stream
			try {
				antzSummary = new File(this.source.getParentFile(), deriveAntzOutputName("summary"));
				ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(antzSummary));
				os.writeObject(summary);
				os.close();
				log("antzsummary " + antzSummary + " written for source " + this.source, Project.MSG_VERBOSE);
			} catch (IOException e) {
				log("antzsummary IOException : " + e.getMessage() + " for source " + this.source, Project.MSG_ERR);
			}
		}
	}

	protected abstract String getProcessor();

	// overriding methods
	public Commandline.Argument createArg() {
		// Recording every created argument here lets getPart and find see the processor, the
		// nested args and the defaults, in creation order.
		Commandline.Argument arg = super.createArg();
		this.args.add(arg);
		return arg;
	}

	public void setDir(File d) {
		//delegate to super... might as well
		super.setDir(d);
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setOutput(File output) {
		this.output = output;
		log("output is " + output, Project.MSG_VERBOSE);
	}

	public void setFullLogRetries(int full_log_retries) {
		this.full_log_retries = full_log_retries;
	}

	public int getFullLogRetries() {
		return this.full_log_retries;
	}

	public void setFailLevel(String failLevel) {
		// Case is ignored, so the default "ERROR" counts as "error".
		if (!(failLevel.equalsIgnoreCase("none") || failLevel.equalsIgnoreCase("fatal")
				|| failLevel.equalsIgnoreCase("severe") || failLevel.equalsIgnoreCase("error") || failLevel
				.equalsIgnoreCase("warning"))) {
			throw new BuildException("faillevel must be one of [ none | fatal | severe | error | warning].");
		} else {
			this.failLevel = failLevel;
		}
	}

	public void setErrorsDir(File errorsDir) {
		// The value is accepted and ignored, so build files that still set errorsDir keep working.
		log("errorsDir attribute is deprecated... please remove", Project.MSG_WARN);
	}

	protected ArgList getArgs() {
		return this.args;
	}
}
