package com.ibm.tools.copyright.impl;

import com.ibm.tools.copyright.file.CodFileList;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;

/**
 * This interface defines operations that a COD engine provides.
 */
public interface ICodEngine
{
    // constants for 'sc' argument to log2Status().
    static final int SC_SIMPLE = 0, SC_INFO = 1, SC_WARN = 2, SC_ERROR = 3;

    //-------------------------------------------------------------------------
    // Log a line of text to the process status stream.
    //-------------------------------------------------------------------------
    void log2Status(String log, int sc);

    //-------------------------------------------------------------------------
    // Log a line of text to the process error stream.
    //-------------------------------------------------------------------------
    void log2Error(String log);

    //-------------------------------------------------------------------------
    // Return list of files to be processed given the context of the run.
    //-------------------------------------------------------------------------
    CodFileList getFiles(CodRuntimeContext context);
}
