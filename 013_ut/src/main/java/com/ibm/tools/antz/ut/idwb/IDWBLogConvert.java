package com.ibm.tools.antz.ut.idwb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class IDWBLogConvert extends Task
{
	private File                           toDir         = null;
	private String                         buildXMLName  = null;
	private ArrayList<FileSet>             filesets      = new ArrayList<FileSet>();
	/**
	 * Keyed by the directory holding each log, so all logs in one directory feed a single build
	 * file, processed in path order.
	 */
	private TreeMap<File,LogConvertor>     converts      = new TreeMap<File,LogConvertor>();

	String[] prefix =
	{
	"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>",
	"",
	"<project name=\"build_doc\" default=\"all\" xmlns:antz=\"antlib:com.ibm.tools.antz\">",
	"",
	"	<property name=\"build.dir\" value=\"../build\" />",
	"	<property name=\"force\" value=\"false\" />",
	"	<property name=\"fail.level\" value=\"fatal\" />",
	"	<property name=\"draft\" value=\"false\" />",
	"	<target name=\"all\" depends=\"xhtml,pdf\"/>",
	""
	};

	String[] suffix =
	{
	"",
	"</project>"	
	};
	
	public void execute()
	{
		if(buildXMLName == null)
		{
			buildXMLName = "build.xml";
		}

		// Scan the fileset and create objects to manage the conversion of each log file into its corresponding ant script.
		for( FileSet fileset:filesets )
		{
			  DirectoryScanner ds = fileset.getDirectoryScanner(getProject());
			  for (String file:ds.getIncludedFiles())
			  {
				  // Logs sharing a parent directory join the same convertor, even when they come
				  // from different filesets.
				  File parentFile = new File(ds.getBasedir(),file).getParentFile();
				  if(converts.containsKey(parentFile))
				  {
					  converts.get(parentFile).addLogFile(new File(ds.getBasedir(),file));
				  }
				  else
				  {
					  // The base directory of the first fileset to reach this directory is kept
					  // and later used to place the build file under toDir.
					  converts.put(parentFile,new LogConvertor(ds.getBasedir(),parentFile,new File(ds.getBasedir(),file)));
				  }

			  }
		}
		
		// Now carry out the conversion.
		int created = 0;
		for(LogConvertor convertor:converts.values())
		{
			// Convertors run one after another on this thread, in map order.
			convertor.call();
			created++;
		}
		log(created+" build files created.");

		return;
	}
	
	/**
	 * Class to process list of .log files from the IDWB build and convert to an ant script
	 * that will rebuild the same files.
	 */
	public class LogConvertor implements Callable<LogConvertor>
	{
		File 		  	basedir      = null;
		File 		  	dir          = null;
		File            buildFile    = null;
		ArrayList<File> logFiles     = new ArrayList<File>();
		ArrayList<String> xhtml      = new ArrayList<String>();
		ArrayList<String> pdf        = new ArrayList<String>();

		int xhtmlCount = 0;
		int pdfCount   = 0;
		
		public LogConvertor(File basedir, File dir, File log)
		{
			this.basedir = basedir;
			this.dir = dir;
			logFiles.add(log);
		}
		
		/**
		 * Add files to the list of files to be processed by this instance.
		 * @param log
		 */
		public void addLogFile(File log)
		{
			logFiles.add(log);
		}
		
		public LogConvertor call()
		{
			if(toDir != null)
			{
				// The path is made relative by cutting off the base directory, so dir must lie
				// under basedir. For example, basedir /src and dir /src/a/b give
				// toDir/a/b/build.xml.
				buildFile = new File(toDir,dir.getPath().substring(basedir.getPath().length())+"/"+buildXMLName);
			}
			else
			{
				buildFile = new File(dir,buildXMLName);
			}
			
			// Process each converted log and generate corresponding element.
			for(File logFile:logFiles)
			{
				try
				{
					processLog(logFile);
				}
				catch (IOException e)
				{
					log(e+" processing "+logFile);
				}
			}
			
			// Create a build.xml .
			buildFile.getParentFile().mkdirs();
			try
			{
				BufferedWriter writer = new BufferedWriter(new FileWriter(buildFile));
				for(String x:prefix)
				{
					writer.write(x+"\n");
				}

				
				writer.write("	<target name=\"xhtml\">\n");
				// A parallel wrapper is written only for two or more tasks; a single task is
				// written directly.
				if(xhtmlCount > 1)
				{
					writer.write("		<parallel threadcount=\"3\">\n");
				}
				for(String x:xhtml)
				{
					writer.write(x+"\n");
				}				
				if(xhtmlCount > 1)
				{
					writer.write("		</parallel>\n");
				}				
				writer.write("	</target>\n\n");

				
				// This target runs only when the pdf property is set, so "all" otherwise produces
				// just the xhtml output.
				writer.write("	<target name=\"pdf\" if=\"pdf\">\n");
				if(pdfCount > 1)
				{
					writer.write("		<parallel threadcount=\"3\">\n");
				}
				for(String x:pdf)
				{
					writer.write(x+"\n");
				}				
				if(pdfCount > 1)
				{
					writer.write("		</parallel>\n");
				}				
				writer.write("	</target>\n\n");

				for(String x:suffix)
				{
					writer.write(x+"\n");
				}
				writer.close();
			}
			catch (IOException e)
			{
				throw new BuildException(e+" creating "+buildFile, e);
			}
			log("Created "+buildFile+".");
			
			return this;
		}
		
		
		/**
		 * This Method processes the log file to populate the internal data structures. 
		 * @throws IOException 
		 */
		public void processLog(File logFile) throws IOException
		{
			log("Processing "+logFile,Project.MSG_VERBOSE);
			boolean outdirDefined = false;
			// JTBlank logs are not converted; a reminder is written to the build file instead.
			if(logFile.getName().toUpperCase().startsWith("JTBLANK"))
			{
				// buildFile is assigned in call before any log is processed, so the message names
				// the generated file.
				xhtml.add("		<echo message=\"OTHER PROCESSING NEEDS TO BE INCLUDED HERE : "+buildFile+"\" level=\"error\"/>");
			}
			else
			{
				// Read the log lines, stripping quotes.
				ArrayList<String> lines = new ArrayList<String>();
				ArrayList<String> xml = null;
				String processor = null;
				BufferedReader reader = new BufferedReader(new FileReader(logFile));
				String logLine = null;
				while((logLine = reader.readLine())!=null)
				{
					// Quotes are removed before splitting, so a quoted value containing spaces
					// ends up as several words.
					lines.add(logLine.trim().replace("\"",""));
				}
				reader.close();

				// Find the Processor and Parameters lines
				for(String line:lines)
				{
					// Lines are already trimmed, so words[0] is the first real token.
					String [] words = line.split(" +"); // note that there can be multiple spaces between words that must be ignored.
					{
						if(words[0].equals("xxx"))
						{
							for(String word:words)
							{
								System.out.println("["+word+"]");
							}
						}
					}
					if(line.startsWith("Processor"))
					{
						// The processor name is taken as the third token of the line.
						processor = words[2];
						if
						(
								processor.equalsIgnoreCase("map2xhtml")
						  ||    processor.equalsIgnoreCase("dit2xhtml")
						  ||    processor.equalsIgnoreCase("iiddxhtm")
						) 
						{ 
							xml = xhtml; xhtmlCount++;
						}
						if(processor.equalsIgnoreCase("map2pdf"  ) || processor.equalsIgnoreCase("iiddfpsl") ) { xml = pdf; pdfCount++;}
						// An unrecognised processor aborts the whole task rather than just this
						// log.
						if(xml == null)
						{
							throw new BuildException("Unsupported IDWB task found in log file "+logFile);
						}
						xml.add("		<antz:"+processor+" force=\"${force}\" faillevel=\"${fail.level}\" draft=\"${draft}\" errorsdir=\"${errors.dir}\">");
					}
					if(line.startsWith("Parameters") && xml != null)
					{	
						xml.add("			<arg file=\""+words[2]+"\"/>");
						for(int i=3;i<words.length;i++)
						{
							// These switches are dropped from the generated arguments.
							if(
									words[i].equalsIgnoreCase("/l")
								  ||words[i].equalsIgnoreCase("/h")
								  ||words[i].equalsIgnoreCase("/vo")
								  ||words[i].equalsIgnoreCase("/draft")
								  ||words[i].equalsIgnoreCase("/chkid")
								  ||words[i].equalsIgnoreCase("/copyart")
								  ||words[i].equalsIgnoreCase("/copyart")
								  ||words[i].toLowerCase().startsWith("/prclvl:")
								)
							{ 
								continue;
							}
							else
							{
								// All the text after the first colon is kept, so "/outdir:out"
								// gives "out" and "/OUTDIR:C:\out" gives "C:\out". The Ant file
								// attribute then resolves that path.
								if(words[i].startsWith("/outdir:")||words[i].startsWith("/OUTDIR:"))
								{
									outdirDefined = true;									
									String [] outdir = words[i].split(":", 2);
									xml.add("			<arg value=\"/OUTDIR:\"/>");									
									xml.add("			<arg file=\""+outdir[1]+"\"/>");
								}
								else
								{
									xml.add("			<arg value=\""+words[i].replace("\"","")+"\"/>");
								}
							}
						}
						// Only the first Parameters line is used; any later lines are ignored.
						break;
					}
				}
				// A log without a Processor line (empty or truncated) gives no task.
				if(xml == null)
				{
					throw new IOException("No Processor line");
				}
				// Without /outdir, output goes to ${build.dir}/ plus the name of the log's
				// directory.
				if(!outdirDefined)
				{
					xml.add("			<arg value=\"/OUTDIR:\"/>");									
					xml.add("			<arg file=\"${build.dir}/"+logFile.getParentFile().getName()+"\"/>");
				}
				xml.add("		</antz:"+processor+">");
			}
		}
	}
	
	public void addFileSet(FileSet fileset)
	{
		filesets.add(fileset);
	}

	/**
	 * @param todir the directory to set
	 */
	public void setToDir(File todir) {
		this.toDir = todir;
	}

	/**
	 * @param buildXMLName the buildXMLName to set
	 */
	public void setBuildXMLName(String buildXMLName) {
		this.buildXMLName = buildXMLName;
	}
}
