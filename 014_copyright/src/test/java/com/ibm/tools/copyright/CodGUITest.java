/*
 * Tests the GUI job by starting a child JVM on GuiDriver with a mode word ("run", "ask" or
 * "cancel"), then checking its exit code, the lines it prints and the files it leaves. The run
 * test builds a source tree under a temporary folder and checks the fix summary, the error list,
 * the clipboard and script text, and the highlight colours. The ask test checks the -defs line the
 * driver prints, and a cancelled ask exits 3 instead of 4. Each test is skipped rather than failed
 * when no display exists.
 */
package com.ibm.tools.copyright;

import static com.ibm.tools.copyright.CodTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GUI job, run in a child JVM on the (virtual) display by GuiDriver; skipped only when headless. */
class CodGUITest {

	@TempDir
	File tmp;

	@BeforeEach
	void display() {
		// As an assumption, a headless environment aborts the test as skipped before any file is
		// written.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	@Test
	void runFixVerboseClipboardScriptClose() throws Exception {
		// A.java has no banner and gets one; B.java has a TOP marker but no END marker and stays
		// an error, giving the 2 files, 1 updated (50.0%), 1 errors (50.0%) summary checked below.
		File good = write(new File(tmp, "src/A.java"), "class A {}");
		File bad = write(new File(tmp, "src/B.java"), "/* COPYRIGHT-BANNER-TOP", "class B {}");

		Proc p = java(tmp, "com.ibm.tools.copyright.GuiDriver", "run", tmp.getPath(),
			"-defs", DEFS.getPath(), "-root", new File(tmp, "src").getPath());

		// Stdout and stderr go into the failure message so a wrong exit code shows what the driver
		// printed.
		assertEquals(4, p.rc, p.out + p.err);
		assertFalse(p.out.contains("OFF EDT"), p.out);
		assertTrue(p.out.contains("FIX true"), p.out);
		assertTrue(p.out.contains("--> updated <--"), p.out);
		assertTrue(p.out.contains("Summary [Fix]: 2 files, 1 updated (50.0%), 0 not updated (0.0%), 1 errors (50.0%)"), p.out);
		assertTrue(read(good).startsWith("/* COPYRIGHT-BANNER-TOP"));
		String path = bad.getAbsolutePath();
		// The expected texts write "\\n" for the two characters backslash and n: the driver
		// escapes newlines inside a value, and a real newline ends each printed line.
		assertTrue(p.out.contains("ERRORLIST " + path + "\n"), p.out);
		assertTrue(p.out.contains("CLIPBOARD " + path + "\\n\n"), p.out);
		assertTrue(p.out.contains("SCRIPT @echo off\\n"), p.out);
		assertTrue(p.out.contains("\\nedit \"" + path + "\"\\necho.\\necho Processed 1 files...\\n"), p.out);
		// each highlight covers its own line: errors red, the rest green
		assertTrue(p.out.contains("HL 255,204,204|" + path + " - does not contain a banner END marker: COPYRIGHT-BANNER-END\n"), p.out);
		assertTrue(p.out.contains("HL 216,238,191|Summary [Fix]"), p.out);
		// No highlight line may hold an escaped newline, so each highlight spans exactly one line
		// of the output.
		for (String line : p.out.split("\n")) {
			assertFalse(line.startsWith("HL ") && line.contains("\\n"), line);
		}
	}

	@Test
	void asksForDefsFolder() throws Exception {
		File root = new File(tmp, "src");
		// The root exists but is empty, so the run has nothing to process.
		root.mkdirs();
		Proc p = java(tmp, "com.ibm.tools.copyright.GuiDriver", "ask", DEFS.getPath(), "-root", root.getPath());
		assertEquals(4, p.rc, p.out + p.err);
		// The ask run prints the chosen -defs folder followed by an escaped newline.
		assertTrue(p.out.contains("-defs : " + DEFS.getPath() + "\\n"), p.out);

		p = java(tmp, "com.ibm.tools.copyright.GuiDriver", "cancel", DEFS.getPath(), "-root", root.getPath());
		assertEquals(3, p.rc, p.out + p.err);
	}
}
