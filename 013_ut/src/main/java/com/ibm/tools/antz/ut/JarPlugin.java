/*
 * Ant task that finds plugin and fragment bundles under srcdir and, for each one, can write
 * build.properties, delete older outputs, build a JAR and lay out a documentation directory in
 * destdir. findBundles builds each Bundle on the calling thread and submits one MakeBundle job per
 * bundle to a completion service; execute then waits for exactly that many results. A Bundle reads
 * the manifest and/or XML descriptor, puts the qualifier into its version, and acts as a
 * ResourceCollection holding the manifest and descriptor, regenerated in memory when changed. The
 * jobs run concurrently and all read the task's shared properties, qualifier and flags.
 */
package com.ibm.tools.antz.ut;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.FileResource;
import org.w3c.dom.Document;

public class JarPlugin extends Task {
	private File destdir = null;
	private File srcdir = null;
	private Properties properties = new Properties();
	private String qualifier = null;
	private boolean create_jar_files = true;
	private boolean create_doc_zips = false;
	private boolean delete_old = true;
	/**
	 * Created again on each execute; findBundles submits to it and execute takes one result back
	 * for each submission.
	 */
	private CompletionService<Bundle> cs;

	@Override
	public void execute() {
		if (destdir == null || srcdir == null)
			throw new BuildException("destdir and srcdir must be specified");

		if (!destdir.exists())
			destdir.mkdirs();

		cs = Util.newCompletionService();

		// The count must equal the number of submitted jobs, because take() blocks until a result
		// is ready. A Bundle constructor failure, such as a missing id, is thrown from here before
		// any waiting starts, because bundles are built on this thread.
		int bundles = findBundles(srcdir);
		for (int i = 0; i < bundles; i++) {
			try {
				// In keep-going mode a failed job is only logged and the loop carries on.
				// Otherwise the first failure taken from the service stops the build with the
				// job's own cause.
				cs.take().get();
			} catch (InterruptedException e) {
				if (!getProject().isKeepGoingMode()) {
					throw new BuildException(e);
				}
				log(e.getMessage(), Project.MSG_ERR);
			} catch (ExecutionException e) {
				if (!getProject().isKeepGoingMode()) {
					throw new BuildException(e.getCause());
				}
				log(e.getCause().getMessage(), Project.MSG_ERR);
			}
		}
	}

	/**
	 * Returns how many jobs it submitted, including those found by recursing into every
	 * subdirectory, so bundles nested inside another bundle's root are found too. A plugin.xml or
	 * fragment.xml is used only when its directory has no META-INF/MANIFEST.MF file. Such a
	 * directory is handled instead when the recursion reaches META-INF, so it yields one bundle
	 * and not two.
	 */
	private int findBundles(File dir) {
		int bundles = 0;

		for (File file : dir.listFiles()) {
			if (file.isFile()
					&& (file.getName().equalsIgnoreCase("plugin.xml") || file
							.getName().equalsIgnoreCase("fragment.xml"))
					&& !new File(new File(dir, "META-INF"), "MANIFEST.MF")
							.isFile()) {
				Bundle bundle = new Bundle(file);
				cs.submit(new MakeBundle(this, bundle));
				++bundles;
			}

			// This tests the directory's name, not the bundle layout, so a MANIFEST.MF in any
			// directory called META-INF starts a bundle.
			if (dir.getName().equals("META-INF")
					&& file.getName().equals("MANIFEST.MF")) {
				Bundle bundle = new Bundle(file);
				cs.submit(new MakeBundle(this, bundle));
				++bundles;
			}

			if (file.isDirectory())
				bundles += findBundles(file);
		}

		return bundles;
	}

	/**
	 * call runs its steps in a fixed order. Old outputs are deleted before the new JAR and doc
	 * directory are made, so the fresh output with the same id prefix is not removed.
	 */
	private class MakeBundle implements Callable<Bundle> {
		private Task parent;
		private Bundle bundle;

		public MakeBundle(Task parent, Bundle bundle) {
			this.parent = parent;
			this.bundle = bundle;
		}

		@Override
		public Bundle call() throws BuildException {
			log("Processing of " + bundle + " started", Project.MSG_VERBOSE);

			writeProperties();

			if (delete_old)
				deleteOldVersions();

			if (create_jar_files)
				createJarFile();

			if (create_doc_zips)
				createDocZipPlugin();

			log("Processing of " + bundle + " ended", Project.MSG_VERBOSE);

			return bundle;
		}

		/**
		 * Writes the same shared properties into every bundle root and overwrites any existing
		 * build.properties. The JAR fileset does not exclude this file, so it is packed into the
		 * JAR.
		 */
		private void writeProperties() {
			if (!properties.isEmpty()) {
				File propertyFile = new File(bundle.root, "build.properties");
				try {
					OutputStream os = new FileOutputStream(propertyFile);
					properties.store(os, "Build properties");
					os.close();
				} catch (IOException e) {
					throw new BuildException(
							"Unable to create build.properties file for "
									+ bundle, e);
				}
			}
		}

		/**
		 * Deletes every file or directory in destdir whose name starts with the id and an
		 * underscore. For id com.x this covers com.x_1.0.0.jar and the doc directory com.x_1.0.0,
		 * but not com.x.y_1.0.0.jar.
		 */
		private void deleteOldVersions() {
			log("Deleting old bundles for " + bundle, Project.MSG_VERBOSE);

			if (destdir.isDirectory()) {
				for (File file : destdir.listFiles()) {
					if (file.getName().startsWith(bundle.pluginID + "_")) {
						Delete delete = new Delete();
						delete.bindToOwner(parent);
						if (file.isDirectory())
							delete.setDir(file);
						else
							delete.setFile(file);
						delete.perform();
					}
				}
			}
		}

		/**
		 * The fileset leaves out the descriptor and manifest, and jar.add(bundle) supplies them
		 * instead, so a rewritten version replaces the file on disk. The merge setting makes the
		 * META-INF/MANIFEST.MF entry among the added resources go into the JAR's manifest instead
		 * of being skipped.
		 */
		private void createJarFile() {
			log("Creating JAR for " + bundle, Project.MSG_VERBOSE);

			File jarFile = new File(destdir, bundle.calcPluginFilename()
					+ ".jar");

			Jar jar = new Jar();
			jar.bindToOwner(parent);
			jar.setDestFile(jarFile);
			jar.setDefaultexcludes(true);

			Jar.FilesetManifestConfig fmc = new Jar.FilesetManifestConfig();
			fmc.setValue("merge");
			jar.setFilesetmanifest(fmc);

			FileSet files = new FileSet();
			files.setDir(bundle.root);
			files.setExcludes("**/.antz* **/build.xml plugin.xml fragment.xml META-INF/MANIFEST.MF");
			jar.addFileset(files);

			jar.add(bundle);

			jar.perform();
		}

		/**
		 * Builds the directory destdir/<id>_<version>. Root metadata files and the bundle's
		 * resources are copied into it as plain files, and everything else under the root goes
		 * into doc.zip. Patterns such as *.xml match only at the top level, so XML files in
		 * subdirectories end up in the zip. The copy excludes plugin.xml, fragment.xml and the
		 * manifest even though *.xml would include them, because the Bundle supplies them.
		 */
		private void createDocZipPlugin() {
			log("Creating doc zip plugin for " + bundle, Project.MSG_VERBOSE);

			File src_dir = bundle.root;
			File bundle_dir = new File(destdir, bundle.calcPluginFilename());

			Mkdir mkdir = new Mkdir();
			mkdir.bindToOwner(parent);
			mkdir.setDir(bundle_dir);
			mkdir.perform();

			Copy copy = new Copy();
			copy.bindToOwner(parent);
			copy.setTodir(bundle_dir);

			// copy all root files
			FileSet files = new FileSet();
			files.setDir(src_dir);
			files.setIncludes("plugin_customization.ini *.xml *.properties *.rdf nl/*");
			files.setExcludes("**/.antz* **/build.xml plugin.xml fragment.xml META-INF/MANIFEST.MF");
			copy.add(files);

			// include the bundle
			copy.add(bundle);

			copy.perform();

			Zip zip = new Zip();
			zip.bindToOwner(parent);
			zip.setBasedir(src_dir);
			zip.setDestFile(new File(bundle_dir, "doc.zip"));
			zip.setExcludes("**/.antz* **/build.xml plugin_customization.ini *.xml *.properties *.rdf META-INF/MANIFEST.MF nl/**");
			zip.perform();

			// Each nl/<lang> directory gets its own copy and doc.zip. Two-letter subdirectories
			// are treated as variants: they are left out of the language zip and get their own.
			// For example nl/de/CH becomes nl/de/CH/doc.zip, while a subdirectory with a longer
			// name stays in nl/de's zip.
			File src_nl_dir = new File(src_dir, "nl");
			if (src_nl_dir.isDirectory()) {
				File bundle_nl_dir = new File(bundle_dir, "nl");

				for (File src_lang_dir : src_nl_dir.listFiles()) {
					if (src_lang_dir.isDirectory()) {
						File bundle_lang_dir = new File(bundle_nl_dir,
								src_lang_dir.getName());
						createLangDocZip(src_lang_dir, bundle_lang_dir, true);

						for (File src_variant_dir : src_lang_dir.listFiles()) {
							if (src_variant_dir.isDirectory()
									&& src_variant_dir.getName().length() == 2) {
								File bundle_variant_dir = new File(
										bundle_lang_dir,
										src_variant_dir.getName());
								createLangDocZip(src_variant_dir,
										bundle_variant_dir, false);
							}
						}
					}
				}
			}
		}

		private void createLangDocZip(File src, File dest,
				boolean exclude_variants) {
			dest.mkdirs();

			Copy copy = new Copy();
			copy.bindToOwner(parent);
			copy.setTodir(dest);

			FileSet files = new FileSet();
			files.setDir(src);
			files.setIncludes("*.xml *.properties *.rdf");
			files.setExcludes("**/.antz* **/build.xml");
			copy.add(files);
			copy.perform();

			Zip zip = new Zip();
			zip.bindToOwner(parent);
			zip.setBasedir(src);
			zip.setDestFile(new File(dest, "doc.zip"));
			zip.setExcludes("**/.antz* **/build.xml *.xml *.properties *.rdf"
					+ (exclude_variants ? " ??/**" : ""));
			zip.perform();
		}
	}

	/**
	 * The resources list holds at most one manifest entry and one descriptor entry, each named by
	 * its path inside the archive.
	 */
	private class Bundle implements ResourceCollection {
		private File root;
		private File manifest_file;
		private File xml_file;
		private Manifest manifest;
		private Document xml;
		private String type;
		private String host;
		private String name;
		private String vendor;
		private List<Resource> resources = new ArrayList<Resource>(3);

		private String pluginID = null;
		private String pluginVersion = null;

		private boolean modified_manifest = false;
		private boolean modified_xml = false;

		/**
		 * For a manifest, root is two levels up. The manifest is parsed first to learn the type,
		 * which names the descriptor (plugin.xml or fragment.xml). It is then parsed again after
		 * the XML, so every manifest value overrides the XML's, even a null where the XML had a
		 * value.
		 */
		Bundle(File file) {
			if (file.getName().equals("MANIFEST.MF")) {
				root = file.getParentFile().getParentFile();

				manifest_file = file;
				parseManifest(manifest_file);
				xml_file = new File(root, type + ".xml");
				if (xml_file.exists())
					parseXml(xml_file);
				parseManifest(manifest_file);
			} else {
				root = file.getParentFile();

				xml_file = file;
				parseXml(xml_file);
			}

			if (pluginID == null) {
				throw new BuildException("Plugin id not specified");
			}

			if (pluginVersion == null) {
				throw new BuildException("Plugin version not specified");
			}

			// A bundle with no manifest gets one generated, and a bundle whose version was
			// rewritten gets the changed Manifest serialised. An unchanged manifest file is used
			// as is, with its base dir set two levels up so its name is META-INF/MANIFEST.MF.
			if (manifest == null) {
				log("No manifest, adding one", Project.MSG_VERBOSE);
				resources.add(new ByteArrayFileResource(generateManifest(),
						"META-INF/MANIFEST.MF"));
			} else if (modified_manifest) {
				log("Manifest modified, injecting modified version",
						Project.MSG_VERBOSE);
				resources.add(new ByteArrayFileResource(generateManifest(),
						"META-INF/MANIFEST.MF"));
			} else {
				log("Manifest unchanged, including as is", Project.MSG_VERBOSE);
				FileResource resource = new FileResource(manifest_file);
				resource.setBaseDir(manifest_file.getParentFile()
						.getParentFile());
				resources.add(resource);
			}

			if (xml != null) {
				if (modified_xml) {
					log("XML modified, injecting modified version",
							Project.MSG_VERBOSE);
					resources.add(new ByteArrayFileResource(generateXml(),
							xml_file.getName()));
				} else {
					log("XML unchanged, including as is", Project.MSG_VERBOSE);
					FileResource resource = new FileResource(xml_file);
					// With the parent as the base dir, the resource name is just the file name,
					// such as plugin.xml, at the archive root.
					resource.setBaseDir(xml_file.getParentFile());
					resources.add(resource);
				}
			} else { // no xml
				if ("fragment".equals(type)) {
					log("No XML file.", Project.MSG_VERBOSE);
				}

				if ("plugin".equals(type)) {
					log("No XML file, which is bad for a plugin.", Project.MSG_WARN);
				}
			}
		}

		/**
		 * Reads the values from the root element's attributes. getAttribute returns an empty
		 * string when an attribute is absent, and those are turned into null at the end. type is
		 * the root element's name. For example version 1.2.0.qualifier with qualifier b7 becomes
		 * 1.2.0.b7, the DOM attribute is updated, and the XML is marked modified.
		 */
		private void parseXml(File file) {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(
						file));
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = dbf.newDocumentBuilder();

				xml = docBuilder.parse(is);
				is.close();
			} catch (Exception e) {
				throw new BuildException("Could not parse " + file, e);
			}

			pluginID = xml.getDocumentElement().getAttribute("id");

			pluginVersion = xml.getDocumentElement().getAttribute("version");

			host = xml.getDocumentElement().getAttribute("plugin-id");

			type = xml.getDocumentElement().getNodeName();

			name = xml.getDocumentElement().getAttribute("name");

			vendor = xml.getDocumentElement().getAttribute("provider-name");

			if (qualifier != null && pluginVersion.contains("qualifier")) {
				pluginVersion = pluginVersion.replace("qualifier", qualifier);

				xml.getDocumentElement().setAttribute("version", pluginVersion);

				modified_xml = true;
			}

			if ("".equals(pluginID))
				pluginID = null;

			if ("".equals(pluginVersion))
				pluginVersion = null;

			if ("".equals(host))
				host = null;

			if ("".equals(name))
				name = null;

			if ("".equals(vendor))
				vendor = null;
		}

		private void parseManifest(File file) {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(
						file));
				manifest = new Manifest(is);
				is.close();
			} catch (IOException e) {
				throw new BuildException("Could not parse " + file, e);
			}

			// Drops any directives after the first semicolon: com.x; singleton:=true gives com.x.
			pluginID = manifest.getMainAttributes().getValue(
					"Bundle-SymbolicName");
			if (pluginID != null) {
				int semi = pluginID.indexOf(";");
				if (semi > -1) {
					pluginID = pluginID.substring(0, semi);
				}
			}

			pluginVersion = manifest.getMainAttributes().getValue(
					"Bundle-Version");

			host = manifest.getMainAttributes().getValue("Fragment-Host");

			// Whether this is a fragment depends only on whether Fragment-Host is present.
			type = host == null ? "plugin" : "fragment";

			name = manifest.getMainAttributes().getValue("Bundle-Name");

			vendor = manifest.getMainAttributes().getValue("Bundle-Vendor");

			if (qualifier != null && pluginVersion != null
					&& pluginVersion.contains("qualifier")) {
				pluginVersion = pluginVersion.replace("qualifier", qualifier);

				manifest.getMainAttributes().putValue("Bundle-Version",
						pluginVersion);

				modified_manifest = true;
			}
		}

		String calcPluginFilename() {
			return pluginID + "_" + calcVersionString();
		}

		/**
		 * Pads the version to three dot-separated parts and keeps longer ones whole. For 2.5, the
		 * parts [2,5] are copied over the defaults {1,0,0}, giving 2.5.0. A version like 1.2.3.b7
		 * is copied into an array of its own length and comes back unchanged.
		 */
		String calcVersionString() {
			StringBuffer buffer = new StringBuffer();
			String[] version = pluginVersion.split("\\.");

			String[] outVersion;
			if (version.length > 3)
				outVersion = new String[version.length];
			else
				outVersion = new String[] { "1", "0", "0" };

			System.arraycopy(version, 0, outVersion, 0, version.length);

			for (String level : outVersion)
				buffer.append(level + ".");

			return buffer.substring(0, buffer.length() - 1);
		}

		/**
		 * Serialises the modified DOM with indentation into bytes that are used as the descriptor
		 * entry.
		 */
		public byte[] generateXml() {
			try {
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();
				trans.setOutputProperty(OutputKeys.INDENT, "yes");

				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(xml);
				trans.transform(source, result);

				return sw.toString().getBytes();
			} catch (TransformerConfigurationException e) {
				throw new BuildException(
						"Could not configure XML transformer", e);
			} catch (TransformerException e) {
				throw new BuildException("Could not transform " + this, e);
			}
		}

		/**
		 * Builds a manifest only when none was parsed, from the values taken from the XML. The
		 * symbolic name gets a singleton directive and the version is padded by calcVersionString.
		 * Bundle-Localization is set to the type when <type>.properties exists in the root, and
		 * Fragment-Host is set only for fragments. A parsed manifest is written out as it stands.
		 */
		public byte[] generateManifest() {
			if (manifest == null) {
				manifest = new Manifest();
				manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
				manifest.getMainAttributes().putValue("Bundle-ManifestVersion",
						"2");
				manifest.getMainAttributes().putValue("Bundle-SymbolicName",
						pluginID + "; singleton:=true");
				manifest.getMainAttributes().putValue("Bundle-Version",
						calcVersionString());

				if (name != null)
					manifest.getMainAttributes().putValue("Bundle-Name", name);

				if (vendor != null)
					manifest.getMainAttributes().putValue("Bundle-Vendor",
							vendor);

				File nl = new File(root, type + ".properties");
				if (nl.exists()) {
					manifest.getMainAttributes().putValue("Bundle-Localization",
							type);
				}

				if ("fragment".equals(type) && host != null)
					manifest.getMainAttributes().putValue("Fragment-Host", host);

				manifest.getMainAttributes().putValue("Bundle-ActivationPolicy",
						"lazy");
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				manifest.write(baos);
			} catch (IOException e) {
				// ignored
			}

			return baos.toByteArray();
		}

		@Override
		public String toString() {
			return root.getPath();
		}

		/**
		 * Returns false because generated entries are held in memory and are not backed by files.
		 */
		@Override
		public boolean isFilesystemOnly() {
			return false;
		}

		@Override
		public Iterator<Resource> iterator() {
			return resources.iterator();
		}

		@Override
		public int size() {
			return resources.size();
		}
	}

	/**
	 * An archive entry whose content is held in memory. The name is the path inside the archive,
	 * and each call to getInputStream reads the same bytes from the start.
	 */
	private class ByteArrayFileResource extends Resource {
		byte[] content;

		ByteArrayFileResource(byte[] content, String name) {
			setName(name);
			this.content = content;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(content);
		}
	}

	/**
	 * A destination that does not exist yet is accepted and created in execute; an existing plain
	 * file is rejected.
	 */
	public void setDestDir(File destDir) {
		if (destDir.exists() && !destDir.isDirectory())
			throw new BuildException("distDir must be a directory");
		this.destdir = destDir;
	}

	public void setDistDir(File distdir) {
		setDestDir(distdir);
	}

	/**
	 * Unlike destdir, the source directory must already exist when the attribute is set.
	 */
	public void setSrcDir(File srcdir) {
		if (!srcdir.exists())
			throw new BuildException("srcdir does not exist.");
		this.srcdir = srcdir;
	}

	public void setDir(File dir) {
		setSrcDir(dir);
	}

	/**
	 * Replaces the literal text qualifier in both XML and manifest versions. When this is unset,
	 * versions are left as written.
	 */
	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public void setCreateJars(boolean create_jar_files) {
		this.create_jar_files = create_jar_files;
	}

	public void setCreateDocZips(boolean create_doc_zips) {
		this.create_doc_zips = create_doc_zips;
	}

	public void setDeleteOld(boolean delete_old) {
		this.delete_old = delete_old;
	}

	/**
	 * Each nested property goes into every bundle's build.properties. A repeated name keeps the
	 * last value.
	 */
	public void addConfiguredProperty(Property property) {
		properties.put(property.getName(), property.getValue());
	}
}
