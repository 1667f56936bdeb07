/*
 * Checks the rules the jobs rest on: year merging, the allowed year window, where a banner goes in
 * XML without a declaration, check-mode counts and exit codes, argument errors, file-list parsing
 * and per-extension definitions. It runs the command-line batch in process through
 * CodTestSupport.batch and reads the returned Stats counters and the resulting files. Definition
 * variants copy the shipped defs folder and append property lines to one of its files.
 */
package com.ibm.tools.copyright;

import static com.ibm.tools.copyright.CodTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.tools.copyright.runtime.CodArgs;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;
import com.ibm.tools.copyright.runtime.CodRuntimeException;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, run through the command line's batch. */
class CodRulesTest {

	@TempDir
	File tmp;

	/**
	 * Runs a fix batch with the given defs and root plus any extra arguments, and requires exit
	 * code 0.
	 */
	private void fix(File defs, File root, String... more) {
		String[] args = { "-cli", "-defs", defs.getPath(), "-root", root.getPath() };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		assertEquals(0, batch(all).exitCode_);
	}

	private String yearsAfterFix(String name, String years, String... productLines) throws Exception {
		File defs = productLines.length == 0 ? DEFS : defsWith(new File(tmp, name + "-defs"), "product.properties", productLines);
		File f = javaWithBanner(new File(tmp, name + "/A.java"), years);
		fix(defs, f.getParentFile());
		return lines(f).get(2);
	}

	@Test
	void yearLists() throws Exception {
		// Worked example with years Y-9, Y-5, Y-3: the default keeps the first year and adds Y,
		// giving "Y-9, Y"; cod.format=all keeps all three and adds Y; ALL in upper case works too,
		// and cod.exclude drops Y-5.
		String old = (Y - 9) + ", " + (Y - 5) + ", " + (Y - 3);
		assertEquals(" * (C) Copyright Example Corp " + (Y - 9) + ", " + Y + ". All rights reserved.",
			yearsAfterFix("firstLast", old));
		assertEquals(" * (C) Copyright Example Corp " + old + ", " + Y + ". All rights reserved.",
			yearsAfterFix("all", old, "cod.format=all"));
		assertEquals(" * (C) Copyright Example Corp " + (Y - 9) + ", " + (Y - 3) + ", " + Y + ". All rights reserved.",
			yearsAfterFix("exclude", old, "cod.format=ALL", "cod.exclude=" + (Y - 5)));
	}

	@Test
	void yearWindow() throws Exception {
		File root = new File(tmp, "src");
		File a = write(new File(root, "A.java"), "class A {}");
		// Y-2 and Y+2 both fall just outside the window Y-1..Y+1, so building CodArgs fails with
		// exit code 1.
		for (int year : new int[] { Y - 2, Y + 2 }) {
			CodRuntimeException e = assertThrows(CodRuntimeException.class, () -> new CodArgs(
				new String[] { "-cli", "-defs", DEFS.getPath(), "-root", root.getPath(), "-year", String.valueOf(year) }));
			assertEquals(1, e.getExitCode());
			assertTrue(e.toString().contains("Invalid copyright year! [" + (Y - 1) + ".." + (Y + 1) + "]"), e.toString());
		}
		// A year that is not a number is rejected too.
		assertThrows(CodRuntimeException.class, () -> new CodArgs(new String[] { "-year", "next" }));
		// Y-1 sits on the window's edge, so it is accepted and written into the new banner.
		fix(DEFS, root, "-year", String.valueOf(Y - 1));
		assertTrue(read(a).contains("Example Corp " + (Y - 1) + ". All"), read(a));
	}

	@Test
	void headLinesAndHeadNotFound() throws Exception {
		// A.xml starts with a comment and then the declaration, so the banner goes after the
		// declaration at index 2 and ends at 5, with <a/> at 6; B.xml has no declaration and gets
		// its banner at the top.
		File withHead = write(new File(tmp, "top/A.xml"), "<!-- lead -->", "<?xml version=\"1.0\"?>", "<a/>");
		File noHead = write(new File(tmp, "top/B.xml"), "<b/>", "<c/>");
		fix(DEFS, withHead.getParentFile());
		List<String> l = lines(withHead);
		assertEquals(List.of("<!-- lead -->", "<?xml version=\"1.0\"?>", "<!-- COPYRIGHT-BANNER-TOP"), l.subList(0, 3));
		assertEquals(List.of("  COPYRIGHT-BANNER-END -->", "<a/>"), l.subList(5, 7));
		l = lines(noHead);
		assertEquals("<!-- COPYRIGHT-BANNER-TOP", l.get(0));
		assertEquals(List.of("<b/>", "<c/>"), l.subList(4, 6));

		File bottom = write(new File(tmp, "bottom/B.xml"), "<b/>", "<c/>");
		// head.notfound=Bottom, in mixed case, puts the banner after the last line instead.
		fix(defsWith(new File(tmp, "bottom-defs"), "xml.copyright", "head.notfound=Bottom"), bottom.getParentFile());
		l = lines(bottom);
		assertEquals(List.of("<b/>", "<c/>", "<!-- COPYRIGHT-BANNER-TOP"), l.subList(0, 3));

		File error = write(new File(tmp, "error/B.xml"), "<b/>");
		// head.notfound=error makes a file without a declaration count as an error: exit code 2
		// and the file unchanged.
		File errorDefs = defsWith(new File(tmp, "error-defs"), "xml.copyright", "head.notfound=error");
		CodRuntimeContext.Stats s = batch("-cli", "-defs", errorDefs.getPath(), "-root", error.getParent());
		assertEquals(1, s.errorCount_);
		assertEquals(2, s.exitCode_);
		assertEquals("<b/>\n", read(error));

		// An unknown head.notfound value throws IllegalArgumentException out of the batch instead
		// of being counted as a file error.
		File badDefs = defsWith(new File(tmp, "bad-defs"), "xml.copyright", "head.notfound=middle");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
			() -> batch("-cli", "-defs", badDefs.getPath(), "-root", error.getParent()));
		assertTrue(e.getMessage().contains("Invalid \"head.notfound\" value (middle)"), e.getMessage());
	}

	@Test
	void checkModeResultsAndExitCodes() throws Exception {
		File root = new File(tmp, "src");
		// Current ends at Y (as is) and Old at Y-4 (needs an update); None, NoEnd and NoDate are
		// the 3 errors among 5 files, so the exit code is 2.
		javaWithBanner(new File(root, "Current.java"), (Y - 4) + ", " + Y);
		javaWithBanner(new File(root, "Old.java"), String.valueOf(Y - 4));
		File noBanner = write(new File(root, "None.java"), "class None {}");
		File noEnd = write(new File(root, "NoEnd.java"), "/* COPYRIGHT-BANNER-TOP", " * (C) Copyright " + Y, "class NoEnd {}");
		File noDate = write(new File(root, "p/NoDate.java"), "/* COPYRIGHT-BANNER-TOP", " * no date", "  COPYRIGHT-BANNER-END */");
		String[] check = { "-cli", "-check", "-defs", DEFS.getPath(), "-root", root.getPath() };

		CodRuntimeContext.Stats s = batch(check);
		assertEquals(5, s.fileCount_);
		assertEquals(1, s.asisCount_);
		assertEquals(3, s.errorCount_);
		assertEquals(2, s.exitCode_);
		assertEquals("class None {}\n", read(noBanner));

		// With only the two bannered files left the exit code is 0, even though Old still needs an
		// update.
		noEnd.delete();
		noBanner.delete();
		noDate.delete();
		s = batch(check);
		assertEquals(0, s.exitCode_);
		assertEquals(2, s.fileCount_);
		assertEquals(1, s.asisCount_);

		// Building CodArgs from each of these argument sets throws with exit code 1.
		String[][] bad = {
			{ "-cli", "-root", root.getPath() },
			{ "-cli", "-defs", new File(tmp, "none").getPath(), "-root", root.getPath() },
			{ "-cli", "-defs", DEFS.getPath() },
			{ "-cli", "-defs", DEFS.getPath(), "-root", root.getPath(), "-filelist", "f.txt" },
			{ "-cli", "-defs", DEFS.getPath(), "-root", root.getPath(), "-exclude", new File(tmp, "none").getPath() },
			{ "-cli", "-fix" } };
		for (String[] args : bad) {
			assertEquals(1, assertThrows(CodRuntimeException.class, () -> new CodArgs(args)).getExitCode(), String.join(" ", args));
		}
		// -help also ends by throwing, but with exit code 0.
		assertEquals(0, assertThrows(CodRuntimeException.class, () -> new CodArgs(new String[] { "-help" })).getExitCode());
	}

	@Test
	void fileListFormat() throws Exception {
		File added = write(new File(tmp, "src/Added.java"), "class Added {}");
		File plain = write(new File(tmp, "src/Plain.java"), "class Plain {}");
		File removed = write(new File(tmp, "src/Removed.java"), "class Removed {}");
		File lone = write(new File(tmp, "src/Lone.java"), "class Lone {}");
		// Worked parse: the comment and the blank line are skipped; A and tab-separated M entries
		// are processed, and trailing words are ignored; the later R entry cancels the earlier A
		// for Removed; a path without a status letter is skipped; and the missing file is dropped
		// without an error, leaving 2 files and exit 0.
		File list = write(new File(tmp, "files.txt"),
			"# changed files", "", "A " + added.getPath(), "M\t" + plain.getPath() + " trailing words",
			"A " + removed.getPath(), "R " + removed.getPath(), lone.getPath(),
			"A " + new File(tmp, "src/Missing.java").getPath());

		CodRuntimeContext.Stats s = batch("-cli", "-defs", DEFS.getPath(), "-filelist", list.getPath());
		assertEquals(2, s.fileCount_);
		assertEquals(0, s.exitCode_);
		assertTrue(read(added).startsWith("/* COPYRIGHT-BANNER-TOP"));
		assertTrue(read(plain).startsWith("/* COPYRIGHT-BANNER-TOP"));
		assertEquals("class Removed {}\n", read(removed));
		assertEquals("class Lone {}\n", read(lone));

		// A file list that does not exist fails the batch with exit code 2, not the 1 of argument
		// errors.
		CodRuntimeException e = assertThrows(CodRuntimeException.class,
			() -> batch("-cli", "-defs", DEFS.getPath(), "-filelist", new File(tmp, "nolist.txt").getPath()));
		assertEquals(2, e.getExitCode());
	}

	@Test
	void useFor() throws Exception {
		// The shipped defs cover .xsd, with the banner after the declaration, but not .txt, so
		// only 1 file is counted.
		File xsd = write(new File(tmp, "src/s.xsd"), "<?xml version=\"1.0\"?>", "<schema/>");
		File txt = write(new File(tmp, "src/t.txt"), "text");
		CodRuntimeContext.Stats s = batch("-cli", "-defs", DEFS.getPath(), "-root", xsd.getParent());
		assertEquals(1, s.fileCount_);
		assertEquals("<!-- COPYRIGHT-BANNER-TOP", lines(xsd).get(1));
		assertEquals("text\n", read(txt));

		File own = write(new File(tmp, "own/s.xsd"), "<schema/>");
		File defs = defsWith(new File(tmp, "own-defs"), "xsd.copyright",
			"top-line=<!-- XSD {tag.top}", "text.1=(C) Copyright <COPYRIGHT DATE>", "end-line={tag.end} -->");
		batch("-cli", "-defs", defs.getPath(), "-root", own.getParent());
		assertEquals(List.of("<!-- XSD COPYRIGHT-BANNER-TOP", "(C) Copyright " + Y, "COPYRIGHT-BANNER-END -->", "<schema/>"), lines(own));
	}
}
