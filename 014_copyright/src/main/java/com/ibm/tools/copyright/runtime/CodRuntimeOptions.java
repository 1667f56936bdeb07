package com.ibm.tools.copyright.runtime;

import com.ibm.tools.copyright.CodUtil;
import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.impl.ICodEngine;

import java.io.File;

/**
 *  This class contains the runtime options for kicking off some processing. Options 
 *  consist of specifications, flag settings, etc.
 */

public class CodRuntimeOptions
{
   private static final String C =
      "\nLicensed Internal Code - Property of Example Corp\nCopyrights On Demand (COD)\n(C) Copyright Example Corp 2004, 2011. All rights reserved";

   /**
    * Makes att() drop the first character of each option name in log(), e.g. "-year" is logged as
    * "year : ".
    */
   public final void removeLogPrefix()
   {
      this.ivRemoveLogPrefix = true;
   }
   
   public final void setCheck( boolean value )
   {
      this.ivCheck = value;
   }
   
   public final boolean isCheck()
   {
      return this.ivCheck;
   }


   public final void setVerbose( boolean value )
   {
      this.ivVerbose = value;
   }
   
   public final boolean isVerbose()
   {
      return this.ivVerbose;
   }
   
   public final void setDefsDirectory( File value )
   {
      this.ivDefsFile = value;
   }
   
   public final File getDefsDirectory()
   {
      return this.ivDefsFile;
   }

   /**
    * Returns TRUE if a "definitions" directory has been set.
    * @return TRUE if a "definitions" directory has been set.
    */
   public final boolean isDefsDirectory()
   {
      return (this.ivDefsFile != null);
   }
   
   /**
    * Verify the existance of the specified directory. 
    * @param context Directory context
    * @throws CodRuntimeException
    */
   public final void verifyDefsDirectory( String context )
      throws CodRuntimeException
   {
      // All three failures use exit code 1 and carry the caller's context. The value (the File) is
      // attached only when a directory was given.
      if (this.isDefsDirectory())
      {
         File defs = this.getDefsDirectory();
         if (!defs.exists())
         {
            throw( new CodRuntimeException(IConstants.EXIT_ARG_ERROR, "The \"definitions\" directory does not exist!")
               .setContext(context)
               .setValue(defs)
            );
         }
         else if (!defs.isDirectory())
         {
            throw( new CodRuntimeException(IConstants.EXIT_ARG_ERROR, "The \"definitions\" specification must locate a directory!")
               .setContext(context)
               .setValue(defs)
            );
         }
      }
      else
      {
         throw( new CodRuntimeException(IConstants.EXIT_ARG_ERROR, "The \"definitions\" directory MUST be supplied!")
            .setContext(context)
         );
      }
   }  
   
   /**
    * A non-numeric year throws NumberFormatException from parseInt. The range check is inclusive
    * at both ends. If either check fails, neither stored field changes.
    */
   public final void setCopyrightYear( String sYear )
      throws Exception
   {
      
      int year = Integer.parseInt(sYear);
      if (year < IConstants.NUM_MIN_YEAR || year > IConstants.NUM_MAX_YEAR)
      {
         throw( new Exception( CodUtil.acro(
            sYear + " is not an acceptable ending copyright year [" + IConstants.NUM_MIN_YEAR + ".." + IConstants.NUM_MAX_YEAR + "]"
         )));
      }
      this.ivYear    = sYear;
      this.ivYearInt = year;
   }
   
   /**
    * The first read without a prior setCopyrightYear() stores the default year, both as text and
    * as a number.
    */
   public final String getCopyrightYear()
   {
      if ( this.ivYear == null)
      {
         this.ivYear = IConstants.DEF_YEAR;
         this.ivYearInt = IConstants.NUM_DEF_YEAR;
      }
      return this.ivYear;
   }

   /**
    * A negative value means no year has been set yet, so the default is filled in before
    * returning.
    */
   public final int getCopyrightYearAsInt()
   {
      if ( this.ivYearInt < 0)
      {
         this.getCopyrightYear();
      }
      return this.ivYearInt;
   }
   
   /**
    * Write out a log representation of the current options. This is useful for
    * inspecting and analyizing the setup used for the run.
    * @param engine Engine receiving the log output.
    */
   public void log( ICodEngine engine )
   {
      // The definitions directory is logged only when set. The other options are always logged,
      // with year using its default.
      if (this.isDefsDirectory())
      {
         engine.log2Status( this.att("-defs") + this.getDefsDirectory(), ICodEngine.SC_INFO); //$NON-NLS-1$
      }
      engine.log2Status( this.att("-year") + this.getCopyrightYear(), ICodEngine.SC_INFO); //$NON-NLS-1$
      engine.log2Status( this.att("-check") + this.isCheck(), ICodEngine.SC_INFO); //$NON-NLS-1$
      engine.log2Status( this.att("-verbose") + this.isVerbose(), ICodEngine.SC_INFO); //$NON-NLS-1$
   }
   
   private final String att(String name)
   {
      // substring(1) assumes a non-empty name. Every caller passes a "-" prefixed option name.
      if (this.ivRemoveLogPrefix) name = name.substring(1);
      return name + " : ";   //$NON-NLS-1$
   }

   private File ivDefsFile;
   
   private String ivYear;
   /**
    * -1 marks "not yet set". getCopyrightYearAsInt() relies on this to apply the default.
    */
   private int ivYearInt = -1;

   private boolean ivCheck;
   private boolean ivVerbose;
   private boolean ivRemoveLogPrefix;
}
