package com.ibm.tools.copyright;

import com.ibm.tools.copyright.impl.CodCLI;
import com.ibm.tools.copyright.runtime.CodArgs;
import com.ibm.tools.copyright.runtime.CodBatchProcessor;
import com.ibm.tools.copyright.runtime.CodRuntimeContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Files, banners and child processes shared by the tests; the year is the program's own current year. */
final class CodTestSupport {

	static final int Y = IConstants.NUM_DEF_YEAR;
	/** the shipped definitions folder (tests run in the module folder) */
	static final File DEFS = new File("defs").getAbsoluteFile();

	static File write(File f, String... lines) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static List<String> lines(File f) throws IOException {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	/** A .java banner as the shipped java.copyright writes it. */
	static String[] javaBanner(String years) {
		return new String[] {
			"/* COPYRIGHT-BANNER-TOP ********************************************",
			" * Sample Product",
			" * (C) Copyright Example Corp " + years + ". All rights reserved.",
			" ******************************************** COPYRIGHT-BANNER-END */" };
	}

	static File javaWithBanner(File f, String years) throws IOException {
		List<String> l = new ArrayList<String>(List.of(javaBanner(years)));
		l.add("class " + f.getName().replace(".java", "") + " {}");
		return write(f, l.toArray(new String[0]));
	}

	/** Copies the shipped definitions to dir and appends lines to one of its files. */
	static File defsWith(File dir, String file, String... extra) throws IOException {
		dir.mkdirs();
		for (File f : DEFS.listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		File f = new File(dir, file);
		String s = f.exists() ? read(f) : "";
		Files.write(f.toPath(), (s + String.join("\n", extra) + "\n").getBytes(StandardCharsets.ISO_8859_1));
		return dir;
	}

	/** Runs a batch the way Cod does for -cli, without its System.exit. */
	static CodRuntimeContext.Stats batch(String... args) {
		CodArgs codArgs = new CodArgs(args);
		return new CodBatchProcessor(new CodRuntimeContext(codArgs, new CodCLI(codArgs))).runBatch();
	}

	static final class Proc {
		int rc;
		String out;
		String err;
	}

	/** Runs a main class of the module in a child JVM (Cod ends with System.exit). */
	static Proc java(File dir, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(List.of(args));
		dir.mkdirs();
		File out = File.createTempFile("out", ".txt", dir), err = File.createTempFile("err", ".txt", dir);
		Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
		Proc r = new Proc();
		if (!p.waitFor(90, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("timed out: " + cmd + "\n" + read(out) + read(err));
		}
		r.rc = p.exitValue();
		r.out = read(out);
		r.err = read(err);
		out.delete();
		err.delete();
		return r;
	}

	private CodTestSupport() {
	}
}
