package com.ibm.tools.copyright;

import com.ibm.tools.copyright.impl.CodCLI;
import com.ibm.tools.copyright.impl.CodGUI;
import com.ibm.tools.copyright.runtime.CodArgs;
import com.ibm.tools.copyright.runtime.CodBatchProcessor;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;
import com.ibm.tools.copyright.runtime.CodRuntimeException;

/**
 * Main entrypoint for the Copyrights On Demand application.
 */
public class Cod {
	
	private static final String COPYRIGHT = "Licensed Internal Code - Property of Examplesoft\nCopyrights On Demand\n(C)Copyright Examplesoft Ltd 2004,2008. All rights reserved";
	
	public static final void main(String[] args) {
		int rc = 0;		
		try {
			CodArgs codArgs = new CodArgs(args);
			if (codArgs.isGUI()) {
				// start GUI processor
				new CodGUI(codArgs);
				// Code 4 marks the GUI as still running, so the finally block skips System.exit
				// for this path.
				rc = IConstants.EXIT_GUI;
			} else {
				// start CLI processor
				CodRuntimeContext context = new CodRuntimeContext(codArgs, new CodCLI(codArgs));
				CodBatchProcessor batch = new CodBatchProcessor(context);
				rc = batch.runBatch().exitCode_;
			}
		} catch (CodRuntimeException e) {
			rc = e.getExitCode();
			// Codes 0 and 4 are not reported to the operator; any other code prints the exception
			// to stderr before exiting.
			switch (rc) {
			case IConstants.EXIT_OK :   // nothing to return to operator here
			case IConstants.EXIT_GUI :   // don't exit as application is still running
				break; 
			default :
				System.err.println(e);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any unexpected throwable exits with code 2 after its stack trace.
			rc = IConstants.EXIT_ERROR;
		}
    	finally {
    		// exit unless the GUI is still running
    		if (rc != IConstants.EXIT_GUI) {
    			System.exit(rc);
    		}
		}
	}
}
