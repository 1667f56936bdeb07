/*
 * Ant task that copies one of three file lists (plugins, scripts or modifications) from the
 * MakeInfocenter instance picked by number into base. Each entry is copied for the given platform.
 * setMakeinfocenter must be called before execute, or parent stays null. Any other type value
 * fails with a RuntimeException.
 */
package com.ibm.tools.antz.ut.infocenter;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.Task;

/**
 * The task to copy the plugins, scripts or 'modifications' directories into the base directory.
 * 
 */
public class CopyFiles extends Task {
	private MakeInfocenter parent;

	private String type;
	private String platform;
	private File base;

	@Override
	public void execute() {

		List<? extends Files> files;
		if ("plugins".equals(type)) {
			files = parent.getPlugins();
		} else if ("scripts".equals(type)) {
			files = parent.getScripts();
		} else if ("modifications".equals(type)) {
			files = parent.getModifications();
		} else {
			throw new RuntimeException("Unrecognised type: " + type);
		}

		for (Files f : files) {
			f.copy(base, platform);
		}
	}

	public void setMakeinfocenter(int instance) {
		parent = MakeInfocenter.getInstance(instance);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setBase(File base) {
		this.base = base;
	}
};
