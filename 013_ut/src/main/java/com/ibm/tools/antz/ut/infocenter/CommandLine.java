/*
 * Collects nested Ant arguments in two lists, ordinary and JVM, kept in the order they are
 * created. addProperties renders each list twice, once quoted for Windows and once for Unix, and
 * passes the four strings to the Ant task through MakeInfocenter.addPropertyToAnt.
 */
package com.ibm.tools.antz.ut.infocenter;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.types.Commandline;

/**
 * The command line options that will be passed to the InfoCenter. Options are divided two types,
 * normal arguments and jvm arguments.
 * 
 */
public class CommandLine {

	private Collection<Commandline.Argument> args = new ArrayList<Commandline.Argument>();
	private Collection<Commandline.Argument> jvmargs = new ArrayList<Commandline.Argument>();

	public Commandline.Argument createArg() {
		Commandline.Argument arg = new Commandline.Argument();
		args.add(arg);
		return arg;
	}

	public Commandline.Argument createJvmArg() {
		Commandline.Argument jvmarg = new Commandline.Argument();
		jvmargs.add(jvmarg);
		return jvmarg;
	}

	/**
	 * An empty list gives null; otherwise every part of every argument is wrapped in double
	 * quotes.
	 */
	private String makeArgString(Collection<Commandline.Argument> args, boolean windows) {
		if (args.isEmpty()) {
			return null;
		}

		// The string starts with a space and each quoted part is followed by one, so the parts a
		// and b c give ' "a" "b c" '.
		StringBuffer buffer = new StringBuffer(" ");
		for (Commandline.Argument arg : args) {
			for (String part : arg.getParts()) {
				buffer.append('"');
				if (windows) {
					// For Windows, a backslash-quote pair has its backslash doubled before quotes
					// are escaped, and % becomes %%, so 50% turns into "50%%".
					buffer.append(part.replace("\\\"", "\\\\\"").replace("\"", "\\\"")
							.replace("%", "%%"));
				} else {
					// For Unix, backslashes are doubled first so the backslashes added for quotes
					// are not doubled again; a"b turns into "a\"b".
					buffer.append(part.replace("\\", "\\\\").replace("\"", "\\\""));
				}
				buffer.append('"');
				buffer.append(" ");
			}
		}
		return buffer.toString();
	}

	public void validate() {
		// Nothing to validate
	}

	public void addProperties(Ant ant) {
		MakeInfocenter.addPropertyToAnt(ant, "commandline.args.windows", makeArgString(args, true));
		MakeInfocenter.addPropertyToAnt(ant, "commandline.args.unix", makeArgString(args, false));
		MakeInfocenter.addPropertyToAnt(ant, "commandline.jvmargs.windows",
				makeArgString(jvmargs, true));
		MakeInfocenter.addPropertyToAnt(ant, "commandline.jvmargs.unix",
				makeArgString(jvmargs, false));
	}
};
