/*
 * Turns command-line arguments into runtime options, checks them, and builds the list of files to
 * process. The constructor reads the arguments in one pass, taking the next argument as the value
 * where a switch needs one, and then calls validate. Excluded directories are stored by canonical
 * path, together with all of their subdirectories, so includeThisDir can decide with one key
 * lookup. getFiles then lists files either by walking the root tree, passing this object to the
 * directory filter, or by reading a file list.
 */
package com.ibm.tools.copyright.runtime;

import com.ibm.tools.copyright.CodUtil;
import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.Info;
import com.ibm.tools.copyright.file.CodFile;
import com.ibm.tools.copyright.file.CodFileList;
import com.ibm.tools.copyright.filter.CodDirectoryFilter;
import com.ibm.tools.copyright.filter.ExtensionFileFilter;
import com.ibm.tools.copyright.impl.ICodEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Command line parser.
 *
 */
public class CodArgs extends CodRuntimeOptions {
	
	public static final String A_SRCDIR = "-root";
	public static final String A_EXCDIR = "-exclude";
	public static final String A_DEFSDIR = "-defs";
	public static final String A_CHECK = "-check";
	public static final String A_NOGUI = "-cli";
	public static final String A_FILELIST = "-filelist";
	public static final String A_VERBOSE = "-verbose";
	public static final String A_YEAR = "-year";
	public static final String A_HELP1 = "-help";
	public static final String A_HELP2 = "/?";
	public static final String A_VERSION = "-version";
	
	
	
	private File ivRootDir;
	/**
	 * Null until the first exclude is added; keys are canonical paths and values are the path plus
	 * a "[specified]" or "<automatic>" label.
	 */
	private Properties ivExcludeDirs;
	private File ivFileList;
	/**
	 * Defaults to GUI mode; -cli and the no-argument constructor switch it off.
	 */
	private boolean ivGUI = true;
	
	/**
	 * Argument syntax fragments reused in the help text below.
	 */
	private static final String dArgs = A_SRCDIR + " <dir> " + "[" + A_EXCDIR + " <dir>]";
	private static final String fArgs = A_FILELIST + " < file>";
	private static final String cArgs = A_DEFSDIR + " <dir> " + "[" + A_CHECK + "] " + "[" + A_NOGUI + "] " + "[" + A_VERBOSE + "] " + "[" + A_VERSION + "] " 
												+ "[" + A_YEAR + " <200x>]";
	
	private static final String onGUI = "; Can also be adjusted on GUI";
	
	
	public CodArgs() {
		super();
		setGUI(false);
	}
	
	public CodArgs(String[] argz) throws CodRuntimeException {
		super();
		for(int i = 0;i < argz.length; i++) {
			// Only the switch is lower-cased, so "-ROOT" matches; values are read from the
			// original argz and keep their case.
			String arg = argz[i].toLowerCase();
			// A switch that takes a value must not be the last argument.
			if(i + 1 == argz.length && Arrays.asList(A_SRCDIR, A_DEFSDIR, A_FILELIST, A_YEAR, A_EXCDIR).contains(arg)) {
				throw new CodRuntimeException(IConstants.EXIT_ARG_ERROR, "Missing value for command line argument").setValue(arg);
			}
			if(arg.equals(A_SRCDIR)) {
				// ++i consumes the value; for {"-root","src"}, i=0 reads argz[1] and the loop then
				// moves on to index 2.
				setRootDir(new File(argz[++i]));
			} else if(arg.equals(A_DEFSDIR)) {
				setDefsDirectory(new File(argz[++i]));
			} else if(arg.equals(A_FILELIST)) {
				setFileList(new File(argz[++i]));
			} else if(arg.equals(A_CHECK)) {
				setCheck(true);
			} else if(arg.equals(A_NOGUI)) {
				setGUI(false);
			} else if(arg.equals(A_VERBOSE)) {
				setVerbose(true);
			} else if(arg.equals(A_YEAR)) {
				i++;
				String year = argz[i];
				try {
					// Any failure from setCopyrightYear is rethrown as an argument error that
					// carries the switch and the rejected value.
					setCopyrightYear(year);
				} catch(Exception e) {
					throw new CodRuntimeException(IConstants.EXIT_ARG_ERROR, 
							"Invalid copyright year! [" + IConstants.RANGE_YEAR + "]", e).setContext(A_YEAR).setValue(year);
				}
			} else if(arg.equals(A_EXCDIR)) {
				i++;
				// The directory is checked here, so a missing exclude directory stops parsing at
				// once.
				addExcludeDir(argz[i]);
			} else if(arg.equals(A_HELP1) || arg.equals(A_HELP2)){
				printUsage();
				// EXIT_OK is thrown to end parsing after help is printed, so validate is never
				// reached.
				throw new CodRuntimeException(IConstants.EXIT_OK);
			} else if(arg.equals(A_VERSION)) {
				System.out.println(IConstants.VERSION);
				throw new CodRuntimeException(IConstants.EXIT_OK);
			} else if(arg.trim().length() == 0) {
				// ignore empty strings
			} else {
				throw new CodRuntimeException(IConstants.EXIT_ARG_ERROR,
						"Unknown command line argument").setValue(arg);
			}
		}
		
		// Runs once all arguments are read, so the order of the switches does not matter.
		validate();
	}
	
	public void validate() throws CodRuntimeException {
		// These checks apply only in command-line mode.
		if(!isGUI()) {
			verifyDefsDirectory(A_DEFSDIR);
			
			// Exactly one of -root and -filelist must be given; giving neither or both is an
			// argument error.
			if(!isFileList() && !isRootDir()) {
				throw new CodRuntimeException(IConstants.EXIT_ARG_ERROR, 
						"The location of the files to be processed must be specified!")
						.setContext("Use either " + A_SRCDIR + " or " + A_FILELIST);
			} else
			if(isFileList() && isRootDir()) {
				throw new CodRuntimeException(IConstants.EXIT_ARG_ERROR, 
						"Only one file source location can be specified!")
						.setContext("Use either " + A_SRCDIR + " or " + A_FILELIST);	
			}
			
		}
	}
	
	public void setFileList(File file) {
		ivFileList = file;
	}
	
	/**
	 * Adds an exclude directory...
	 * @param dirName the dir to exclude
	 */
	void addExcludeDir(String dirName) {
		addExcludeDir(new File(dirName));
	}
	
	/**
	 * Adds an exclude directory...
	 * @param dir the dir to exclude
	 */
	public final void addExcludeDir(File dir) {
		if(!dir.exists()) {
			throw new CodRuntimeException(IConstants.EXIT_ARG_ERROR,
					"Directory does not exist!").setContext(A_EXCDIR).setValue(dir);
		} else if(!dir.isDirectory()) {
			throw new CodRuntimeException(IConstants.EXIT_ARG_ERROR,
					"Directory is required!").setContext(A_EXCDIR).setValue(dir);
		} else {
			if(ivExcludeDirs == null) {
				ivExcludeDirs = new Properties();
			}
			// Canonical paths let different spellings of the same directory match in
			// includeThisDir.
			String path = getPathName(dir);
			ivExcludeDirs.setProperty(path, path + " [specified]");
			// Each subdirectory is registered too, so a directory deep in the tree is excluded
			// without checking its parents; a repeated path simply overwrites its earlier entry.
			List<File> xDirs = CodUtil.getSubDirectories(dir, new CodDirectoryFilter.All());
			Iterator<File> iter = xDirs.iterator();
			while(iter.hasNext()) {
				File subDir = iter.next();
				path = getPathName(subDir);
				ivExcludeDirs.setProperty(path, path + " <automatic>");
			}
		}		
	}
	
	private final String getPathName(File f) {
		try {
			return f.getCanonicalPath();
		} catch(IOException e) {
			// An I/O failure while resolving the path becomes an EXIT_ERROR runtime exception.
			throw new CodRuntimeException(IConstants.EXIT_ERROR, f.toString(), e);
		}
	}
	
	public final boolean includeThisDir(File dir) {
		if(ivExcludeDirs == null) {
			// With no excludes, every directory is included.
			return true;
		} else {
			try {
				String path = getPathName(dir);
				return !ivExcludeDirs.containsKey(path);
			} catch(CodRuntimeException e) {
				e.printStackTrace(System.err);
				return false;
			}
		}
	}
	
	public final boolean isGUI() {
		return ivGUI;
	}
	
	public final void setGUI(boolean value) {
		ivGUI = value;
	}
	
	public final File getFileList() { 
		return ivFileList;
	}
	
	public final boolean isFileList() {
		return (ivFileList != null);
	}
	
	public final File getRootDir() {
		return ivRootDir;
	}
	
	public final boolean isRootDir() {
		return (ivRootDir != null);
	}
	
	public final void setRootDir(File dir) {
		ivRootDir = dir;
	}
	
	public final Properties getExcludeDirs() {
		return ivExcludeDirs;
	}
	
	public final boolean isExcludeDirs() {
		return (ivExcludeDirs != null);
	}
	
	public final CodFileList getFiles(CodRuntimeContext context) {
		return isFileList() ? filesFromFileList(context) : filesFromRoot(context);
	}
	
	private CodFileList filesFromRoot(CodRuntimeContext context) {
		File fRoot = getRootDir();
		// The subdirectory walk uses this object to skip excluded directories; the root is then
		// put first so its own files are listed too.
		List<File> dirList = CodUtil.getSubDirectories(fRoot, new CodDirectoryFilter.JustIncludable(this));
		dirList.add(0, fRoot);
		CodFileList allFiles = new CodFileList();
		ExtensionFileFilter eff = new ExtensionFileFilter(context.getExtensionMap());
		Iterator<File> dirIterator = dirList.iterator();
		while(dirIterator.hasNext()) {
			File dir = dirIterator.next();
			File[] dirFiles = dir.listFiles(eff);
			// listFiles returns null when the directory cannot be read; such directories are
			// skipped.
			if(dirFiles != null) {
				for(int i=0;i < dirFiles.length;i++) {
					allFiles.add(new CodFile(dirFiles[i].getParentFile(), dirFiles[i].getName()));
				}
			}
		}
		
		return allFiles;
	}
	
	private CodFileList filesFromFileList(CodRuntimeContext context) {
		int filesRemoved = 0;
		String line;
		BufferedReader br = null;
		// Keyed by the file name exactly as written, so repeated lines for the same name merge
		// into one CodFile.
		Map<String, CodFile> files = new HashMap<String, CodFile>();
		File f = getFileList();
		try {
			if(!f.canRead()) {
				throw new CodRuntimeException(IConstants.EXIT_ERROR, 
						"The file can not be read!").setContext(A_FILELIST).setValue(f);
			}
			br = CodUtil.makeReader(f);
			int filesNotFoundCount = 0;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// Lines starting with "#" and blank lines are skipped.
				if(!line.startsWith("#") && line.length() != 0) {
					StringTokenizer st = new StringTokenizer(line, "\t ");
					// A line needs an attribute and a file name, so one-token lines are ignored;
					// "A x.java" marks x new, "R x.java" marks it removed, and any other attribute
					// sets neither flag.
					if(st.countTokens() > 1) {
						String fileAtt = st.nextToken();
						boolean isNew = fileAtt.equalsIgnoreCase("A");
						boolean isRemoved = fileAtt.equalsIgnoreCase("R");
						String filename = st.nextToken();
						CodFile cf = files.get(filename);
						// For a repeated name the flags are only ever set, never cleared, so "A"
						// then "M" leaves the file new.
						if(cf != null) {
							if(isNew) cf.setNew(true);
							if(isRemoved) {
								filesRemoved++;
								cf.setRemoved(true);
							}
						} else {
							cf = new CodFile(filename);
							// Missing files are counted but not stored, so a later line naming the
							// same file checks it again.
							if(cf.exists()) {
								cf.setNew(isNew);
								if(isRemoved) {
									filesRemoved++;
									cf.setRemoved(true);
								}
								files.put(filename, cf);
							} else {
								filesNotFoundCount++;
								if(isVerbose()) {
									context.getEngine().log2Status("Ignoring missing file: " + line, ICodEngine.SC_WARN);
								}
							}
						}
					} // files contained in list
				}  // if starts with # (ignore it...)
			} // while reading
			// The missing-file total is logged as an error even when verbose is off.
			if(filesNotFoundCount > 0) {
				String msg = "Ignoring " + filesNotFoundCount + " missing files defined in " + f.getCanonicalFile();
				context.getEngine().log2Status(msg, ICodEngine.SC_ERROR);
			}
		
		} catch (Exception e) {
			
			throw new CodRuntimeException(IConstants.EXIT_ERROR, 
					"A error occured while reading from the file", e)
					.setContext(A_FILELIST).setValue(f);
		} finally {
			// Errors while closing the reader are ignored so they do not hide the result or an
			// earlier exception.
			if (br != null)try { br.close(); } catch (Exception e) { }
		}
		
		/*
		 * Add all results, leaving out removed files...
		 */
		CodFileList results = new CodFileList();
		// Removed files are left out; the order follows the HashMap, not the order of lines in the
		// list.
		Iterator<CodFile> fileIterator = files.values().iterator();
		while(fileIterator.hasNext()) {
			CodFile cf = fileIterator.next();
			if(!cf.isRemoved()) results.add(cf);
		}
		
		return results;
	}
	
	@Override
	public void log(ICodEngine engine) {
		// Logs the shared options first, then the file source that validate guarantees is set in
		// command-line mode.
		super.log(engine);
		if(isFileList()) {
			engine.log2Status(A_FILELIST + " : " + getFileList(), ICodEngine.SC_INFO);
		} else {
			engine.log2Status(A_SRCDIR + " : " + getRootDir(), ICodEngine.SC_INFO);
		}
		if(isExcludeDirs()) {
			// Each value starts with its path, so sorting the values orders the log by directory.
			Object[] dirs = getExcludeDirs().values().toArray();
			Arrays.sort(dirs);
			for(int i = 0; i < dirs.length;i++) {
				engine.log2Status(A_EXCDIR + " : " + dirs[i], ICodEngine.SC_INFO);
			}
		}
	}
	
	/**
	 * Prints each help line to standard output.
	 */
	private static final void printUsage() {
		
		for(int i = 0; i < help.length; i++) {
			System.out.println(help[i]);
		}
	}
	
	/**
	 * Usage text built from the switch constants, so renaming a switch updates the help
	 * automatically.
	 */
	private static final String help[] = {
		"",
		"*****************************************************************************",
		"*  " + IConstants.TITLE,
		"*****************************************************************************",
		"Analyze/update the copyright text in a set of source files",
		"",
		"If you want to update all source files",
		"--------------------------------------",
		Info.getAcro() + " " + dArgs + " " + cArgs,
		"",
		A_SRCDIR + "     Tree \"root\" defining location of source files",
		A_EXCDIR + "  Sub-tree \"root\" to be excluded from processing; use as many as needed",
		"",
		"If you want to update specific source files",
		"-------------------------------------------",
		Info.getAcro() + " " + fArgs + " " + cArgs,
		"",
		A_FILELIST + " File listing the specific files to be scanned",
		"",
		"Common Arguments",
		"----------------",
		A_DEFSDIR + "    Directory containing product.properties & *.copyright definition files",
		A_YEAR + "    Ending copyright year [default: " + IConstants.DEF_YEAR + ", range: "+ IConstants.RANGE_YEAR + "]",
		"",
		A_CHECK + "   Only check & report problems [default: problems fixed]" + onGUI,
		A_NOGUI + "     Run in command line mode [default: GUI opened]",
		"           Output: info --> stdout; errors --> stderr",
		A_VERBOSE + " Generate verbose information [default: minimal]" + onGUI,
		A_VERSION + " Displays the current version",
		"",
		"Return Codes",
		"------------",
		"0 = No errors detected",
		"1 = Command line argument error detected",
		"2 = Error(s) detected processing source files",
		"3 = Required dialog cancelled by operator",
		"4 = GUI used",
		"",
		"Refer to the User's Guide for more information..."
	};

}
