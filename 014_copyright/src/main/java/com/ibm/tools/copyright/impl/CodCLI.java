package com.ibm.tools.copyright.impl;

import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.file.CodFileList;
import com.ibm.tools.copyright.runtime.CodArgs;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;

import java.io.PrintStream;

/**
 *
 * Command line implementation
 *
 */
public class CodCLI implements ICodEngine, IConstants {
    //Copyright
    private static final String C = "Licensed Internal Code - Property of Acme Widgets\nCopyrights On Demand\n(C)Copyright Acme Widgets 2004,2008. All rights reserved";

    private final CodArgs ivArgs;

    public CodCLI(CodArgs clArgs) {
        ivArgs = clArgs;

        // Make sure that the output is flushed automatically to allow feedback to the user to be
        // timely
        System.setOut(new PrintStream((System.out), true));
    }

    /**
     * Logs the message to STDOUT
     *
     * @param log - logged message
     * @param sc - severity
     */
    public void log2Status(String log, int sc) {
        // Severity 0 is shown only in verbose mode, the same rule the Ant task uses.
        if (sc != SC_SIMPLE || getArgs().isVerbose()) {
            System.out.println(log);
        }
    }

    /**
     * Logs the message to STDERR
     *
     * @param log - logged message
     */
    public void log2Error(String log) {
        // Errors always go to STDERR, whatever the verbose setting.
        System.err.println(log);
    }

    /**
     * Use CLI given params to build a fileset
     *
     * @param context - processing context
     */
    public CodFileList getFiles(CodRuntimeContext context) {
        // How files are selected is left entirely to the parsed command-line arguments.
        return getArgs().getFiles(context);
    }

    private CodArgs getArgs() {
        return ivArgs;
    }
}
