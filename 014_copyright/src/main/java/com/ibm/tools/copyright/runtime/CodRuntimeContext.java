/*
 * Holds everything one check or update run needs (options, the logging engine, the product and
 * extension definitions and the file list) and counts outcomes per file. The engine must be
 * assigned before start(), which builds a fresh Stats object. The per-file methods startNewFile,
 * fileWasNotChanged and errorDetectedProcessingFile all write into that object, so they only work
 * after start(). stop() then stamps the end time and derives the exit code. The setters for the
 * definitions and the file list return the context, so several can be chained.
 */
package com.ibm.tools.copyright.runtime;

import com.ibm.tools.copyright.IConstants;
import com.ibm.tools.copyright.file.CodFileList;
import com.ibm.tools.copyright.impl.ICodEngine;
import com.ibm.tools.copyright.product.CopyrightDefinitionMap;
import com.ibm.tools.copyright.product.ProductDefs;

import java.text.DecimalFormat;

/**
 *  Context for an execution of the check/update process. An instance of the context
 *  is constructed and used to denote operational characteristics, statistics and
 *  message logging.
 *
 */

public class CodRuntimeContext
{
   private static final String C =
      "\nLicensed Internal Code - Property of Example Corp\nCopyrights On Demand (COD)\n(C) Copyright Example Corp 2004, 2011. All rights reserved";

   /**
    * At least one integer digit and one to two fraction digits, so 50 prints as "50.0" and 33.333
    * prints as "33.33".
    */
   private static final DecimalFormat FMT_PERCENT = new DecimalFormat("#0.0#"); //$NON-NLS-1$

   //-------------
   // Data
   //-------------
   
   private final CodRuntimeOptions options_;
   /**
    * The engine, definitions and file list stay null until their setters are called, and getters
    * return them as they are.
    */
   private ICodEngine engine_;
   /**
    * Null until start() runs, which is why the counting methods depend on start() coming first.
    */
   private Stats stats_;
   private CopyrightDefinitionMap cdMap_;
   private ProductDefs prodDefs_;
   private CodFileList files_;
   
   //---------------
   // Constructors
   //---------------
   
   public CodRuntimeContext( CodRuntimeOptions options )
   {
      this.options_ = options;
   }
   
   public CodRuntimeContext( CodRuntimeOptions options, ICodEngine engine )
   {
      this(options);
      // Routed through the setter so this constructor assigns the engine the same way later code
      // would.
      this.setEngine(engine);
   }

   //---------------
   // Public APIs
   //---------------
   
   public final ICodEngine getEngine()
   {
      return this.engine_;
   }
   
   public final void setEngine( ICodEngine value )
   {
      this.engine_ = value;
   }
   
   public void start()
   {
      // Stops a run from starting without an engine, since the processing loop logs through it for
      // every file.
      if (this.getEngine() == null)
      {
         throw new IllegalStateException("engine has not been assigned @ start time");
      }
      // A new Stats object on each start means counters from an earlier run on the same context
      // are not carried over.
      this.stats_ = new Stats();
      this.stats_.start();
   }
   
   public Stats stop()
   {
      // Returns the same object the counters were written to, now holding the stop time and the
      // exit code.
      this.stats_.stop();
      return this.stats_;
   }
   
   public void startNewFile()
   {
      // Counts every file that is processed; the not-changed and error counts are subsets of this
      // total.
      this.stats_.fileCount_++;
   }

   public void fileWasNotChanged()
   {
      this.stats_.asisCount_++;
   }

   public void errorDetectedProcessingFile()
   {
      this.stats_.errorCount_++;
   }

   public final CodRuntimeOptions getOptions()
   {
      return this.options_;
   }

   public final ProductDefs getProductDefs()
   {
      return this.prodDefs_;
   }

   /**
    * Sets the "product definitions" for the context
    * 
    * @param value
    * @return Context (just to simply chaining).
    */
   public final CodRuntimeContext setProductDefs( ProductDefs value )
   {
      this.prodDefs_ = value;
      return this;
   }
   
   public final CopyrightDefinitionMap getExtensionMap()
   {
      return this.cdMap_;
   }

   /**
    * Sets the "extension -> copyright definition" map.
    * 
    * @param value
    * @return Context (just to simply chaining).
    */
   public final CodRuntimeContext setExtensionMap( CopyrightDefinitionMap value )
   {
      this.cdMap_ = value;
      return this;
   }

   public final CodFileList getFiles()
   {
      return this.files_;
   }

   /**
    * Sets the "file list" for the context
    * 
    * @param value
    * @return Context (just to simply chaining).
    */
   public final CodRuntimeContext setFiles( CodFileList value )
   {
      this.files_ = value;
      return this;
   }
   
   //-------------------
   // Inner Class: Stat
   //-------------------
   
   public static class Stats
   {
      /**
       * Wall-clock milliseconds captured at start() and stop(); their difference gives the elapsed
       * time.
       */
      public long startMS_;
      public long stopMS_;
      public int fileCount_;
      public int asisCount_;
      public int errorCount_;
      public int exitCode_;
      
      //----------------------
      // Package Internal APIs
      //----------------------
      
      final void start()
      {
         this.startMS_ = System.currentTimeMillis();
         // Resets the counters explicitly, even though a fresh instance already starts at zero.
         this.errorCount_ = this.asisCount_ = this.fileCount_ = 0;
      }
      
      final void stop()
      {
         this.stopMS_ = System.currentTimeMillis();
         // A single error anywhere in the run makes the exit code EXIT_ERROR.
         this.exitCode_ = (this.errorCount_ == 0)?IConstants.EXIT_OK:IConstants.EXIT_ERROR;
      }
      
      //-------------
      // Public APIs
      //-------------
      
      public String analysis( CodRuntimeOptions options )
      {
         // Updated files are not counted directly but derived by subtraction: 10 files with 3
         // unchanged and 2 errors gives 5 updated.
         int updated  = this.fileCount_ - this.asisCount_ - this.errorCount_;
         // The zero-file guard keeps the percentages at 0.0 instead of NaN when nothing was
         // processed.
         double ePercent = ( this.fileCount_ == 0) ? 0.0 : (this.errorCount_ * 100.0 ) / this.fileCount_;
         double aPercent = ( this.fileCount_ == 0) ? 0.0 :  (this.asisCount_ * 100.0 ) / this.fileCount_;
         double uPercent = ( this.fileCount_ == 0) ? 0.0 : (updated * 100.0 ) / this.fileCount_;
         // Divides by 1000.0 so the milliseconds difference becomes fractional seconds, such as
         // 1234 ms giving 1.23.
         double elapsed = (this.stopMS_ - this.startMS_) / 1000.0;
         
        StringBuffer sb = new StringBuffer(80);
        // Produces text such as "Summary [Check]: 10 files, 5 updated (50.0%), 3 not updated
        // (30.0%), 2 errors (20.0%), 1.23 seconds".
        sb.append( "Summary [" ) //$NON-NLS-1$
          .append( options.isCheck() ? "Check" : "Fix" ) //$NON-NLS-1$ //$NON-NLS-2$
          .append( "]: " )//$NON-NLS-1$
          .append( this.fileCount_ )
          .append(" files, ");//$NON-NLS-1$
        sb.append(updated)
          .append(" updated (") //$NON-NLS-1$
          .append(FMT_PERCENT.format(uPercent)) 
          .append("%), " ) //$NON-NLS-1$
          .append(this.asisCount_)
          .append(" not updated (") //$NON-NLS-1$
          .append(FMT_PERCENT.format(aPercent))
          .append("%), ") //$NON-NLS-1$
          .append(this.errorCount_ )
          .append(" errors (")//$NON-NLS-1$
          .append(FMT_PERCENT.format(ePercent))
          .append("%), ")//$NON-NLS-1$
          .append(FMT_PERCENT.format(elapsed))
          .append(" seconds"); //$NON-NLS-1$
        return sb.toString();
      }
   }
}
