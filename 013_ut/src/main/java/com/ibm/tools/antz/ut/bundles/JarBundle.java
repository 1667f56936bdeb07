/*
 * Bundle backed by a plug-in jar, answering path lookups from the jar's entries, whose names are
 * relative to the jar root. The constructor opens the jar and stores both the JarFile and the file
 * before running init. The JarFile stays open for later reads until close is called.
 */
package com.ibm.tools.antz.ut.bundles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class JarBundle extends Bundle {

	private File file = null;
	private JarFile jar = null;


	public JarBundle (File jar)
	throws InvalidBundleException, IOException {

		if (!jar.exists()) {
			throw new InvalidBundleException("Bundle does not exist: " + jar);
		}
		else if (!jar.isFile()) {
			throw new InvalidBundleException("Bundle is not a file: " + jar);
		}
		try {
			this.jar = new JarFile(jar);
		}
		catch (final IOException e) {
			// Any failure to open the jar, such as a file that is not a zip archive, is reported
			// as an invalid bundle without the cause attached.
			throw new InvalidBundleException("Bundle is not a jar file: " + jar);
		}

		this.file = jar;
		init();

	}


	@Override
	public File getBundleFile () {
		return file;
	}


	@Override
	public Manifest getManifest ()
	throws IOException {
		// JarFile returns null when the jar has no manifest, which parseManifest then skips.
		return jar.getManifest();
	}


	@Override
	public boolean exists(final String path) {
		final ZipEntry ze = jar.getEntry(path);
		if (ze != null) {
			return true;
		}
		return false;
	}


	@Override
	public boolean isFile(final String path) {
		final ZipEntry ze = jar.getEntry(path);
		if ((ze != null) && (!ze.isDirectory())) {
			return true;
		}
		return false;
	}


	@Override
	public boolean isDirectory(final String path) {
		final ZipEntry ze = jar.getEntry(path);
		return (ze != null) && ze.isDirectory();
	}


	@Override
	public InputStream getInputStream (String path)
	throws IOException {
		ZipEntry ze = jar.getEntry(path);
		if (ze != null) {
			// The returned stream reads from the open jar, so it must be consumed before close.
			return jar.getInputStream(ze);
		}
		else {
			return null;
		}
	}


	@Override
	public void close () throws IOException {
		jar.close();
	}


}
