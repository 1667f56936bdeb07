/*
 * Runs an ID Workbench check-package command as an Ant exec task and turns its log into a pass or
 * fail. execute() adds the default arguments and derives the output and log file names from
 * argument part 1. It then folds each "X:" argument into the one after it, sends command output to
 * the .out file, and submits the task itself to a shared executor, blocking until call() finishes.
 * call() runs the command and parses the summary counts in the log, rerunning the command while
 * the log lacks its header and retries remain. Each log parse writes a serialized summary object
 * beside the source, which IDWBCheckPackageSummary later collects.
 */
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

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.types.Commandline.Argument;
import org.apache.tools.ant.types.RedirectorElement;

/**
 * Abstract <code>Task</code> to process ID Workbench checkpackage
 * tasks.  Build on <code>ExecTask</code> to run ID Workbench check
 * package commands and the process their output for sensible
 * reporting. Checks the ID Workbench .LOG file after run to determine
 * pass or fail.
 */
public abstract class IDWBCheckPackage extends ExecTask implements Callable<IDWBCheckPackage> {
	/**
	 * Mirrors the task's command-line arguments in order, so the code can look up single parts
	 * after Ant has configured them; entries arrive through the task's createArg().
	 */
	protected class ArgList extends AbstractCollection<Argument> {
		private ArrayList<Argument> list = new ArrayList<Argument>();

		@Override
		public boolean add(Argument argument) {
			return this.list.add(argument);
		}

		@Override
		public int size() {
			return list.size();
		}

		@Override
		public Iterator<Argument> iterator() {
			return list.iterator();
		}

		/**
		 * Treats all arguments as one flat run of parts and returns the part at the zero-based
		 * index. For arguments with parts ["a","b"] then ["c"], getPart(2) skips the first
		 * argument (count becomes 2) and returns "c". Throws IndexOutOfBoundsException when there
		 * are too few parts.
		 */
		public String getPart(int part) {
			int count = 0;
			for (Argument arg : list) {
				if (count + arg.getParts().length > part) {
					return arg.getParts()[part - count];
				} else {
					count += arg.getParts().length;
				}
			}
			throw new IndexOutOfBoundsException();
		}

		// the task's createArg() already adds the new argument to this list
		public boolean add(String argument) {
			Argument arg = createArg();
			arg.setValue(argument);
			return true;
		}

		/**
		 * Returns the first argument, in command-line order, that has a trimmed part the pattern
		 * matches in full, or null if none does; match() walks the same way but returns the
		 * Matcher so callers can read its groups.
		 */
		public Argument find(Pattern pattern) {
			for (Argument arg : this.list) {
				for (String part : arg.getParts()) {
					if (pattern.matcher(part.trim()).matches()) {
						return arg;
					}
				}
			}
			return null;
		}

		public Matcher match(Pattern pattern) {
			for (Argument arg : this.list) {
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

	// command and command source args
	ArgList args = new ArgList();

	/**
	 * The package file being checked, taken from argument part 1; the .out, log and summary files
	 * are all placed in its directory.
	 */
	File source = null;
	File out = null;
	File outdir = null;
	File logFile = null;

	// flags
	boolean force = false;
	boolean draft = false;

	// fail level (none | fatal | error | warning)
	protected String failLevel = "ERROR";
	/**
	 * Number of reruns allowed when the log is truncated; with the default of 2 the command runs
	 * at most three times.
	 */
	int full_log_retries = 2;

	// track duration
	long start = 0;

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.taskdefs.ExecTask#init()
	 */
	public void init() {
		super.init();
		// The executable is fixed from getCommand() during init, before any attributes are set, so
		// subclasses must return it without relying on configured state.
		setExecutable(getCommand());
	}

	/**
	 * Executes the <code>IDWBCheckPackage</code> task.
	 */
	public void execute() throws BuildException {

		applyDefaultArgs();

		// must happen after argument processing
		deriveOutputFiles();

		// merge args ending in ':' with the arg that follows them
		mergeFileArgs();
		
		applyRedirect();

		// Blocks until call() has finished on the executor thread, so execute() still behaves
		// synchronously for Ant.
		submitToExecutorAndWait();

	}

	/**
	 * Appends each subclass default after the user's arguments. The "/L" default (matched
	 * case-insensitively) is left out when some argument part is exactly "/R".
	 */
	private void applyDefaultArgs() {
		for (String argument : getDefaultArgs()) {
			if (argument.equalsIgnoreCase("/L")) {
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
	
	/**
	 * Argument part 1 is the source package; part 2 is only logged. For a source "dir/pkg.xml",
	 * the task name gains "[pkg.xml]", the working directory becomes dir, and the out and log
	 * files are dir/pkgCHK plus their suffixes.
	 */
	private void deriveOutputFiles() {
		log(this.args.getPart(1), Project.MSG_VERBOSE);
		log(this.args.getPart(2), Project.MSG_VERBOSE);

		source = new File(args.getPart(1));
		setTaskName(getTaskName() + "[" + this.source.getName() + "]");

		setDir(source.getParentFile());

		out = new File(source.getParentFile(), deriveIDWBOutputName(getOutFileSuffix()));
		logFile = new File(source.getParentFile(), deriveIDWBOutputName(getLogFileSuffix()));
		log("log file is " + logFile, Project.MSG_VERBOSE);
	}

	/**
	 * For an argument whose first part ends in ':' and is followed by another argument, e.g. "/O:"
	 * then "file", the first becomes "/O:file" and the second is emptied, so the command sees one
	 * token. A trailing "X:" with nothing after it is left as it is.
	 */
	private void mergeFileArgs() {
		Iterator<Argument> i = this.args.iterator();
		while (i.hasNext()) {
			Argument arg = i.next();
			if (arg.getParts()[0].endsWith(":")) {
				if (!i.hasNext()) {
					continue;
				}
				Argument arg2 = i.next();
				arg.setValue(arg.getParts()[0] + arg2.getParts()[0]);
				arg2.setValue("");
			}
		}
	}
	
	/**
	 * Sends the command's output to the derived .out file, which processLog attaches to the
	 * summary if the file exists.
	 */
	private void applyRedirect() {
		RedirectorElement redirector = new RedirectorElement();
		redirector.setProject(getProject());
		redirector.setOutput(out);
		addConfiguredRedirector(redirector);
	}

	/**
	 * BuildExceptions raised inside call() arrive wrapped in an ExecutionException. With
	 * failOnError the cause is rethrown; otherwise only its message is logged.
	 */
	private void submitToExecutorAndWait() {
		ExecutorService es = Util.getExecutorService();
		Future<IDWBCheckPackage> future = es.submit(this);
		try {
			future.get();
		} catch (InterruptedException e) {
			if (failOnError) {
				throw new BuildException(e);
			}
			log(e.getMessage(), Project.MSG_ERR);
		} catch (ExecutionException e) {
			if (failOnError) {
				throw new BuildException(e.getCause());
			}
			log(e.getCause().getMessage(), Project.MSG_ERR);
		}
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public IDWBCheckPackage call() {
		log("Starting " + getCommand());

		// The start time is taken once, before the first attempt, and is handed to every summary
		// that processLog builds.
		this.start = System.currentTimeMillis();

		attemptFullLog(full_log_retries);
		return this;
	}

	/**
	 * Runs the command, then parses the log; on a truncated log it recurses with one fewer retry.
	 * When retries reach 0 the truncation is only logged, and call() still returns normally.
	 */
	private void attemptFullLog(int retries) {
		super.execute();
		try {
			processLog(logFile);
		} catch (IDWBTruncatedLogException e) {
			if (retries != 0) {
				log("Retrying due to truncated log");
				attemptFullLog(retries - 1);
			} else {
				log("Failed (catastrophic) due to truncated log, no retries remaining.", Project.MSG_ERR);
				log("Log is " + this.logFile + ".", Project.MSG_VERBOSE);
			}
		}
	}

	/**
	 * header_pattern marks a complete log. start_pattern marks the "Total:" line, and after it
	 * result_pattern reads "label: count" lines indented by six spaces.
	 */
	static Pattern header_pattern = Pattern.compile("^IBM Corporation : ID Workbench.*$");
	static Pattern result_pattern = Pattern.compile("      ([A-za-z() ]+): ([0-9]*) *", Pattern.CASE_INSENSITIVE);
	static Pattern start_pattern = Pattern.compile("Total: *", Pattern.CASE_INSENSITIVE);

	/**
	 * Counts start at -1, so the summary can tell a label missing from the log apart from a zero
	 * count.
	 */
	private void processLog(File log) throws BuildException, IDWBTruncatedLogException {
		IDWBCheckPackageSummaryData summary = new IDWBCheckPackageSummaryData(source, getCommand(), this.start);
		if (this.out.exists()) {
			summary.setOut(this.out);
		}
		log("Processing LOG file " + log + " for " + source, Project.MSG_VERBOSE);

		try {
			BufferedReader logReader;
			String logRecord;
			Matcher m;

			// truncated clears for good once any line matches the header, wherever that line
			// appears. throwaway skips every line up to and including the "Total:" line, so no
			// counts before it are read.
			boolean truncated = true;
			boolean throwaway = true;
			int severe = -1;
			int errors = -1;
			int fatals = -1;
			int warnings = -1;
			int infos = -1;
			int ignorable = -1;
			int missing = -1;
			int possmissing = -1;
			int posscorrupt = -1;
			int notrequired = -1;
			summary.setLog(log);
			logReader = new BufferedReader(new FileReader(log));
			while ((logRecord = logReader.readLine()) != null) {
				if (truncated) {
					truncated = !header_pattern.matcher(logRecord).matches();
				}
				if (throwaway) {
					throwaway = !start_pattern.matcher(logRecord).matches();
					continue;
				}
				// Only the labels below are recognised, and other matching lines are ignored. A
				// count above zero logs at a level set by its kind: errors, fatals, missing files
				// and warnings that should be corrected log at error level.
				if ((m = result_pattern.matcher(logRecord)).matches()) {
					if (m.group(1).equalsIgnoreCase("Severe errors")) {
						severe = Integer.parseInt(m.group(2).trim());
						log(logRecord, severe > 0 ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("Errors")) {
						errors = Integer.parseInt(m.group(2).trim());
						log(logRecord, errors > 0 ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("Fatal errors")) {
						fatals = Integer.parseInt(m.group(2).trim());
						log(logRecord, fatals > 0 ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("Missing file(s)")) {
						missing = Integer.parseInt(m.group(2).trim());
						log(logRecord, (missing > 0) ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("possible missing file(s)")) {
						possmissing = Integer.parseInt(m.group(2).trim());
						log(logRecord, (possmissing > 0) ? Project.MSG_WARN : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("possible corrupted file(s)")) {
						posscorrupt = Integer.parseInt(m.group(2).trim());
						log(logRecord, (posscorrupt > 0) ? Project.MSG_WARN : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("Included but not required file(s)")) {
						notrequired = Integer.parseInt(m.group(2).trim());
						log(logRecord, (notrequired > 0) ? Project.MSG_INFO : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("warnings (should be corrected)")) {
						warnings = Integer.parseInt(m.group(2).trim());
						log(logRecord, warnings > 0 ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("warnings (can be ignored)")) {
						ignorable = Integer.parseInt(m.group(2).trim());
						log(logRecord, (ignorable > 0) ? Project.MSG_WARN : Project.MSG_VERBOSE);
					} else if (m.group(1).equalsIgnoreCase("information messages")) {
						infos = Integer.parseInt(m.group(2).trim());
						log(logRecord, infos > 0 ? Project.MSG_INFO : Project.MSG_VERBOSE);
					}
				}
			}
			logReader.close();

			// Counts are stored before the truncation check, so even for a truncated log the
			// summary written in the finally block holds whatever was read.
			summary.setFails(fatals, severe, errors, warnings, ignorable, missing, possmissing, posscorrupt, notrequired);

			if (truncated) {
				throw new IDWBTruncatedLogException();
			}

			// Counts of -1 (line absent) count as 0. Levels are cumulative: "fatal" fails on any
			// fatal or severe error, "error" also on any error, and "warning" also on any warning.
			int f = Math.max(fatals, 0) + Math.max(severe, 0);
			int e = Math.max(errors, 0);
			int w = Math.max(warnings, 0);
			// Example: fatals -1, severe 0, errors 2 and warnings 5 give f 0, e 2 and w 5, so
			// "fatal" passes while "error" and "warning" fail; "none" matches no branch and never
			// fails here.
			if ((f > 0 && failLevel.equalsIgnoreCase("fatal"))
					|| (f + e > 0 && failLevel.equalsIgnoreCase("error"))
					|| (f + e + w > 0 && failLevel.equalsIgnoreCase("warning"))) {
				log("Failed.\nLog is " + log + ".", Project.MSG_ERR);
				throw new BuildException(getCommand() + " failed for " + source.getName() + ".\nLog is " + log + ".");
			} else {
				log("Log is " + log + ".", Project.MSG_VERBOSE);
			}
		} catch (IDWBTruncatedLogException e) {
			// Marks the run catastrophic and rethrows, so attemptFullLog can rerun the command.
			summary.setCatastrophic(true);
			log("Failed due to truncated log file.");
			throw e;
		} catch (FileNotFoundException e) {
			summary.setCatastrophic(true);
			log("Failed because of file not found (catastrophic).\nLog is " + out + ".", Project.MSG_ERR);
			throw new BuildException(getCommand() + " catastrophic failure for " + source.getName());
		} catch (IOException e) {
			summary.setCatastrophic(true);
			throw new BuildException("IOException occurred processing log file.", e);
		} finally {
			// Runs on every exit path, so a summary file is written for passing, failing and
			// catastrophic runs alike; a rerun writes to the same name and replaces it. A failure
			// to write is only logged.
			try {
				File antzSummary = new File(source.getParentFile(), deriveAntzOutputName("summary"));
				ObjectOutputStream os = new ObjectOutputStream(
						new FileOutputStream(antzSummary));
				os.writeObject(summary);
				os.close();
				log("antzsummary " + antzSummary + " written for source " + source, Project.MSG_VERBOSE);
			} catch (IOException e) {
				log("antzsummary IOException : " + e.getMessage() + " for source " + source,
						Project.MSG_ERR);
			}
		}
	}

	/**
	 * Derives the .out suffix by replacing ".log" in the log suffix, so ".log" becomes ".out".
	 */
	protected String getOutFileSuffix() {
		return getLogFileSuffix().replace(".log", ".out");
	}

	protected abstract String getLogFileSuffix();

	protected abstract String[] getDefaultArgs();

	/**
	 * Strips the last extension from the source name and appends "CHK" and the suffix, so
	 * "pkg.xml" with ".log" gives "pkgCHK.log". A name with no dot makes substring fail, and this
	 * is reported as a BuildException.
	 */
	private String deriveIDWBOutputName(String suffix) {
		try {
			String baseName = this.source.getName().substring(0, source.getName().lastIndexOf(".")) + "CHK";
			log("Derived IDWBOutputName is " + baseName + suffix, Project.MSG_VERBOSE);
			return baseName + suffix;
		} catch (Exception e) {
			throw new BuildException(e.getClass().getName() + " deriving IDWB log/bom file names for source "
					+ source.getName(), e);
		}
	}

	/**
	 * With suffix "summary" and source "pkg.xml" this gives ".antz.<command>.pkg.xml.summary", the
	 * name form that IDWBCheckPackageSummary scans for.
	 */
	private String deriveAntzOutputName(String suffix) {
		try {
			return ".antz." + getCommand() + "." + this.source.getName() + "." + suffix;
		} catch (Exception e) {
			throw new BuildException(e.getClass().getName() + " deriving antz summary/bom file names for source "
					+ source.getName(), e);
		}
	}

	protected abstract String getCommand();

	/**
	 * @return the <code>Argument</code> object created.
	 */
	public Argument createArg() {
		// Every argument, whether from the build file or from ArgList.add(String), passes through
		// here, which keeps args in the same order as ExecTask's command line.
		Argument arg = super.createArg();
		this.args.add(arg);
		return arg;
	}

	/**
	 * Also records the directory in outdir; deriveOutputFiles calls this with the source's parent
	 * directory.
	 */
	public void setDir(File d) {
		this.outdir = d;
		super.setDir(d);
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setFullLogRetries(int full_log_retries) {
		this.full_log_retries = full_log_retries;
	}

	public int getFullLogRetries() {
		return this.full_log_retries;
	}

	/**
	 * Accepts the four levels case-insensitively and keeps the value as given; processLog also
	 * compares it case-insensitively. Any other value fails when the attribute is set.
	 */
	public void setFailLevel(String failLevel) {
		if (failLevel.equalsIgnoreCase("none") || failLevel.equalsIgnoreCase("fatal")
				|| failLevel.equalsIgnoreCase("error") || failLevel.equalsIgnoreCase("warning")) {
			this.failLevel = failLevel;
		} else {
			throw new BuildException("faillevel must be one of [ none | fatal | error | warning].");
		}
	}

	/**
	 * Accepts the attribute so build files that still set it load; apart from a warning, the value
	 * is ignored.
	 */
	public void setErrorsDir(File errorsDir) {
		log("errorsDir attribute is deprecated... please remove", Project.MSG_WARN);
	}

	protected ArgList getArgs() {
		return this.args;
	}

}
