package com.ibm.tools.antz.ut.idwb;

import com.ibm.tools.antz.ut.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.tools.ant.types.Commandline;

/**
 * Abstract Ant task to run an IDWB transform. Builds on <code>ExecTask</code> to run
 * <code>rexx &lt;processor&gt; &lt;source&gt; &lt;args&gt; &lt;default args&gt;</code> in the
 * source's directory with its output redirected to the out file, then reads the processor's log
 * (next to the source, named after it with the log suffix) to decide pass or fail, and writes the
 * serialized <code>IDWBSummaryData</code> that <code>IDWBSummary</code> reports.
 * <p>
 * The processor's bill of materials (the files the transform used, one path a line, relative to
 * the source's directory or absolute) is kept after each good run; while none of those files nor
 * the source has changed since, the transform is skipped unless force is set.
 * <p>
 * A truncated log (no "Processor" line) or an Omnimark authentication failure in the output
 * reruns the processor, up to twice; reruns after an authentication failure, and
 * every start of a PDF processor, wait for the shared <code>Spacer</code> so that processors do not
 * authenticate at the same moment.
 */
public abstract class IDWBExecTask extends ExecTask implements Callable<IDWBExecTask> {

	File source = null;

	File out = null;

	File logFile = null;

	File bomFile = null;

	File antzBom = null;

	boolean force = false;

	boolean draft = false;

	// fail level (none | fatal | error | warning)
	protected String failLevel = "ERROR";

	int full_log_retries = 2;

	long start = 0;

	/**
	 * Milliseconds between two spaced processor starts.
	 */
	static final int SPACING = 1000;

	private static Spacer spacer = null;

	public void init() {
		super.init();
		setExecutable("rexx");
		// Created before any nested argument, so the processor is always argument 0.
		createArg().setValue(getProcessor());
	}

	public void execute() throws BuildException {
		applyDefaultArgs();
		applyDraftArg();
		// Argument 1 is still the source given in the build file.
		deriveOutputFiles();
		mergeFileArgs();
		if (force) {
			log("Scheduling because force attribute is set.");
		} else if (isUpToDate()) {
			log("Skipped, " + this.source.getName() + " is up to date.");
			return;
		}
		setOutput(this.out);
		submitToExecutorAndWait();
	}

	private void applyDefaultArgs() {
		for (String argument : getDefaultArgs()) {
			if (argument.equalsIgnoreCase("/L")) {
				//Irrelevant if remote build switch set
				if (Arrays.asList(this.cmdl.getArguments()).contains("/R")) {
					log("/R option specified, building remotely", Project.MSG_VERBOSE);
				} else {
					createArg().setValue(argument);
				}
			} else {
				log("Adding default argument: " + argument, Project.MSG_VERBOSE);
				createArg().setValue(argument);
			}
		}
	}

	private void applyDraftArg() {
		if (this.draft) {
			if (getDraftArgument() != null) {
				log("Adding draft argument: " + getDraftArgument(), Project.MSG_VERBOSE);
				createArg().setValue(getDraftArgument());
			} else {
				log(getProcessor() + " has no draft mode, draft ignored.", Project.MSG_VERBOSE);
			}
		}
	}

	private void deriveOutputFiles() {
		this.source = new File(this.cmdl.getArguments()[1]);
		if (!this.source.isFile()) {
			throw new BuildException(getProcessor() + " source " + this.source + " does not exist.");
		}
		setTaskName(getTaskName() + "[" + this.source.getName() + "]");
		// The processor runs in the source directory and writes its log and bom there.
		setDir(this.source.getParentFile());
		this.out = new File(this.source.getParentFile(), deriveIDWBOutputName(getOutFileSuffix()));
		this.logFile = new File(this.source.getParentFile(), deriveIDWBOutputName(getLogFileSuffix()));
		this.bomFile = new File(this.source.getParentFile(), deriveIDWBOutputName(getBomFileSuffix()));
		this.antzBom = new File(this.source.getParentFile(), deriveAntzOutputName("bom"));
		log("log file is " + this.logFile, Project.MSG_VERBOSE);
	}

	/**
	 * An argument ending in ':' takes the value of the next one, which is emptied: "/OUTDIR:"
	 * followed by "out" becomes "/OUTDIR:out" and "".
	 */
	private void mergeFileArgs() {
		for (Iterator<Commandline.Argument> i = this.cmdl.iterator(); i.hasNext();) {
			Commandline.Argument arg = i.next();
			if (arg.getParts()[0].endsWith(":") && i.hasNext()) {
				Commandline.Argument arg2 = i.next();
				arg.setValue(arg.getParts()[0] + arg2.getParts()[0]);
				arg2.setValue("");
			}
		}
	}

	/**
	 * Up to date when the bom kept from the last good run is newer than the source and than every
	 * file it lists.
	 */
	private boolean isUpToDate() {
		if (!this.antzBom.exists()) {
			log("Scheduling because there is no bill of materials from a previous build.", Project.MSG_VERBOSE);
			return false;
		}
		long built = this.antzBom.lastModified();
		ArrayList<File> files = new ArrayList<File>();
		files.add(this.source);
		try {
			BufferedReader bomReader = new BufferedReader(new FileReader(this.antzBom));
			String bomRecord;
			while ((bomRecord = bomReader.readLine()) != null) {
				if (bomRecord.trim().length() > 0) {
					File file = new File(bomRecord.trim());
					files.add(file.isAbsolute() ? file : new File(this.source.getParentFile(), bomRecord.trim()));
				}
			}
			bomReader.close();
		} catch (IOException e) {
			log("Scheduling because the bill of materials " + this.antzBom + " cannot be read.", Project.MSG_VERBOSE);
			return false;
		}
		for (File file : files) {
			if (!file.exists() || file.lastModified() > built) {
				log("Scheduling because " + file + " has changed.");
				return false;
			}
		}
		return true;
	}

	private void submitToExecutorAndWait() {
		ExecutorService es = Util.getExecutorService();
		Future<IDWBExecTask> future = es.submit(this);
		try {
			future.get();
		} catch (InterruptedException e) {
			if (this.failOnError) {
				throw new BuildException(e);
			} else {
				log(e.getMessage(), Project.MSG_ERR);
			}
		} catch (ExecutionException e) {
			if (this.failOnError) {
				throw new BuildException(e.getCause());
			} else {
				log(e.getCause().getMessage(), Project.MSG_ERR);
			}
		}
	}

	public IDWBExecTask call() {
		log("Starting " + getProcessor());
		this.start = System.currentTimeMillis();
		attemptFullLog(this.full_log_retries, false);
		return this;
	}

	/**
	 * Each retry reruns the processor. When retries run out the failure is only logged; the
	 * summary records it as catastrophic.
	 */
	private void attemptFullLog(int retries, boolean spaced) {
		if (spaced || isPdfProcessor()) {
			space();
		}
		super.execute();
		try {
			processLog(this.logFile);
		} catch (IDWBTruncatedLogException e) {
			if (retries != 0) {
				log("Retrying due to truncated log");
				attemptFullLog(retries - 1, false);
			} else {
				log("Failed (catastrophic) due to truncated log, no retries remaining.", Project.MSG_ERR);
				log("Log is " + this.logFile + ".", Project.MSG_VERBOSE);
			}
		} catch (IDWBOmnimarkAuthenticationException e) {
			if (retries != 0) {
				log("Retrying due to failed Omnimark authentication");
				attemptFullLog(retries - 1, true);
			} else {
				log("Failed (catastrophic) due to failed Omnimark authentication, no retries remaining.", Project.MSG_ERR);
				log("Output is " + this.out + ".", Project.MSG_VERBOSE);
			}
		}
	}

	private static synchronized Spacer getSpacer() {
		if (spacer == null) {
			spacer = new Spacer(SPACING);
		}
		return spacer;
	}

	private void space() {
		try {
			getSpacer().space();
		} catch (InterruptedException e) {
			throw new BuildException(e);
		}
	}

	/**
	 * matches() is used: the log starts with "Processor : NAME".
	 */
	static Pattern header_pattern = Pattern.compile("^Processor *:.*$");

	/**
	 * A whole line of a label, a colon and a count, e.g. "Fatal errors: 0".
	 */
	static Pattern result_pattern = Pattern.compile(" *([A-Za-z ]+): *([0-9]+) *", Pattern.CASE_INSENSITIVE);

	/**
	 * A line of the processor's output telling that Omnimark could not authenticate.
	 */
	static Pattern omnimark_pattern = Pattern.compile(".*omnimark.*authenticat.*", Pattern.CASE_INSENSITIVE);

	private void processLog(File log) throws BuildException, IDWBTruncatedLogException, IDWBOmnimarkAuthenticationException {
		IDWBSummaryData summary = new IDWBSummaryData(this.source, getProcessor(), this.start);
		if (this.out.exists()) {
			summary.setOut(this.out);
		}
		// The bom is kept only for a run that neither failed nor broke off.
		boolean built = false;
		log("Processing LOG file " + log + " for " + this.source, Project.MSG_VERBOSE);
		try {
			if (this.out.exists()) {
				BufferedReader outReader = new BufferedReader(new FileReader(this.out));
				String outRecord;
				boolean authenticated = true;
				while ((outRecord = outReader.readLine()) != null) {
					authenticated = authenticated && !omnimark_pattern.matcher(outRecord).matches();
				}
				outReader.close();
				if (!authenticated) {
					throw new IDWBOmnimarkAuthenticationException();
				}
			}

			boolean truncated = true;
			int fatals = -1;
			int errors = -1;
			int warnings = -1;
			int infos = -1;

			summary.setLog(log);

			BufferedReader logReader = new BufferedReader(new FileReader(log));
			String logRecord;
			while ((logRecord = logReader.readLine()) != null) {
				if (truncated) {
					truncated = !header_pattern.matcher(logRecord).matches();
				}
				Matcher m = result_pattern.matcher(logRecord);
				if (m.matches()) {
					if (m.group(1).trim().equalsIgnoreCase("fatal errors")) {
						fatals = Integer.parseInt(m.group(2));
						log(logRecord, fatals > 0 ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).trim().equalsIgnoreCase("errors")) {
						errors = Integer.parseInt(m.group(2));
						log(logRecord, errors > 0 ? Project.MSG_ERR : Project.MSG_VERBOSE);
					} else if (m.group(1).trim().equalsIgnoreCase("warnings")) {
						warnings = Integer.parseInt(m.group(2));
						log(logRecord, warnings > 0 ? Project.MSG_WARN : Project.MSG_VERBOSE);
					} else if (m.group(1).trim().equalsIgnoreCase("information messages")) {
						infos = Integer.parseInt(m.group(2));
						log(logRecord, infos > 0 ? Project.MSG_INFO : Project.MSG_VERBOSE);
					}
				}
			}
			logReader.close();
			summary.setFails(fatals, errors, warnings, infos, this.draft && getDraftArgument() != null);

			// Counts of -1 (line absent) count as 0. Levels are cumulative: "error" also fails on
			// fatal errors, "warning" on anything.
			int f = Math.max(fatals, 0);
			int e = Math.max(errors, 0);
			int w = Math.max(warnings, 0);
			if (truncated) {
				throw new IDWBTruncatedLogException();
			} else if (f > 0 && this.failLevel.equalsIgnoreCase("fatal")
					|| f + e > 0 && this.failLevel.equalsIgnoreCase("error")
					|| f + e + w > 0 && this.failLevel.equalsIgnoreCase("warning")) {
				log("Failed.\nLog is " + log + ".", Project.MSG_ERR);
				throw new BuildException(getProcessor() + " failed for " + this.source.getName() + ".\nLog is " + log + ".");
			} else {
				built = true;
				log("Log is " + log + ".", Project.MSG_VERBOSE);
			}
		} catch (IDWBOmnimarkAuthenticationException e) {
			summary.setCatastrophic(true);
			log("Failed due to Omnimark authentication.");
			throw e;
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
			keepBom(built);
			try {
				File antzSummary = new File(this.source.getParentFile(), deriveAntzOutputName("summary"));
				ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(antzSummary));
				os.writeObject(summary);
				os.close();
				log("antzsummary " + antzSummary + " written for source " + this.source, Project.MSG_VERBOSE);
			} catch (IOException e) {
				log("antzsummary IOException : " + e.getMessage() + " for source " + this.source, Project.MSG_ERR);
			}
		}
	}

	/**
	 * After a good run the processor's bom becomes the record of the build; otherwise the record
	 * is dropped so that the next build runs the transform again.
	 */
	private void keepBom(boolean built) {
		try {
			if (built && this.bomFile.exists()) {
				Util.copyFile(this.bomFile, this.antzBom);
			} else {
				this.antzBom.delete();
			}
		} catch (IOException e) {
			this.antzBom.delete();
			log("antzbom IOException : " + e.getMessage() + " for source " + this.source, Project.MSG_ERR);
		}
	}

	private String deriveIDWBOutputName(String suffix) {
		try {
			// Example: "guide.ditamap" with suffix "xhm.log" gives "guidexhm.log".
			String baseName = this.source.getName().substring(0, this.source.getName().lastIndexOf("."));
			log("Derived IDWBOutputName is " + baseName + suffix, Project.MSG_VERBOSE);
			return baseName + suffix;
		} catch (Exception e) {
			throw new BuildException(e.getClass().getName() + " deriving IDWB log/bom file names for source " + this.source.getName(), e);
		}
	}

	private String deriveAntzOutputName(String suffix) {
		return ".antz." + getProcessor() + "." + this.source.getName() + "." + suffix;
	}

	protected String getOutFileSuffix() {
		return getLogFileSuffix().replace(".log", ".out");
	}

	protected abstract String getBomFileSuffix();

	protected abstract String getLogFileSuffix();

	protected abstract String getProcessor();

	/**
	 * PDF processors are started through the spacer.
	 */
	protected abstract boolean isPdfProcessor();

	protected abstract String[] getDefaultArgs();

	/**
	 * The switch passed when draft is set; null for processors with no draft mode.
	 */
	protected String getDraftArgument() {
		return "/DRAFT";
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	public void setFailLevel(String failLevel) {
		if (failLevel.equalsIgnoreCase("none") || failLevel.equalsIgnoreCase("fatal")
				|| failLevel.equalsIgnoreCase("error") || failLevel.equalsIgnoreCase("warning")) {
			this.failLevel = failLevel;
		} else {
			throw new BuildException("faillevel must be one of [ none | fatal | error | warning].");
		}
	}

	public void setErrorsDir(File errorsDir) {
		// Accepted and ignored, so generated build files that set errorsdir keep working.
		log("errorsDir attribute is deprecated... please remove", Project.MSG_WARN);
	}
}
