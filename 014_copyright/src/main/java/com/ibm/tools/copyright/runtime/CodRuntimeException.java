/*
 * Unchecked exception that carries a process exit code along with an optional context string and
 * an optional value. The setters return the exception itself, so callers can build and throw it in
 * one expression. toString renders the message and then appends Context and Value sections only
 * when they are present.
 */
package com.ibm.tools.copyright.runtime;

/**
 *  General exception for Copyright runtime errors. This is used whenever we need to indicate something very
 *    bad has happened that should result in immediate termination of processing, but without a stack trace dump.
 */

@SuppressWarnings("serial")
public class CodRuntimeException extends RuntimeException
{
   private static final String C =
      "\nLicensed Internal Code - Property of Example Corp\nCopyrights On Demand (COD)\n(C) Copyright Example Corp 2004, 2011. All rights reserved";
   
   //-----------
   // Public
   //-----------
   
   public CodRuntimeException( int exitCode )
   {
      // Passes an empty message, so toString starts from an empty string rather than from a
      // missing message.
      this( exitCode, "");
   }

   public CodRuntimeException( int exitCode, String message )
   {
      super( message );
      exitCode_ = exitCode;
   }
   
   public CodRuntimeException( int exitCode, String message, Throwable cause )
   {
      super( message, cause );
      exitCode_ = exitCode;
   }
   
   public final int getExitCode()
   {
      return this.exitCode_;
   }
   
   public final String getContext()
   {
      return this.context_;
   }
   
   public final boolean hasContext()
   {
      // context_ starts as "", so this returns false until setContext supplies non-empty text.
      return (this.context_.length() != 0);
   }
   
   public final CodRuntimeException setContext( String context )
   {
      this.context_ = context;
      return this;
   }

   public final Object getValue()
   {
      return this.value_;
   }
   
   public final boolean hasValue()
   {
      // Any non-null value counts as present.
      return (this.value_ != null);
   }
   
   public final CodRuntimeException setValue( Object value )
   {
      this.value_ = value;
      return this;
   }
   
   @Override
   public String toString()
   {
      // Each section is separated by a blank line and indented, so the context and value stand
      // apart from the message.
      StringBuffer s = new StringBuffer( this.getMessage() );
      if (this.hasContext())
      {
         s.append( "\n\n  Context: " ).append(this.getContext());             //$NON-NLS-1$
      }
      if (this.hasValue())
      {
         s.append( "\n\n  Value:   " ).append(this.getValue()); //$NON-NLS-1$
      }
      return s.toString();
   }
   
   //-----------
   // Internal
   //-----------
   
   private final int exitCode_;
   private String context_ = "";//$NON-NLS-1$
   private Object value_;
   
}
