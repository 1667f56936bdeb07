package com.ibm.tools.copyright.impl;

import com.ibm.tools.copyright.CodUtil;
import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.file.CodFile;
import com.ibm.tools.copyright.file.CodFileList;
import com.ibm.tools.copyright.runtime.CodBatchProcessor;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;
import com.ibm.tools.copyright.runtime.CodRuntimeException;
import com.ibm.tools.copyright.runtime.CodRuntimeOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.apache.tools.ant.types.FileSet;

/**
 *
 * ANT implementation
 *
 */
public class CodAntTask extends Task implements ICodEngine {
    // Runtime switches (i.e. how to run, NOT what the input source is)
    private AntAttributes attributes_ = new AntAttributes();

    // Input set
    private List<FileSet> filesets_ = new ArrayList<FileSet>();

    /**
     * Set the value for whether a build error should be thrown when the task sees an exception.
     *
     * @param value the flag's new setting
     */
    public void setFailOnError(boolean value) {
        attributes_.setFailOnError(value);
    }

    /**
     * Set the value for check mode
     *
     * @param value the flag's new setting
     */
    public void setCheck(boolean value) {
        attributes_.setCheck(value);
    }

    /**
     * Set the value for verbose mode
     *
     * @param value the flag's new setting
     */
    public void setVerbose(boolean value) {
        attributes_.setVerbose(value);
    }

    /**
     * Set the year value to be generated.
     *
     * @param value the year selection
     */
    public void setYear(Year value) {
        try {
            attributes_.setCopyrightYear(value.getValue());
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Sets the defs directory
     *
     * @param value the defs directory
     */
    public void setDefs(File value) throws IOException {
        attributes_.setDefsDirectory(value);
    }

    /**
     * Adds a fileset of files to be processed.
     */
    public void addFileset(FileSet value) {
        filesets_.add(value);
    }

    /** Overridden task execute method. */
    public void execute() {
        int rc = 0;

        try {
            // Bad defs or empty filesets fail here as a BuildException, so the failOnError
            // handling below also applies to them.
            preExecuteValidation();

            // NOTE; the context already has references to a log implementation
            CodRuntimeContext context = new CodRuntimeContext(attributes_, this);
            CodBatchProcessor batch = new CodBatchProcessor(context);

            CodRuntimeContext.Stats stats = batch.runBatch();

            // rc is only set once runBatch returns. If an exception escapes earlier, rc stays 0
            // and the finally block cannot replace that exception.
            rc = stats.exitCode_;
        } catch (BuildException be) {
            // If running with 'failOnError' then it MUST be rethrown
            if (attributes_.failOnError()) {
                throw be;
            }

            // Else we will log it as a msg
            log2Status(be.toString(), SC_ERROR);
            // finally still runs after this return, but rc is 0 here, so the task ends quietly
            // without failing the build.
            return;
        } finally {
            // A non-zero batch exit code fails the build only when failOnError is set. Otherwise
            // it is silently accepted.
            if (rc != 0 && attributes_.failOnError()) {
                throw new BuildException(CodUtil.acro("error detected (RC=" + rc
                        + "] - ANT task failed"));
            }
        }
    }

    /**
     * Logical validation pre-execution
     */
    private void preExecuteValidation() {
        // Validate setup
        try {
            attributes_.verifyDefsDirectory("defs");
        } catch (CodRuntimeException e) {
            // Wrapped as a BuildException so execute's catch can apply the failOnError policy.
            throw new BuildException(CodUtil.acro(e.toString()));
        }

        // Validate file input
        if (filesets_.size() == 0) {
            // Rejected before any batch work starts. A fileset that matches nothing is caught
            // later, in getFiles.
            throw new BuildException(CodUtil
                    .acro("you must define the files to be processed via a <fileset>!"));
        }
    }

    /**
     * Indexed by severity 0 to 3, and 0 and 1 both map to INFO. Any other severity throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] SC_TO_ANT = { Project.MSG_INFO, Project.MSG_INFO, Project.MSG_WARN,
            Project.MSG_ERR };

    /** {@inheritDoc} */
    public void log2Status(String log, int sc) {
        // Severity 0 is shown only in verbose mode. Every other severity is always logged.
        boolean need2log = (sc == SC_SIMPLE) ? attributes_.isVerbose() : true;

        if (need2log) {
            log(log, SC_TO_ANT[sc]);
        }
    }

    /** {@inheritDoc} */
    public void log2Error(String log) {
        // Error text goes to Ant's error level, so it shows in every run.
        log(log, Project.MSG_ERR);
    }

    /** {@inheritDoc} */
    public CodFileList getFiles(CodRuntimeContext context) {
        CodFileList list = new CodFileList();

        // For each fileset, process; and add to the list
        Iterator<FileSet> iter = filesets_.iterator();
        while (iter.hasNext()) {
            FileSet fs = iter.next();
            DirectoryScanner ds = fs.getDirectoryScanner(getProject());
            String[] files = ds.getIncludedFiles();

            // Scanner results are relative paths, so each one is joined to its own fileset's base
            // directory.
            File baseDir = fs.getDir(getProject());
            for (int i = 0; i < files.length; i++) {
                CodFile f = new CodFile(baseDir, files[i]);
                list.add(f);
            }
        }

        // Sanity check
        if (list.size() == 0) {
            // Having filesets is not enough: if together they match zero files, processing is
            // refused.
            throw new BuildException(CodUtil.acro("the " + filesets_.size()
                    + " <fileset> elements yielded no files for processing!"));
        }

        return list;
    }

    /**
     * ANT specific values will be allowed when specifying a specific year.
     */
    public static class Year extends EnumeratedAttribute {
        /** {@inheritDoc} */
        public String[] getValues() {
            return new String[] { IConstants.PREV_YEAR, IConstants.DEF_YEAR,
                    IConstants.NEXT_YEAR };
        }
    }

    /**
     * Extends CodRuntimeOptions such that it adds one specific run-time control value; i.e.
     * failOnError. <br>
     * Class is package-private, for use by the CodAntTask
     */
    static class AntAttributes extends CodRuntimeOptions {
        // The user specifies an TASK attribute of 'failOnError' - this is an AntTask attribute -
        //  this attribute specifies what action to take if the
        // task encounters one or more errors.
        private boolean failOnError_ = false;

        /** Removes logPrefix as not applicable to ANT task */
        AntAttributes() {
            this.removeLogPrefix();
        }

        boolean failOnError() {
            return failOnError_;
        }

        void setFailOnError(boolean value) {
            failOnError_ = value;
        }

        /** Same as super but adds 'failonerror' at the end */
        @Override
        public void log(ICodEngine engine) {
            if (isVerbose()) {
                super.log(engine);
                // Severity 1 is always logged, but this line only appears in verbose mode, after
                // the parent's option listing.
                engine.log2Status("failonerror : " + failOnError(), ICodEngine.SC_INFO);
            }
        }
    }
}
