/*
 * Maps each bundle id to the highest version found while scanning plug-in directories.
 * loadFromEclipse scans the plugins folder, then follows each .link file in the links folder to
 * further plug-in directories. A bundle replaces an existing entry only if it compares strictly
 * greater, so among equal versions the first one scanned stays.
 */
package com.ibm.tools.antz.ut.bundles;

import com.ibm.tools.antz.ut.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public class Bundles
extends HashMap<String, Bundle> {

	private static final long serialVersionUID = 1L;


	public void loadFromEclipse (File eclipse_dir) {

		loadFromDir(new File(eclipse_dir, "plugins"));
		loadFromLinksDir(eclipse_dir, new File(eclipse_dir, "links"));

	}


	public void loadFromLinksDir (File base_dir, File dir) {

		if (dir.isDirectory()) {
			for (final File file : dir.listFiles()) {
				if (file.isFile() && file.getName().endsWith(".link")) {
					try {
						final Properties properties = new Properties();
						try (final FileInputStream is = new FileInputStream(file)) {
							properties.load(is);
						}
						// The path property is resolved through Util.resolveFile against the
						// Eclipse directory; any failure while reading or scanning becomes a
						// BuildException that names the link file.
						loadFromDir(Util.resolveFile(base_dir, properties.getProperty("path"), "eclipse", "plugins"));
					}
					catch (final Exception e) {
						throw new BuildException("Could not read link file: " + file.toString(), e);
					}
				}
			}
		}

	}


	public void loadFromDir (File dir) {

		if (dir.isDirectory()) {
			for (final File file : dir.listFiles()) {
				// Subdirectories and .jar files are tried, and any that fail to open, or have no
				// id, leave the map unchanged.
				if (file.isDirectory() || (file.getName().endsWith(".jar"))) {
					try {
						final Bundle bundle = Bundle.open(file);
						final Bundle current = get(bundle.getId());
						if ((current == null) || (bundle.compareTo(current) > 0)) {
							put(bundle.getId(), bundle);
						}
					}
					catch (final InvalidBundleException e) {
					}
					catch (final IOException e) {
					}
				}
			}
		}

	}


}
