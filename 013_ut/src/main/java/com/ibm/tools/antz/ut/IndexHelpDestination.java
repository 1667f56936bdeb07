/*
 * Finds the help plugin that an IEHS install names as its product index, and can publish that
 * plugin's location as an Ant property. execute loads the bundles under the eclipse directory and
 * then asks three sources for the plugin id in turn, stopping at the first that gives one. The
 * sources are the customization file passed to the IC_start script, the product plugin's
 * plugin_customization.ini, and org.eclipse.help.base's preferences.ini. Each lookup returns null
 * rather than failing when its file or key is absent, which lets the chain fall through.
 */
package com.ibm.tools.antz.ut;

import com.ibm.tools.antz.ut.bundles.Bundle;
import com.ibm.tools.antz.ut.bundles.Bundles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class IndexHelpDestination extends Task {

	private File iehs_dir, eclipse_dir;
	private String property;
	private Bundle destination;
	private Bundles bundles;
	
	@Override
	public void execute() {
		bundles = new Bundles();
		bundles.loadFromEclipse(eclipse_dir);
		if (bundles.size() == 0){
			throw new BuildException("No plugins found, check the IEHS installation");
		}
		log("Identifying productIndex plugin", Project.MSG_VERBOSE);
		// Holds the plugin id, while the field of the same name later holds the Bundle that id
		// resolves to.
		String destination = null;
		try {
			destination = getValueFromIni(getCustomization(getIcStart()), "org.eclipse.help.base/productIndex");
			if (destination == null){
				destination = getValueFromIni(getCustomization(getProductPlugin(getConfigIni())), "org.eclipse.help.base/productIndex");
			}
			if (destination == null){
				destination = getValueFromIni(getPreferences(getBasePlugin()), "productIndex");
			}
			// Bundles are closed only after all three lookups have read their ini files, but the
			// map is still used below to resolve the id.
			for (Bundle plugin : bundles.values()) {
				plugin.close();
			}
		} catch (IOException e) {
			throw new BuildException("IO Exception working out index destination", e); 
		}
		if (destination != null){
			this.destination = bundles.get(destination);
			if (this.destination != null){
				log("productIndex plugin is " + this.destination.getBundleFile());
			} else {
				log("Referenced productIndex plugin does not exist: " + destination, Project.MSG_ERR	);
			}
		} else {
			log("Could not identify productIndex plugin", Project.MSG_ERR);
		}
		if (property != null && this.destination != null){
			// The property stays unset when no destination bundle was resolved.
			getProject().setProperty(property, this.destination.getBundleFile().toString());
		}
	}

	/**
	 * Prefers the shell script over the batch file and returns null when neither is in iehs_dir.
	 */
	private File getIcStart(){
		File ic_start = new File(iehs_dir, "IC_start.sh");
		if (!ic_start.exists()) ic_start = new File(iehs_dir, "IC_start.bat");
		if (ic_start.exists()) return ic_start;
		return null;
	}

	/**
	 * Opens the file named by the word after -plugincustomization, resolved against eclipse_dir;
	 * for example, '-plugincustomization custom.ini' opens custom.ini there. Words are split on
	 * single spaces, and the flag stays set across lines, so a value at the start of the next line
	 * is also taken. Returns null if the flag never appears or the named file is missing.
	 */
	private InputStream getCustomization(File ic_start) throws IOException {
		if (ic_start != null){
			InputStream is = getInputStream(getIcStart());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			boolean tag = false;
			while(line != null){
				for (String part: line.split(" ")){
					if (tag) {
						File customization = Util.resolveFile(eclipse_dir, part);
						br.close();
						return getInputStream(customization);
					} else if (part.equals("-plugincustomization")){
						tag = true;
					}
				}
				line = br.readLine();
			}
			br.close();
		} else {
			log("IC_start does not exist", Project.MSG_VERBOSE);
		}
		return null;
	}

	private File getConfigIni(){
		File config_ini = Util.resolveFile(eclipse_dir, "configuration", "config.ini");
		if (config_ini.exists()) return config_ini;
		return null;
	}

	/**
	 * Drops the last dotted segment of eclipse.product, so a.b.help.product gives a.b.help, and
	 * looks that id up among the loaded bundles. Returns null if config.ini, the key, the dot or
	 * the bundle is missing.
	 */
	private Bundle getProductPlugin(File config_ini) throws IOException {
		if (config_ini != null){
			InputStream is = getInputStream(config_ini);
			String product = getValueFromIni(is, "eclipse.product");
			if (product == null) {
				log("No product in config.ini", Project.MSG_VERBOSE);
				return null;
			}
			int dot = product.lastIndexOf('.');
			if (dot > -1){
				String product_plugin = product.substring(0, dot);
				log("Assuming product plugin is: " + product_plugin);
				return bundles.get(product_plugin);
			} else {
				log("Product doesn't seem to reference a plugin");
			}
		} else {
			log("config.ini does not exist", Project.MSG_VERBOSE);
		}
		return null;
	}

	private InputStream getCustomization(Bundle product) throws IOException {
		if (product != null) {
			return product.getInputStream("plugin_customization.ini");
		} else {
			log("Product plugin not found", Project.MSG_VERBOSE);
		}
		return null;
	}

	private Bundle getBasePlugin(){
		return bundles.get("org.eclipse.help.base");
	}

	
	private InputStream getPreferences(Bundle base) throws IOException {
		if (base != null) {
			return base.getInputStream("preferences.ini");
		} else {
			log("Base plugin not found", Project.MSG_VERBOSE);
		}
		return null;
	}

	/**
	 * A missing file gives null rather than an exception, so the result can go straight to
	 * getValueFromIni.
	 */
	private InputStream getInputStream(File file) throws IOException{
		if (file.exists()) {
			log("Reading " + file.toString(), Project.MSG_VERBOSE);
			return new FileInputStream(file);
		} else {
			log("Could not find " + file.toString(), Project.MSG_VERBOSE);
			return null;
		}
	}

	/**
	 * Loads the stream as a properties file, closes it and trims the value. A null stream or an
	 * absent key gives null, which moves execute on to its next source.
	 */
	private String getValueFromIni(InputStream ini, String key) throws IOException {
		if (ini != null){
			Properties p = new Properties();
			p.load(ini);
			ini.close();
			String value = p.getProperty(key);
			if (value != null){
				value = value.trim();
				log("Found " + key + ": " + value, Project.MSG_VERBOSE);
			} else {
				log("Did not find " + key, Project.MSG_DEBUG);
			}
			return value;
		}
		return null;
	}

	/**
	 * Both setters overwrite both directories, so the one called last decides which directories
	 * are used.
	 */
	public void setIehsDir(File dir){
		this.iehs_dir = dir;
		this.eclipse_dir = new File(dir, "eclipse");
	}

	public void setEclipseDir(File dir){
		this.iehs_dir = new File(dir, "..");
		this.eclipse_dir = dir;		
	}

	public void setProperty(String property) {
		this.property = property;
	}

	/**
	 * Null until execute has resolved a bundle.
	 */
	public File getDestination(){
		return destination == null ? null : destination.getBundleFile();
	}
}
