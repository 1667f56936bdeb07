/*
 * Reads an Eclipse plug-in's id, version and fragment flag from a directory or a jar. open picks
 * the subclass by file kind, and each subclass constructor calls init. init takes the id and
 * version from the file name, then lets plugin.xml or fragment.xml and finally the manifest
 * override them. Subclasses supply access to files by relative path, which the parsing steps and
 * getDocument use.
 */
package com.ibm.tools.antz.ut.bundles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class Bundle implements Comparable<Bundle> {

	private String id;

	private String[] version;

	private boolean fragment = false;

	protected Bundle () {
	}


	/**
	 * A path that exists but is neither a directory nor a regular file is rejected.
	 */
	public static Bundle open (File file)
	throws InvalidBundleException, IOException {

		if (!file.exists()) {
			throw new InvalidBundleException("Bundle does not exist: " + file);
		}
		else if (file.isDirectory()) {
			return new DirBundle(file);
		}
		else if (file.isFile()) {
			return new JarBundle(file);
		}
		else {
			throw new InvalidBundleException("Bundle type not recognized");
		}

	}


	/**
	 * Order matters: each later source overrides what the earlier ones set, so manifest values
	 * win. Subclass constructors must store their file before calling this. A bundle with no
	 * version from any source gets [0, 0, 0].
	 */
	protected void init ()
	throws InvalidBundleException, IOException {

		parseName();
		parsePluginXml();
		parseManifest();

		if (id == null) {
			throw new InvalidBundleException("Could not find bundle id for " + getBundleFile());
		}
		if (version == null) {
			version = new String[] { "0", "0", "0" };
		}

	}


	public abstract File getBundleFile ();


	/**
	 * Splits at the first underscore: org.foo_1.2.3.jar loses .jar, giving id org.foo and version
	 * [1, 2, 3]. A name with no underscore becomes the id and leaves version null. Only regular
	 * files lose an extension, and a name whose only dot is at index 0 keeps it.
	 */
	private void parseName () {

		String filename = getBundleFile().getName();
		if (getBundleFile().isFile()) {
			int dot = filename.lastIndexOf(".");
			if (dot > 0) {
				filename = filename.substring(0,dot);
			}
		}
		int underscore = filename.indexOf('_');
		if (underscore > -1) {
			id = filename.substring(0,underscore);
			final String version = filename.substring(underscore+1);
			this.version = version.split("\\.");
		}
		else {
			id = filename;
		}

	}


	/**
	 * plugin.xml takes precedence over fragment.xml, and only the root element's id and version
	 * attributes are read. Empty attributes leave earlier values in place, and parse failures
	 * arriving as BuildException are rewrapped.
	 */
	private void parsePluginXml ()
	throws IOException, InvalidBundleException {

		if (exists("plugin.xml")) {
			try {
				final InputStream plugin_xml = getInputStream("plugin.xml");
				final Document xml = parseDocument(plugin_xml);
				final String id = xml.getDocumentElement().getAttribute("id");
				final String version = xml.getDocumentElement().getAttribute("version");
				if (!id.equals("")) {
					this.id = id;
				}
				if (!version.equals("")) {
					this.version = version.split("\\.");
				}
			}
			catch (BuildException e) {
				throw new InvalidBundleException("Could not read plugin.xml", e);
			}
		}
		else if (exists("fragment.xml")) {
			fragment = true;
			try {
				final InputStream fragment_xml = getInputStream("fragment.xml");
				final Document xml = parseDocument(fragment_xml);
				final String id = xml.getDocumentElement().getAttribute("id");
				final String version = xml.getDocumentElement().getAttribute("version");
				if (!id.equals("")) {
					this.id = id;
				}
				if (!version.equals("")) {
					this.version = version.split("\\.");
				}
			}
			catch (BuildException e) {
				throw new InvalidBundleException("Could not read plugin.xml", e);
			}
		}

	}


	/**
	 * Bundle-SymbolicName is cut at the first semicolon, so "org.foo;singleton:=true" gives
	 * org.foo. When a manifest exists, fragment is reset from Fragment-Host alone, replacing any
	 * fragment.xml result.
	 */
	private void parseManifest ()
	throws IOException {

		final Manifest manifest = getManifest();
		if (manifest != null) {
			String id = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			final String version = manifest.getMainAttributes().getValue("Bundle-Version");
			final String host = manifest.getMainAttributes().getValue("Fragment-Host");
			if (id != null) {
				final int semi = id.indexOf(';');
				if (semi > 0) {
					id = id.substring(0,semi);
				}
				this.id = id;
			}
			if (version != null) {
				this.version = version.split("\\.");
			}
			fragment = host != null;
		}

	}


	public abstract Manifest getManifest ()
	throws IOException;

	
	public abstract boolean exists (String path);

	
	public abstract boolean isFile (String path);

	
	public abstract boolean isDirectory (String path);
	
	
	public abstract InputStream getInputStream (String path)
	throws IOException;


	/**
	 * Returns null when the path is absent; a file that is present but malformed throws
	 * BuildException.
	 */
	public Document getDocument (String path)
	throws IOException {
		final InputStream is = getInputStream(path);
		if (is != null) {
			return parseDocument(is);
		}
		else {
			return null;
		}
	}


	public abstract void close ()
	throws IOException;


	/**
	 * The stream is closed only after a successful parse.
	 */
	private Document parseDocument (final InputStream is) {

		try {
			final Document xml = getDocumentBuilder().parse(is);
			is.close();
			return xml;
		}
		catch (IOException e) {
			throw new BuildException("Could not parse document", e);
		}
		catch (SAXException e) {
			throw new BuildException("Could not parse document", e);
		}

	}


	/**
	 * One builder per thread, since DocumentBuilder instances are not meant for concurrent use;
	 * the factory below is shared.
	 */
	private static ThreadLocal<DocumentBuilder> document_builder = new ThreadLocal<DocumentBuilder>();
	private static DocumentBuilderFactory document_builder_factory;


	private DocumentBuilder getDocumentBuilder () {

		if (document_builder.get() == null) {
			try {
				final DocumentBuilder document_builder = getDocumentBuilderFactory().newDocumentBuilder();
				// Every external entity resolves to empty input, so referenced DTDs and other
				// files are not read.
				document_builder.setEntityResolver (new EntityResolver () {
					@Override
					public InputSource resolveEntity(final String publicId, final String systemId)
					throws SAXException, IOException {
						return new InputSource(new StringReader(""));
					}
				});
				Bundle.document_builder.set(document_builder);
			}
			catch (final ParserConfigurationException e) {
				throw new BuildException("Could not create document builder", e);
			}
		}
		return document_builder.get();

	}


	private DocumentBuilderFactory getDocumentBuilderFactory () {

		// Validation and DTD loading are turned off; setFeature throws
		// ParserConfigurationException for a feature the parser does not support, which is
		// rewrapped below.
		if (document_builder_factory == null) {
			try {
				final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setValidating(false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				document_builder_factory = dbf;
			}
			catch (final ParserConfigurationException e) {
				throw new BuildException("Could not create document builder", e);
			}
		}
		return document_builder_factory;

	}


	/**
	 * Equal when ids match and the version arrays match element by element as strings, so [1, 0]
	 * and [1, 0, 0] are not equal although compareTo returns 0 for them.
	 */
	@Override
	public boolean equals (Object object) {

		if (object instanceof Bundle) {
			final Bundle other = (Bundle)object;
			if (id.equals(other.id)) {
				return Arrays.equals(version, other.version);
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}

	}


	/**
	 * Version parts are compared as numbers when both are digits, else as strings. Parts missing
	 * from either side count as "0": [1, 10] is above [1, 9], and [1, 0] against [1, 0, 0] gives 0.
	 */
	public int compareTo (Bundle other) {

		if (id.equals(other.id)) {
			for (int i = 0; i < Math.max(version.length, other.version.length); ++i) {
				final String mine = i < version.length ? version[i] : "0";
				final String theirs = i < other.version.length ? other.version[i] : "0";
				final int order = mine.matches("\\d+") && theirs.matches("\\d+")
						? new BigInteger(mine).compareTo(new BigInteger(theirs)) : mine.compareTo(theirs);
				if (order != 0) {
					return order;
				}
			}
			return 0;
		}
		else {
			// Different ids are ordered by plain string comparison, and versions are not
			// consulted.
			return id.compareTo(other.id);
		}
		
	}


	public String toString () {
		return id + Arrays.toString(version);
	}


	public String getId () {
		return id;
	}


	/**
	 * Returns the internal array itself, so a caller that changes it changes this bundle's
	 * version.
	 */
	public String[] getVersion () {
		return version;
	}


	public boolean isFragment () {
		return fragment;
	}

}
