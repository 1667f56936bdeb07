package com.ibm.tools.copyright.impl.ant;

import com.ibm.tools.copyright.CodUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class RtcChangesTask extends Task
{
    /**
     * The marker character groups skip reasons: '-' missing, '?' directory or unreadable, '+'
     * duplicate, 'i' include filter, 'x' exclude filter. Each label has the same width, so the
     * file paths line up.
     */
    private static final String
          SKIP_MISSING   = "    - skip>missing "
        , SKIP_ACCESS    = "    ? skip>access  "
        , SKIP_DUP       = "    + skip>dupFile "
        , SKIP_INC_EXT   = "    i skip>incExt  "
        , SKIP_INC_PATH  = "    i skip>incPath "
        , SKIP_EXC_EXT   = "    x skip>excExt  "
        , SKIP_EXC_PATH  = "    x skip>excPath "
        , SKIP_EXC_FILE  = "    x skip>excFile "
        ;

    private File rtcSrcTreeFile_;
    private File rtcChangeLogFile_;
    private File controlFile_;
    private File outChangesFile_;
    private boolean completeFileName_;
    private boolean verbose_;

    public void setChangeLog(File value)
    {
        rtcChangeLogFile_ = value;
    }

    public void setControl(File value)
    {
        controlFile_ = value;
    }

    public void setOutput(File value)
    {
        outChangesFile_ = value;
    }

    public void setSourceTree(File value)
    {
        rtcSrcTreeFile_ = value;
    }

    public void setFullPath(boolean value)
    {
        completeFileName_ = value;
    }

    public void setVerbose(boolean value)
    {
        verbose_ = value;
    }

    //////////////////////////////////////////////////////////////////////
    // Our debug logging function - ONLY if verbose.
    //////////////////////////////////////////////////////////////////////
    private final void ifVerbose(String line)
    {
        if (verbose_)
            log(line);
    }

    /**
     * Order matters: parsing fills the file set, processFiles writes it and counts extensions, and
     * wrapUp reports both.
     */
    public void execute()
    {
        RunData context = null;
        try
        {
              context = preExecuteValidation();

              processChangeLog(context);

              processFiles(context);

              wrapUp(context);
        }
        catch(Exception e)
        {
            // Only Exceptions are wrapped; parse errors are thrown as AssertionError, which passes
            // through unwrapped.
            throw new BuildException(e);
        }
        finally
        {
            // The change log reader is opened last in preExecuteValidation and closed here.
            try { if (context != null) context.changeLog.close(); } catch (Exception e) { }
        }
    }

    //==============================================================
    // called to vailidate input files.
    //==============================================================
    private RunData preExecuteValidation() throws Exception
    {
        RunData result = new RunData();

        //--------------------------------------
        // the change log file must be spec'd...
        //--------------------------------------
        if (rtcChangeLogFile_ == null)
            throw new BuildException(
                CodUtil.acroRTC(
                    "RTC change log must be defined via \"changeLog\" attribute!"));
        if (!rtcChangeLogFile_.exists())
            throw new BuildException(
                CodUtil.acroRTC(
                    "RTC change log does not exist: " + rtcChangeLogFile_.getCanonicalPath()));
        if (!rtcChangeLogFile_.isFile())
            throw new BuildException(
                CodUtil.acroRTC(
                    "RTC change log is not a file: " + rtcChangeLogFile_.getCanonicalPath()));

        log("RTC change log: " + rtcChangeLogFile_.getCanonicalPath());

        //--------------------------------------
        // the control properties must be spec'd...
        //--------------------------------------
        if (controlFile_ == null)
            throw new BuildException(
                CodUtil.acroRTC(
                    "control properties file must be defined via \"control\" attribute!"));

        // The control file's existence is not checked; a missing file raises
        // FileNotFoundException, which execute wraps in a BuildException.
        try (FileInputStream fis = new FileInputStream(controlFile_))
        {
            result.control.load(fis);
        }
        log("Control properties: " + controlFile_.getCanonicalPath());
        if (verbose_)
        {
            String[] keys = result.control.keySet().toArray(new String[0]);
            // Keys are sorted so the verbose dump is in a stable order.
            Arrays.sort(keys);
            for (String key : keys)
                log("\t" + key + ": " + result.control.getProperty(key));
        }

        //--------------------------------------
        // RTC source tree must be spec'd...
        //--------------------------------------
        if (rtcSrcTreeFile_ == null)
            throw new BuildException(
                CodUtil.acroRTC(
                    "RTC source tree location must be defined via \"sourceTree\" attribute!"));
        if (!rtcSrcTreeFile_.exists())
            throw new BuildException(
                CodUtil.acroRTC(
                    "RTC source tree does not exist: " + rtcSrcTreeFile_.getCanonicalPath()));
        if (!rtcSrcTreeFile_.isDirectory())
            throw new BuildException(
                CodUtil.acroRTC(
                    "RTC source tree is not a directory: " + rtcSrcTreeFile_.getCanonicalPath()));
        result.rtc = rtcSrcTreeFile_;
        log("RTC source tree: " + result.rtc.getCanonicalPath());

        result.changeLog = new LineNumberReader(new FileReader(rtcChangeLogFile_));
        return result;
    }

    //==============================================================
    // State enum used by Main processor.
    //==============================================================
    private enum LOG_STATE
    {
        HEADER, HUNT_COMPONENT, PROCESS_FILES
    }

    //==============================================================
    // Main change log processor.
    // The changes log is examined line by line as follows:
    //
    // - The first line must be the header indicating what this is.
    // - The first block of component changes is hunted out. A
    //   component block is lines starting with "Component" - the
    //   end of the block is marked by either another "Component" line
    //   or the end-of-file.
    // - The file lines of the component are parsed and added to the
    //   output files table if not filtered out by the various include/
    //   exclude lists.
    // - Repeat the "hunt" for another "Component" starting from the current position
    //==============================================================
    private void processChangeLog(RunData context) throws Exception
    {
        LOG_STATE state = LOG_STATE.HEADER;
        String s;

        // nextLine returns a pushed-back line before reading the next one from the file.
        while ((s = context.nextLine()) != null)
        {
            // first, trim off any blanks around the line...
            s = s.trim();
            // Lines are trimmed first, so indented entries classify by their first non-blank text.
            LINE_TYPE type = classifyLine(s);

            switch(state)
            {
                case HEADER:
                    if (type != LINE_TYPE.HEADER)
                        throw new AssertionError("Change log error at line "
                            + context.lastLineNumber()
                            + "\n\tInvalid header: " + s);
                    state = LOG_STATE.HUNT_COMPONENT;
                    continue;

                case HUNT_COMPONENT:
                    if (type == LINE_TYPE.COMPONENT)
                    {
                        // The component name is the token after the first single space, e.g.
                        // "Component core" gives "core". The matching "component.core" property
                        // must parse as true (case-insensitive); a missing property means skip.
                        String[] pieces = s.split(" ");
                        String cName = pieces[1];
                        String sInclude = context.control.getProperty("component." + cName);
                        boolean bInclude = Boolean.parseBoolean(sInclude);

                        if (bInclude)
                        {
                           log("==> Processing component \"" + cName + "\"");
                           context.setComponent(cName);
                           state = LOG_STATE.PROCESS_FILES;
                        }
                        else log("--> Skipping component \"" + cName + "\"");
                    }
                    else if (type == LINE_TYPE.FILE)
                        continue;
                    else
                        throw new AssertionError("Change log error at line "
                            + context.lastLineNumber()
                            + "\n\tInvalid line while hunting COMPONENT: "
                            + s);
                    continue;

                case PROCESS_FILES:
                    if (type == LINE_TYPE.COMPONENT)
                    {
                        // found another component. Push this line back and
                        // return to hunting mode so it is read again there.
                        context.returnLine(s);
                        // Pushing the line back lets the hunting state read it again and check the
                        // new component's control property.
                        state = LOG_STATE.HUNT_COMPONENT;
                    }
                    else if (type == LINE_TYPE.FILE)
                    {
                        // Check whether a file is to be excluded and not just included.
                        if (!context.excludeFile(s))
                        {
                            // add file to be output.
                            // Note that the main list handles duplicates for us automatically
                            // and we won't see a dup even if it's found multiple times.
                            if (context.includeFile(s))
                                context.addFile(s);
                        }
                    }
                    else
                        throw new AssertionError("Change log error at line "
                            + context.lastLineNumber()
                            + "\n\tExpected FILE line within COMPONENT: " + s);
                    // next line
                    continue;
            }
        }
    }

    //=============================================================================
    // Write the selected files to the output (System.out unless an output file
    // was given) and tally the usage of each file extension.
    //=============================================================================
    private void processFiles(RunData context) throws Exception
    {
       //-------------------------------------------------------------------------
       // if an outChangesFile_ spec'd, it's used instead of System.out.
       //-------------------------------------------------------------------------
       if (outChangesFile_ != null)
       {
           context.codFile = outChangesFile_;
           File outPath = context.codFile.getParentFile();
           outPath.mkdirs();
           context.codStream = new PrintStream(context.codFile);
       }

       // files is a TreeSet, so the output is sorted and lists each path once.
       for (String sFile: context.files)
       {
           // File lines begin with '/'; File(parent, child) still resolves them under the source
           // tree. Otherwise the slash is dropped, e.g. "/src/A.java" becomes "src/A.java".
           String f = (completeFileName_)
               ? (new File(context.rtc, sFile).getCanonicalPath())
               : sFile.substring(1);

           context.codStream.println(f);

           // update the extension usage...
           String ext = CodUtil.getExtension(f);
           ExtUsage eu = context.usage.get(ext);
           if (eu == null)
           {
               eu = new ExtUsage(ext);
               context.usage.put(ext, eu);
           }
           eu.usage++;
           continue;
       }

       // Only a file stream is closed; System.out is left open.
       if (context.codFile != null)
       {
           context.codStream.flush();
           context.codStream.close();
       }
    }

    //=============================================================================
    // Finally, display the statistics...
    //=============================================================================
    private void wrapUp(RunData context) throws Exception
    {
       log(
             "\nSummary\n=======\n"
           + "Change log lines read..." + context.lastLineNumber()        + "\n"
           + "Output lines written...." + context.files.size());
      if (context.codFile != null)
          log("Output file............." + context.codFile.getCanonicalPath());

      log("\nExtension Analysis\n====================");
      // The extension is left-justified in 15 columns and the count right-justified in 4; the
      // totals row has an empty extension.
      String format = "%1$-15s %2$4d";
      ExtUsage totals = new ExtUsage("");
      // usage is a TreeMap, so extensions are listed alphabetically.
      for (ExtUsage eu : context.usage.values())
      {
          log(String.format(format, eu.ext, eu.usage));
          totals.usage += eu.usage;
          continue;
      }
      log("\n" + String.format(format, totals.ext, totals.usage));
    }

    //==============================================================
    // Kinds of lines found in the change log.
    //==============================================================
    private enum LINE_TYPE
    {
        HEADER, COMPONENT, FILE
    }

    //============================================================================
    // Determines the line type for properly handling further processing.
    // Misc assumptions are made in this method and as a result, the
    // processing of the change log files WILL change if the log format
    // changes in a way not compatible with the assumptions made here.
    //============================================================================
    private static LINE_TYPE classifyLine(String line) throws Exception
    {
        LINE_TYPE result;

        // The checks run in order, and a line matching none aborts the run. An empty line makes
        // charAt(0) throw StringIndexOutOfBoundsException, so a blank line also ends processing.
        if (line.startsWith("Outgoing Changes"))
            result = LINE_TYPE.HEADER;
        else if (line.startsWith("Component"))
            result = LINE_TYPE.COMPONENT;
        else if (line.charAt(0) == '/')
            result = LINE_TYPE.FILE;
        else
            throw new AssertionError("Invalid change log line: " + line);

        return result;
    }

    //============================================================================
    // State of a single run of the task.
    //============================================================================
    private class RunData
    {
        final Properties control = new Properties();
        File rtc;

        //-----------------------------
        // L I N E    S U P P O R T
        //-----------------------------
        private String component;
        PrintStream codStream = System.out;
        File codFile;
        private LineNumberReader changeLog;
        private String returnedLine;
        final Map<String, ExtUsage> usage = new TreeMap<String, ExtUsage>();

        String nextLine() throws Exception
        {
            // Only one line can be pushed back; a second returnLine before nextLine replaces the
            // first.
            String line = (returnedLine != null)
                ? returnedLine : changeLog.readLine();

            returnedLine = null; // any "returned" line has now been used.
            return line;
        }

        void returnLine(String line)
        {
            returnedLine = line;
        }

        int lastLineNumber()
        {
            return changeLog.getLineNumber();
        }

        //------------------------------------
        // I N C L U D E   E X C L U D E   L O G I C
        //------------------------------------
        private final List<String>
              excludePaths = new ArrayList<String>()
            , includePaths = new ArrayList<String>()
            ;
        private final Set<String>
              excludeFiles = new HashSet<String>()
            , excludeExtensions = new HashSet<String>()
            , includeExtensions = new HashSet<String>()
            ;

        /**
         * All filter lists are rebuilt for each accepted component. These keys start with the bare
         * component name, unlike the "component." inclusion key.
         */
        void setComponent(String c)
        {
            component = c;

            excludePaths.clear();

            String pfx = component + ".exclude.path.";
            // Numbered keys are read from 1 upward and stop at the first gap, e.g. with .1, .2 and
            // .4 defined, .4 is never read.
            for (int i = 1; ; i++)
            {
                String prop = pfx + i;
                if (control.containsKey(prop))
                    excludePaths.add(control.getProperty(prop).trim());
                else
                    break;
            }

            excludeFiles.clear();
            pfx = component + ".exclude.file.";
            for (int i = 1; ; i++)
            {
                String prop = pfx + i;
                if (control.containsKey(prop))
                    excludeFiles.add(control.getProperty(prop).trim());
                else
                    break;
            }

            excludeExtensions.clear();
            String prop = component + ".exclude.ext";
            if (control.containsKey(prop))
            {
                // The extension list is split on single spaces, so two adjacent spaces add an
                // empty string entry.
                for (String ext: control.getProperty(prop).split(" "))
                    excludeExtensions.add(ext);
            }

            includePaths.clear();
            pfx = component + ".include.path.";
            for (int i = 1; ; i++)
            {
                prop = pfx + i;
                if (control.containsKey(prop))
                    includePaths.add(control.getProperty(prop).trim());
                else
                    break;
            }

            includeExtensions.clear();
            prop = component + ".include.ext";
            if (control.containsKey(prop))
            {
                for (String ext: control.getProperty(prop).split(" "))
                    includeExtensions.add(ext);
            }
        }

        //=======================================================================
        // This method returns TRUE if the supplied file is excluded by the
        // pre-defined spec of the file exclude lists.
        //
        // An input file is filtered if:
        // - it is inside one of the defined paths to exclude
        // - it is a directory
        // - a matching file-to-be-excluded by name
        // - matching extension to be excluded.
        //=======================================================================
        boolean excludeFile(String file)
        {
            //-------------------------------------------
            // File is filtered if matches path top
            //-------------------------------------------
            for (String p : excludePaths)
            {
                // This is a plain string prefix test, so "/src" also excludes "/srcgen/A.java".
                if (file.startsWith(p))
                {
                    ifVerbose(SKIP_EXC_PATH + file);
                    return true;
                }
            }

            // A directory is never a valid file entry.
            File f = new File(rtc, file);
            // Directories are reported with the access marker, the same as unreadable files.
            if (f.isDirectory())
            {
                ifVerbose(SKIP_ACCESS + file);
                return true;
            }

            //-----------------------------------------------------
            // Check for individual files that to be filtered out
            //-----------------------------------------------------
            String fName = f.getName();
            // Matches on the last name element only, in any directory.
            if (excludeFiles.contains(fName))
            {
                ifVerbose(SKIP_EXC_FILE + file);
                return true;
            }

            // Finally, check for file extension that
            // is to be filtered out...
            boolean exclude = excludeExtensions.contains(CodUtil.getExtension(fName));
            if (exclude)
                ifVerbose(SKIP_EXC_EXT + file);
            return exclude;
        }

        //===============================================
        // Determines if the file should be included...
        //===============================================
        boolean includeFile(String file)
        {
            File f = new File(rtc, file);

            // make sure the file exists
            if (!f.exists())
            {
                // Missing files are rejected here, after the exclude checks have already passed.
                ifVerbose(SKIP_MISSING + f);
                return false;
            }

            // If a directory of cant read it, WHY is this file in RTC?
            if ((f.isDirectory()) || (!f.canRead()))
            {
                ifVerbose(SKIP_ACCESS + f);
                return false;
            }

            // Make sure the specific include paths is defined by
            // the current component or just includes ALL files
            boolean include = includePaths.size() == 0;
            if (!include)
            {
                for (String path : includePaths)
                {
                    if (file.startsWith(path))
                    {
                        include = true;
                        break;
                    }
                }

                if (!include)
                {
                    ifVerbose(SKIP_INC_PATH + file);
                    return false;
                }
            }

            //----------------------------------------------
            // File must have an extension...
            //----------------------------------------------
            String name = f.getName();
            // The extension is the text after the last dot: "a.tar.gz" gives "gz" and ".profile"
            // gives "profile". "Makefile" and "name." (trailing empty strings are dropped) each
            // yield one piece and are rejected.
            String[] pieces = name.split("\\.");
            if (pieces.length < 2)
            {
                ifVerbose(SKIP_INC_EXT + f);
                return false;
            }

            //-----------------------------------------------
            // Make sure the file extension is in the include list.
            //-----------------------------------------------
            include = (includeExtensions.size() == 0) || includeExtensions.contains(pieces[pieces.length-1]);
            if (!include)
                ifVerbose(SKIP_INC_EXT + f);

            return include;
        }

        //------------------------------------
        // F I L E S   T O   B E   O U T P U T
        //------------------------------------
        private final Set<String> files = new TreeSet<String>();

        void addFile(String file)
        {
            // add returns false for a path already present, so duplicates are logged and not added
            // again.
            if (!files.add(file))
              ifVerbose(SKIP_DUP + file);
        }
    }

    /**
     * A running count of output files per extension.
     */
    private class ExtUsage
    {
        final String ext;
        int usage = 0;
        ExtUsage(String e) {ext = e;}
    }
}
