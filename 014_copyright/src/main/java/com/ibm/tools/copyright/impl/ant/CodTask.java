package com.ibm.tools.copyright.impl.ant;

import com.ibm.tools.copyright.CodUtil;
import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.file.CodFile;
import com.ibm.tools.copyright.file.CodFileList;
import com.ibm.tools.copyright.impl.ICodEngine;
import com.ibm.tools.copyright.runtime.CodBatchProcessor;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;
import com.ibm.tools.copyright.runtime.CodRuntimeException;
import com.ibm.tools.copyright.runtime.CodRuntimeOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.apache.tools.ant.types.FileSet;

public class CodTask extends Task implements ICodEngine
{
    private AntAttributes attributes_ = new AntAttributes();
    private List<FileSet> filesets_   = new ArrayList<FileSet>();

    public void setFailOnError(boolean value)
    {
        attributes_.setFailOnError(value);
    }

    public void setCheck(boolean value)
    {
        attributes_.setCheck(value);
    }

    public void setVerbose(boolean value)
    {
        attributes_.setVerbose(value);
    }

    /**
     * Any failure while setting the year is dropped, so the year keeps whatever value the options
     * already had.
     */
    public void setYear(Year value)
    {
        try
        {
            attributes_.setCopyrightYear(value.getValue());
        }
        catch(Exception e)
        {
        }
    }

    public void setDefs(File value) throws IOException
    {
        attributes_.setDefsDirectory(value);
    }

    public void addFileset(FileSet value)
    {
        filesets_.add(value);
    }

    //=========================================================================
    // END of public property setters and public property methods.
    //=========================================================================
    //=========================================================================
    // Task EXECUTION starts here.
    //=========================================================================
    @Override
    public void execute()
    {
        // rc stays 0 unless runBatch returns, so when a BuildException or other exception escapes,
        // the finally clause never throws a second exception over it.
        int rc = 0;
        try
        {
            // Validation runs before the context is built, so a missing defs directory or fileset
            // fails before any file is scanned.
            preExecuteValidation();

            CodRuntimeContext context = new CodRuntimeContext(attributes_, this);

            CodBatchProcessor batch = new CodBatchProcessor(context);
            CodRuntimeContext.Stats stats = batch.runBatch();

            rc = stats.exitCode_;
        }
        catch(BuildException be)
        {
            // if failOnError() == FALSE, BuildExceptions are logged
            // but NOT re-thrown. We do that here.
            // Otherwise, re-throw the caught BuildException.
            if (attributes_.failOnError())
                throw be;

            // With failOnError false the build continues; the failure only appears in the log at
            // error level.
            log2Status(be.toString(), ICodEngine.SC_ERROR);
            return;
        }
        finally
        {
           // If an error was detected and failOnError() is TRUE,
           // we throw a BuildException.
           if ((rc != 0) && attributes_.failOnError())
               throw new BuildException(CodUtil.acro(
                    "error detected (RC=" + rc + "] - ANT task failed"));
        }
    }

    //=========================================================================
    // Called to validate Task attributes just prior to Task execution.
    //=========================================================================
    private void preExecuteValidation()
    {
        // The <cod> task MUST provide the defs directory.
        try
        {
            attributes_.verifyDefsDirectory("defs");
        }
        catch(CodRuntimeException e)
        {
            throw new BuildException(CodUtil.acro(e.toString()));
        }

        if (filesets_.size() == 0)
            throw new BuildException(CodUtil.acro(
                "you must define the files to be processed via a <fileset>!"));
    }

    //=========================================================================
    // Processing callbacks - how information is reported OUT from the task.
    //=========================================================================
    private final int[] SC_TO_ANT =
    {
        Project.MSG_INFO, Project.MSG_INFO, Project.MSG_WARN, Project.MSG_ERR
    };

    /**
     * sc indexes SC_TO_ANT, so it must be 0 to 3; SC_SIMPLE and SC_INFO both map to Ant's INFO
     * level. A non-verbose SC_SIMPLE call returns before the array is indexed.
     */
    public void log2Status(String log, int sc)
    {
        // For SC_SIMPLE, we ALWAYS display the text if the "verbose" property
        // is TRUE. For all other misc types SC_ values, ALWAYS display the text.

        boolean need2log = (sc == ICodEngine.SC_SIMPLE)
            ? attributes_.isVerbose() : true;

        if (need2log)
            log(log, SC_TO_ANT[sc]);
    }

    public void log2Error(String log)
    {
        // Error text goes to Ant's ERROR level, so it shows in every run.
        log(log, Project.MSG_ERR);
    }

    //=========================================================================
    // enumerates the list of files to be processed.
    //=========================================================================
    public CodFileList getFiles(CodRuntimeContext context)
    {
        CodFileList list = new CodFileList();

        // Files are listed in fileset order, each kept relative to its own fileset's base
        // directory.
        for (FileSet fs : filesets_)
        {
            DirectoryScanner ds = fs.getDirectoryScanner(getProject());
            String[] files = ds.getIncludedFiles();
            // base directory for this fileset...
            File baseDir = fs.getDir(getProject());
            // add the files...
            for (int i = 0; i < files.length; i++)
                list.add(new CodFile(baseDir, files[i]));
        }

        // An empty result is an error rather than an empty list, e.g. "the 2 <fileset> elements
        // yielded no files for processing!".
        if (list.size() == 0)
            throw new BuildException(CodUtil.acro(
                "the " + filesets_.size() + " <fileset> elements yielded no files for processing!"));

        return list;
    }

    //=========================================================================
    // Controls the value supplied on the <cod> task year= attribute.
    //=========================================================================
    public static class Year extends EnumeratedAttribute
    {
        /**
         * Ant rejects any year= value other than these three strings before setYear is called.
         */
        public String[] getValues()
        {
            return new String[]
            {
                IConstants.PREV_YEAR, IConstants.DEF_YEAR, IConstants.NEXT_YEAR
            };
        }
    }

    //=========================================================================
    // The ant-specific variant of the overall Cod task attributes.
    //=========================================================================
    static class AntAttributes extends CodRuntimeOptions
    {
        /**
         * Defaults to false: errors are logged and the build goes on.
         */
        private boolean failOnError_ = false;

        AntAttributes()
        {
            removeLogPrefix();
        }

        boolean failOnError()
        {
            return failOnError_;
        }

        void setFailOnError(boolean value)
        {
            failOnError_ = value;
        }

        @Override
        public void log(ICodEngine engine)
        {
            // The option dump appears only when verbose, with the failonerror line after the
            // inherited lines.
            if (isVerbose())
            {
                super.log(engine);
                engine.log2Status("failonerror : " + failOnError(), ICodEngine.SC_INFO);
            }
        }
    }
}
