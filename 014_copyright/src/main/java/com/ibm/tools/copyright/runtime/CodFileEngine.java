package com.ibm.tools.copyright.runtime;

import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.file.CodFile;
import com.ibm.tools.copyright.file.CodFileContents;
import com.ibm.tools.copyright.file.CopyrightDates;
import com.ibm.tools.copyright.impl.ICodEngine;
import com.ibm.tools.copyright.product.CopyrightDefinition;

import java.util.Iterator;

/**
 *  Core engine for CHECK and UPDATE processing
 *
 */

public class CodFileEngine
{
   private static final String C =
      "\nLicensed Internal Code - Property of Example Corp\nCopyrights On Demand (COD)\n(C) Copyright Example Corp 2004, 2011. All rights reserved";

   //-------------
   // Public APIs
   //-------------

   /**
    * MAIN ENGINE -- Process the file list against the products extension/copyright definitions.
    *
    * @param context Context to use during message logging and stat gathering. This context also
    *    contains all "option" data controlling how the processing is performed. 
    */
   public static final void process( CodRuntimeContext context )
   {
      //------------------------------------------------------------------------
      // Process each of the files found in the context to either check or update
      // them if they are eligible.
      //------------------------------------------------------------------------

      ICodEngine engine = context.getEngine();
      String action = (context.getOptions().isCheck() ? "Checking " : "Updating "); //$NON-NLS-1$//$NON-NLS-2$
      // Extra per-file results are logged only for a verbose check; update() logs its own "-->
      // updated <--" line.
      boolean details = context.getOptions().isCheck() && context.getOptions().isVerbose();
      int rc;
      
      for (Iterator<CodFile> iter=context.getFiles().iterator(); iter.hasNext(); ) 
      {
         CodFile file = iter.next();         
         if (!eligibleForProcessing(context,file) ) continue;
         
         context.startNewFile();
         engine.log2Status(action + file.getAbsolutePath(),ICodEngine.SC_SIMPLE);
         rc = process( context, file );
         
         // Results are 1 (updated, or in check mode needs updating), 2 (year already present, left
         // as is) and -1 (error). Any other value is not counted here and ends up in the summary's
         // "updated" figure.
         switch( rc )
         {
            case IConstants.RC_OK: 
               if (details) engine.log2Status("==>     updated",ICodEngine.SC_SIMPLE); //$NON-NLS-1$
               break;
               
            case IConstants.RC_ASIS:  
               context.fileWasNotChanged();
               if (details) engine.log2Status("--> not updated",ICodEngine.SC_SIMPLE); //$NON-NLS-1$
               break;
               
            case IConstants.RC_ERROR:  
               context.errorDetectedProcessingFile(); 
               break; 
         }
      }
   }

   //---------------
   // Internal APIs
   //---------------
   
   /**
    * Determines if a file is eligible for processing, i.e. whether a copyright definition
    *    exists for it.
    *
    * @param context Context to use during message logging and stat gathering. This context also
    *    contains all "option" data controlling how the processing is performed. 
    * @param file The file in question.
    * @return TRUE if the file is eligible for CHECK/UPDATE processing.
    */
   private static final boolean eligibleForProcessing( CodRuntimeContext context, CodFile file )
   {
      /**
       * OPTIMIZE:  SHould we perhaps cache this per extension ... rather than checking
       * each and every time?
       */
      CopyrightDefinition def = context.getExtensionMap().forFile(file);
      return (def != null);
   }
   
   /**
    * Note that ineligible files have already been filtered out by this point!
    * 
    * @param context
    * @param file
    * @return Return CODE indicating the action taken.
    */
   private static final int process( CodRuntimeContext context, CodFile file )
   {
      // Check mode only reads files. All writing happens in update().
      return
         context.getOptions().isCheck()
            ? check(context,file)
            : update(context,file);
   }
   
   /**
    * Perform a check for a specific file. 
    * @param context
    * @param file
    * @return Return CODE indicating the action taken.
    */
   private static final int check( CodRuntimeContext context, CodFile file )
   {
      // In check mode 1 means the banner is valid but lacks the target year. Only an exact year
      // match turns it into 2.
      int rc = IConstants.RC_OK;
      // This cannot be null here, because process() only passes files that eligibleForProcessing()
      // accepted.
      CopyrightDefinition def = context.getExtensionMap().forFile(file);      
      String msg = null;

      CodFileContents c = new CodFileContents(context,def);

      // The tests run in order (load, TOP, END, date) and only the first failure is reported.
      if ( !c.load(file) )
      {
         msg = "I/O error while reading file contents";
      }
      else if ( !c.containsTop() )
      {
         msg = "does not contain a banner TOP marker: " + context.getProductDefs().getTopTag();
      }
      else if ( !c.containsEnd() )
      {
         msg = "does not contain a banner END marker: " + context.getProductDefs().getEndTag();
      }
      else
      {
         CopyrightDates cDate = c.getCopyrightDates();
         if ( cDate == null )
         {
            msg = "does not contain a valid banner copyright date";
         }
         else
         {
            if ( cDate.containsYear( context.getOptions().getCopyrightYearAsInt() ) )
            {
               rc = IConstants.RC_ASIS;
            }
         }
      }
      
      // Every failure becomes -1, is logged at status level 3, and adds the path to the error log.
      if (msg != null)
      {
         rc = IConstants.RC_ERROR;
         msg = file.getAbsolutePath() + " - " + msg; //$NON-NLS-1$
         context.getEngine().log2Status(msg,ICodEngine.SC_ERROR);
         context.getEngine().log2Error(file.getAbsolutePath());
      }
      
      return rc;
   }
   
   /**
    * Perform an update for a specific file. 
    * @param context
    * @param file
    * @return Return CODE indicating the action taken.
    */
   private static final int update( CodRuntimeContext context, CodFile file )
   {
      int rc = IConstants.RC_OK;
      CopyrightDefinition def = context.getExtensionMap().forFile(file);
      String msg = null;
      CodFileContents  c = new CodFileContents(context,def);
      
      if (!c.load(file))
      {
         msg = "I/O error while reading file contents";
      }
      else if (!c.containsTop())
      {
         // A missing TOP marker is not an error in update mode. A banner is created and the file
         // is then rewritten. A TOP marker without an END marker is still rejected, and so is a
         // file without its head lines when head.notfound=error.
         if (!c.containsHead() && def.getHeadNotFound() == CopyrightDefinition.HEAD_NOT_FOUND.error)
            msg = "does not contain the head lines: " + def.getHeadLines();
         else
            c.createBanner();
      }
      else if (!c.containsEnd())
      {
         msg = "does not contain a banner END marker: " + context.getProductDefs().getEndTag();
      }
         
      if (msg == null)
      {
         // The result of rewrite() becomes the file's result. -1 and -2 are turned into messages
         // below. 2 is treated as unchanged by the caller.
         rc = c.rewrite();   
         if (rc == IConstants.RC_ERROR) 
         {
            msg = "I/O error while re-writing file contents";
         }
         else if (rc == IConstants.RC_READ_ONLY)
         {
            msg = "Update can't be applied because file is \"read only\".";            
         }
      }
      
      if (msg != null)
      {
         rc = IConstants.RC_ERROR;
         msg = file.getAbsolutePath() + " - " + msg; //$NON-NLS-1$
         context.getEngine().log2Status(msg,ICodEngine.SC_ERROR);
         context.getEngine().log2Error(file.getAbsolutePath());
      }
      else if (rc != IConstants.RC_ASIS)
      {
         context.getEngine().log2Status("--> updated <--",ICodEngine.SC_SIMPLE); //$NON-NLS-1$
      }
      
      return rc;
   }
   
}
