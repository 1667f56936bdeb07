/*
 * Runs each job end to end: the Cod main class in child JVMs for check, fix and version, and the
 * Ant tasks loaded through the antlib in an in-process Project. Each test builds a source tree
 * under a temporary folder, runs the job and then compares printed output, exit codes and file
 * contents. Years are relative to the program's current year Y. The ant helper writes one shared
 * build file whose targets read defs, src and test-given properties, and keeps the info-level
 * messages for the assertions.
 */
package com.ibm.tools.copyright;

import static com.ibm.tools.copyright.CodTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job: command line (check, fix), version, and the Ant tasks through the antlib. */
class CodJobsTest {

	@TempDir
	File tmp;

	static final String COD = "com.ibm.tools.copyright.Cod";

	@Test
	void cliCheckReportsAndExits() throws Exception {
		// Three outcomes, one each: A has no banner (error), B's years end at Y-3 (needs an
		// update) and C's already end at Y (as is), so each takes 33.33% of 3 files.
		File root = new File(tmp, "src");
		File bare = write(new File(root, "A.java"), "class A {}");
		File old = javaWithBanner(new File(root, "B.java"), (Y - 5) + ", " + (Y - 3));
		javaWithBanner(new File(root, "C.java"), (Y - 5) + ", " + Y);
		String before = read(old);

		Proc p = java(tmp, COD, "-cli", "-check", "-defs", DEFS.getPath(), "-root", root.getPath());

		// Check mode with one error exits 2.
		assertEquals(2, p.rc, p.out + p.err);
		assertTrue(p.out.contains(bare.getAbsolutePath() + " - does not contain a banner TOP marker"), p.out);
		assertTrue(p.err.contains(bare.getAbsolutePath()), p.err);
		assertTrue(p.out.contains("Summary [Check]: 3 files, 1 updated (33.33%), 1 not updated (33.33%), 1 errors (33.33%)"), p.out);
		// Check mode writes nothing, so even the out-of-date and banner-less files stay byte for
		// byte as they were.
		assertEquals(before, read(old));
		assertEquals("class A {}\n", read(bare));
	}

	@Test
	void cliFixAddsBannersAndMergesYears() throws Exception {
		File root = new File(tmp, "src");
		File a = write(new File(root, "A.java"), "class A {}");
		File x = write(new File(root, "B.xml"), "<?xml version=\"1.0\"?>", "<b/>");
		File c = javaWithBanner(new File(root, "C.java"), String.valueOf(Y - 5));
		File gen = write(new File(root, "gen/G.java"), "class G {}");
		// The gen folder is excluded, so G.java stays as written; -verbose makes each rewrite
		// print "--> updated <--".
		String[] args = { "-cli", "-defs", DEFS.getPath(), "-root", root.getPath(), "-exclude", gen.getParent(), "-verbose" };

		Proc p = java(tmp, COD, args);
		assertEquals(0, p.rc, p.out + p.err);
		assertTrue(p.out.contains("--> updated <--"), p.out);
		List<String> al = lines(a);
		assertEquals(List.of(javaBanner(String.valueOf(Y))), al.subList(0, 4));
		assertEquals("class A {}", al.get(4));
		List<String> xl = lines(x);
		assertEquals("<?xml version=\"1.0\"?>", xl.get(0));
		assertEquals("<!-- COPYRIGHT-BANNER-TOP", xl.get(1));
		assertEquals("  (C) Copyright Example Corp " + Y + ". All rights reserved.", xl.get(3));
		assertEquals("<b/>", xl.get(5));
		// C's single year Y-5 is merged with the current year into "Y-5, Y".
		assertTrue(read(c).contains("Copyright Example Corp " + (Y - 5) + ", " + Y + ". All"), read(c));
		assertEquals("class G {}\n", read(gen));

		// A second run with the same arguments finds nothing to change: all 3 files count as not
		// updated and their contents stay identical.
		String fixed = read(a) + read(x) + read(c);
		p = java(tmp, COD, args);
		assertEquals(0, p.rc, p.out + p.err);
		assertTrue(p.out.contains("Summary [Fix]: 3 files, 0 updated (0.0%), 3 not updated (100.0%)"), p.out);
		assertEquals(fixed, read(a) + read(x) + read(c));

		// With a file list only the listed A.java is processed: forcing year Y+1 turns its "Y"
		// into "Y, Y+1", while the unlisted C keeps "Y-5, Y".
		File list = write(new File(tmp, "files.txt"), "M " + a.getAbsolutePath());
		p = java(tmp, COD, "-cli", "-defs", DEFS.getPath(), "-filelist", list.getPath(), "-year", String.valueOf(Y + 1));
		assertEquals(0, p.rc, p.out + p.err);
		assertTrue(read(a).contains("Copyright Example Corp " + Y + ", " + (Y + 1) + ". All"), read(a));
		assertTrue(read(c).contains((Y - 5) + ", " + Y + ". All"));
	}

	@Test
	void cliFixKeepsFileWhenWriteFails() throws Exception {
		// a file size limit stops the rewrite part way, as a full disk does
		File a = write(new File(tmp, "src/A.java"), "class A {}" + "\n//".repeat(100000));
		String before = read(a);
		// The java command follows the script as arguments: the extra "sh" fills $0, so "$@" is
		// exactly the java path and its arguments, and exec runs them under the lowered limit.
		ProcessBuilder pb = new ProcessBuilder("sh", "-c", "ulimit -f 100 && exec \"$@\"", "sh",
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
			COD, "-cli", "-defs", DEFS.getPath(), "-root", a.getParent());
		// Output is thrown away; only the exit code and the file content count.
		Process p = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(p.waitFor(90, TimeUnit.SECONDS));
		// The failed write is reported with exit code 2, and the original content must survive
		// intact.
		assertEquals(2, p.exitValue());
		assertEquals(before, read(a));
	}

	@Test
	void versionFromInfoAndCod() throws Exception {
		Proc p = java(tmp, "com.ibm.tools.copyright.Info");
		assertEquals(0, p.rc, p.err);
		assertTrue(p.out.contains("- Version: " + Info.getVRM()), p.out);
		assertTrue(p.out.contains("- Build:   " + Info.getBuildDate()), p.out);

		// Cod -version prints nothing but the version string.
		p = java(tmp, COD, "-version");
		assertEquals(0, p.rc, p.err);
		assertEquals(IConstants.VERSION, p.out.trim());
	}

	// ---- Ant, through the antlib ------------------------------------------

	static final String BUILD = String.join("\n",
		"<project name='t' xmlns:cod='antlib:com.ibm.tools.copyright'>",
		" <target name='fix'>",
		"  <cod:cod defs='${defs}' verbose='true' year='${year}'><fileset dir='${src}' includes='**/*.java'/></cod:cod>",
		" </target>",
		" <target name='check'>",
		"  <cod:cod defs='${defs}' check='true' failOnError='true'><fileset dir='${src}' includes='**/*.java'/></cod:cod>",
		" </target>",
		" <target name='version'><cod:cod-version/></target>",
		" <target name='codant'>",
		"  <taskdef name='codant' classname='com.ibm.tools.copyright.impl.CodAntTask'/>",
		"  <codant defs='${defs}'><fileset dir='${src}' includes='**/*.java'/></codant>",
		" </target>",
		" <target name='rtc'>",
		"  <cod:rtc-changes changeLog='${log}' control='${control}' sourceTree='${src}' output='${out}'/>",
		"  <cod:cod defs='${defs}' failOnError='true'><fileset dir='${src}' includesfile='${out}'/></cod:cod>",
		" </target>",
		"</project>");

	/** Runs a target of the build file in Ant; returns the messages logged. */
	private List<String> ant(String target, String... props) throws Exception {
		// The same build file is rewritten on each call into the test's own temporary folder.
		File build = write(new File(tmp, "build.xml"), BUILD);
		Project project = new Project();
		List<String> log = new ArrayList<String>();
		project.addBuildListener(new BuildListener() {
			// Ant priorities count down to MSG_ERR at 0, so this keeps error, warning and info
			// messages and drops verbose and debug ones.
			public void messageLogged(BuildEvent e) { if (e.getPriority() <= Project.MSG_INFO) log.add(e.getMessage()); }
			public void buildStarted(BuildEvent e) { }
			public void buildFinished(BuildEvent e) { }
			public void targetStarted(BuildEvent e) { }
			public void targetFinished(BuildEvent e) { }
			public void taskStarted(BuildEvent e) { }
			public void taskFinished(BuildEvent e) { }
		});
		// init loads Ant's default task definitions before the build file is parsed.
		project.init();
		project.setUserProperty("defs", DEFS.getPath());
		project.setUserProperty("src", new File(tmp, "src").getPath());
		// Extra properties come as name, value pairs, so props must have even length.
		for (int i = 0; i < props.length; i += 2) {
			project.setUserProperty(props[i], props[i + 1]);
		}
		ProjectHelper.configureProject(project, build);
		// A BuildException from a failing task propagates out of executeTarget, which the check
		// test relies on.
		project.executeTarget(target);
		return log;
	}

	@Test
	void antCodTask() throws Exception {
		File a = write(new File(tmp, "src/p/A.java"), "class A {}");
		File broken = write(new File(tmp, "src/B.java"), "/* COPYRIGHT-BANNER-TOP", "class B {}");
		File txt = write(new File(tmp, "src/notes.txt"), "notes");

		// The year property is set to IConstants.NEXT_YEAR, and the assertions below expect Y+1 in
		// the new banner.
		String log = String.join("\n", ant("fix", "year", IConstants.NEXT_YEAR));
		assertTrue(log.contains("--> updated <--"), log);
		assertTrue(log.contains(broken.getAbsolutePath() + " - does not contain a banner END marker"), log);
		assertTrue(log.contains("Summary [Fix]: 2 files, 1 updated (50.0%), 0 not updated (0.0%), 1 errors (50.0%)"), log);
		assertTrue(read(a).contains("Copyright Example Corp " + (Y + 1) + ". All"), read(a));
		assertEquals("notes\n", read(txt));

		// B.java still lacks its END marker, so check with failOnError makes the task throw with
		// RC=2 in its message.
		BuildException e = assertThrows(BuildException.class, () -> ant("check"));
		assertTrue(e.getMessage().contains("error detected (RC=2"), e.getMessage());
	}

	@Test
	void antCodAntTaskShowsFilesWithErrors() throws Exception {
		File broken = write(new File(tmp, "src/B.java"), "/* COPYRIGHT-BANNER-TOP", "class B {}");
		List<String> log = ant("codant");
		// The list must hold the bare path as one whole message, not only as part of a longer
		// line.
		assertTrue(log.contains(broken.getAbsolutePath()), log.toString());
	}

	@Test
	void antVersionTask() throws Exception {
		// The version task logs the same Version and Build lines that Info's main prints.
		String log = String.join("\n", ant("version"));
		assertTrue(log.contains("- Version: " + Info.getVRM()), log);
		assertTrue(log.contains("- Build:   " + Info.getBuildDate()), log);
	}

	@Test
	void antRtcChangesFeedsCod() throws Exception {
		File a = write(new File(tmp, "src/core/A.java"), "class A {}");
		File x = write(new File(tmp, "src/core/B.xml"), "<b/>");
		File gen = write(new File(tmp, "src/core/gen/G.java"), "class G {}");
		File doc = write(new File(tmp, "src/doc/D.java"), "class D {}");
		// The log lists A.java twice and a Gone.java that does not exist; only component core is
		// enabled, and /core/gen is excluded from it.
		File changes = write(new File(tmp, "changes.txt"),
			"Outgoing Changes", "  Component core", "    /core/A.java", "    /core/B.xml", "    /core/gen/G.java",
			"    /core/Gone.java", "    /core/A.java", "  Component doc", "    /doc/D.java");
		File control = write(new File(tmp, "control.properties"),
			"component.core=true", "core.exclude.path.1=/core/gen");
		File out = new File(tmp, "out/files.txt");

		String log = String.join("\n", ant("rtc", "log", changes.getPath(), "control", control.getPath(), "out", out.getPath()));
		// Worked result: gen/G.java is excluded, Gone.java is dropped, the repeated A.java is
		// written once, and doc is skipped, leaving two paths relative to src without the leading
		// slash.
		assertEquals(List.of("core/A.java", "core/B.xml"), lines(out));
		assertTrue(log.contains("--> Skipping component \"doc\""), log);
		// The cod task reads these two paths through includesfile and banners both, while G.java
		// and D.java stay untouched.
		assertTrue(log.contains("Summary [Fix]: 2 files, 2 updated"), log);
		assertTrue(read(a).startsWith("/* COPYRIGHT-BANNER-TOP"), read(a));
		assertTrue(read(x).startsWith("<!-- COPYRIGHT-BANNER-TOP"), read(x));
		assertEquals("class G {}\n", read(gen));
		assertEquals("class D {}\n", read(doc));
	}
}
