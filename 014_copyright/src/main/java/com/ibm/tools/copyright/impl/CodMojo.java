package com.ibm.tools.copyright.impl;

import com.ibm.tools.copyright.runtime.CodArgs;
import com.ibm.tools.copyright.runtime.CodBatchProcessor;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;
import com.ibm.tools.copyright.runtime.CodRuntimeException;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "cod")
public class CodMojo extends AbstractMojo
{
  private static final String MOJO   = "CodMojo";
  private static final String FAILED = "Unable to successfully complete "+MOJO;

  @Parameter(property = "cod.root")
  private File root;
  @Parameter(property = "cod.filelist")
  private File filelist;
  @Parameter(property = "cod.defs")
  private File defs;
  @Parameter(property = "cod.check")
  private boolean check;
  @Parameter(property = "cod.verbose")
  private boolean verbose;
  @Parameter(property = "cod.year")
  private String year;
  @Parameter(property = "cod.excludes")
  private File [] excludes;
  
  
  //-------------------------------------------------------------------------
  // execute
  //-------------------------------------------------------------------------
  
  public void execute() throws MojoExecutionException
  {
    // Boolean.getBoolean reads a JVM system property, not a project property, so the goal is
    // skipped only with -Dcod.skip=true.
    if ( Boolean.getBoolean("cod.skip") )
    {
      getLog().info("Skipping "+MOJO);
      return;
    }
    
    int batchReturnCode = 0;
    
    try
    {
      getLog().info("\nRunning "+MOJO);
      
      CodArgs codArgs = new CodArgs();
      if (root != null) codArgs.setRootDir(root);
      if (filelist != null) codArgs.setFileList(filelist);  
      if (excludes != null)
      {
        for (int i=0; i<excludes.length; ++i)
        {
          codArgs.addExcludeDir(excludes[i]);
        }
      }
      
      if (year != null) codArgs.setCopyrightYear(year);
      
      // defs is passed even when it is null, which leaves validate to judge it.
      codArgs.setDefsDirectory(defs);
      
      codArgs.setCheck(check);
      codArgs.setVerbose(verbose);
      codArgs.validate();

      CodRuntimeContext context = new CodRuntimeContext(codArgs, new CodCLI(codArgs));
      CodBatchProcessor batch = new CodBatchProcessor(context);
      batchReturnCode = batch.runBatch().exitCode_;
      
      getLog().info("\nCompleted "+MOJO+(verbose?": "+batch.getLastBatchStats().analysis(codArgs):""));
    }
    catch (CodRuntimeException e)
    {
      // A CodRuntimeException with exit code 0 ends the goal quietly, while any other code fails
      // the build.
      if (e.getExitCode() != 0)
      {
        throw new MojoExecutionException(FAILED, e);
      }
      return;
    }
    catch (Throwable t)
    {
      throw new MojoExecutionException(FAILED, t);
    }
    finally
    {
      // finally also runs after a successful batch, so a nonzero batch exit code fails the build
      // even though no exception was thrown. If an exception stops the run before the batch
      // returns, the code is still 0.
      if ( batchReturnCode != 0 )
      {
        throw new MojoExecutionException(FAILED+" ["+batchReturnCode+"]");
      }
    }
  }
}
