/*
 * Ant task that turns its attributes into a command-line argument array and runs commandLine.main
 * in the same JVM. The format flag always comes first, followed by a flag and value pair for each
 * of source, destination, title and id that is set.
 */
package com.ibm.tools.antz.ut;

import com.ibm.malup.cmdline.commandLine;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class Javadoc2Ditamap extends Task {
	private File source;
	private File destination;
	private String title;
	private String id;
	/**
	 * Defaults to -ditamap. setFormat replaces it, but it is still passed as the first argument.
	 */
	private String format = "-ditamap";

	@Override
	public void execute() throws BuildException {
		ArrayList<String> args = new ArrayList<>();
		
		args.add(format);
		
		// Paths are passed as absolute, so their meaning does not depend on the working directory
		// the called code uses.
		if (source != null) {
			args.add("-src");
			args.add(source.getAbsolutePath());
		}
		
		if (destination != null) {
			args.add("-dest");
			args.add(destination.getAbsolutePath());
		}
		
		if (title != null) {
			args.add("-title");
			args.add(title);
		}
		
		if (id != null) {
			args.add("-id");
			args.add(id);
		}
		
		commandLine.main(args.toArray(new String[0]));
	}

	public void setSource(File source) {
		this.source = source;
	}

	public void setSrc(File source) {
		setSource(source);
	}

	public void setDestination(File destination) {
		this.destination = destination;
	}

	public void setDest(File destination) {
		setDestination(destination);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
