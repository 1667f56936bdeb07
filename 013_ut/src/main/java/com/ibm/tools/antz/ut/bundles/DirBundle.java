/*
 * Bundle backed by an unpacked plug-in directory, where relative paths are resolved under that
 * directory with Util.resolveFile and read as ordinary files. The constructor checks the directory
 * and stores it before running init, which needs it for name and file lookups. No resources are
 * held, so close has nothing to do.
 */
package com.ibm.tools.antz.ut.bundles;

import com.ibm.tools.antz.ut.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

public class DirBundle extends Bundle {

	private File dir = null;


	public DirBundle (File dir)
	throws InvalidBundleException, IOException {

		if(!dir.exists()) {
			throw new InvalidBundleException("Bundle does not exist: " + dir);
		}
		else if (!dir.isDirectory()) {
			throw new InvalidBundleException("Bundle is not a directory: " + dir);
		}

		this.dir = dir;
		init();

	}


	@Override
	public File getBundleFile () {
		return dir;
	}


	@Override
	public Manifest getManifest ()
	throws IOException {
		// A missing manifest gives null, which parseManifest treats as having no manifest.
		final InputStream is = getInputStream("META-INF/MANIFEST.MF");
		if (is != null) {
			return new Manifest(is);
		}
		else {
			return null;
		}
	}


	@Override
	public boolean exists(final String path) {
		final File file = Util.resolveFile(dir, path);
		return file.exists();
	}


	@Override
	public boolean isFile(final String path) {
		final File file = Util.resolveFile(dir, path);
		return file.isFile();
	}


	@Override
	public boolean isDirectory(final String path) {
		final File file = Util.resolveFile(dir, path);
		return file.isDirectory();
	}


	@Override
	public InputStream getInputStream (String path)
	throws IOException {
		File file = Util.resolveFile(dir, path);
		// A directory at path also yields null rather than an error.
		if ((file.exists()) && file.isFile()) {
			return new FileInputStream(file);
		}
		else {
			return null;
		}
	}


	@Override
	public void close () throws IOException {
	}


}
