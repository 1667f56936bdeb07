package com.ibm.tools.antz.ut.infocenter;

import java.io.File;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterChain;
import org.apache.tools.ant.types.FilterSet;
import org.apache.tools.ant.types.Mapper;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.util.FileNameMapper;

/**
 * An abstract class representing a scripts, plugins or modifications set, copies all files from the
 * filesets, filelist etc provided.
 * 
 */
public abstract class Files {

	protected Task parent;
	protected Copy copy = null;
	private String only_if = null;
	private String unless = null;
	private String platform = null;

	public Files(Task parent) {
		this.parent = parent;
	}

	/**
	 * The Copy task is created on the first attribute or nested element. copy() treats a Copy that
	 * is still null as nothing to copy.
	 */
	private void initCopy() {
		if (copy == null) {
			copy = new Copy();
			// Gives the Copy the parent's project, location and target, so it runs in the parent's
			// project and reports errors at the parent's location.
			copy.setProject(parent.getProject());
			copy.setLocation(parent.getLocation());
			copy.setOwningTarget(parent.getOwningTarget());
			copy.setTaskName("copy");
		}
	}

	public void addFileset(FileSet set) {
		initCopy();
		copy.addFileset(set);
	}

	public void add(ResourceCollection res) {
		initCopy();
		copy.add(res);
	}

	public void add(FileNameMapper mapper) {
		initCopy();
		copy.add(mapper);
	}

	public Mapper createMapper() {
		initCopy();
		return copy.createMapper();
	}

	public FilterChain createFilterChain() {
		initCopy();
		return copy.createFilterChain();
	}

	public FilterSet createFilterSet() {
		initCopy();
		return copy.createFilterSet();
	}

	public void setPreserveLastModified(boolean preserve) {
		initCopy();
		copy.setPreserveLastModified(preserve);
	}

	public void setOverwrite(boolean overwrite) {
		initCopy();
		copy.setOverwrite(overwrite);
	}

	public void setFiltering(boolean filtering) {
		initCopy();
		copy.setFiltering(filtering);
	}

	public void setFlatten(boolean flatten) {
		initCopy();
		copy.setFlatten(flatten);
	}

	public void setIncludeEmptyDirs(boolean includeEmpty) {
		initCopy();
		copy.setIncludeEmptyDirs(includeEmpty);
	}

	public void setFailOnError(boolean failonerror) {
		initCopy();
		copy.setFailOnError(failonerror);
	}

	public void setVerbose(boolean verbose) {
		initCopy();
		copy.setVerbose(verbose);
	}

	public void setEncoding(String encoding) {
		initCopy();
		copy.setEncoding(encoding);
	}

	public void setOutputEncoding(String encoding) {
		initCopy();
		copy.setOutputEncoding(encoding);
	}

	public void setEnableMultipleMappings(boolean enableMultipleMappings) {
		initCopy();
		copy.setEnableMultipleMappings(enableMultipleMappings);
	}

	public void setGranularity(long granularity) {
		initCopy();
		copy.setGranularity(granularity);
	}

	/**
	 * Configure when this copy task will copy files based on the presence of a property. When set,
	 * the action will only be preformed when the property is <b>set</b>.
	 */
	public void setIf(String only_if) {
		this.only_if = only_if;
	}

	/**
	 * Configure when this copy task will copy files based on the presence of a property. When set,
	 * the action will <b>not</b> be preformed if the property is set.
	 */
	public void setUnless(String unless) {
		this.unless = unless;
	}

	/**
	 * Only copy these files if the string passed in to the platform parameter is contained in the
	 * value passed to this attribute.
	 * 
	 * @param platform
	 *            The string that must contain the platform parameter of the copy method for the
	 *            files set to be copied.
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * By default files go straight into base_dir. Subclasses may override this to return another
	 * directory.
	 */
	public File getToDir(File base_dir) {
		return base_dir;
	}

	/**
	 * Perfoms the copy of the files to the directory supplied. The platform string is used to
	 * support platform conditional copying, if the platform of this set of files does not contain
	 * this string, nothing will be copied.
	 * 
	 * @param base_dir
	 *            The directory to copy the files to.
	 * @param platform
	 *            The platform string used to check if these files should be copied or not.
	 * @return True if these files were copied, false if not.
	 */
	public boolean copy(File base_dir, String platform) {
		// If a platform condition is set, make sure it is matched
		if (this.platform != null && !this.platform.contains(platform)) {
			// This is a substring test. A set with platform "win32 linux" accepts "linux" and also
			// "lin". A null platform argument throws NullPointerException when this set has a
			// platform.
			return false;
		}

		// Don't perform the file copy when:
		// 1. The task is not doing anything, e.g. the project is not using this file type
		// 2. The only_if property has not been set, or
		// 3. The unless property has been set.
		if ((copy == null) || // <b:plugins>, <b:scripts> etc not specified
				!testIf() || // No matching only_if
				!testUnless()) // unless test failed.
		{
			return false;
		}

		// Create the target directory
		File to_dir = getToDir(base_dir);
		// The target directory is created first so the copy has somewhere to write. Its location
		// comes from getToDir, which subclasses may override.
		Mkdir mkdir = new Mkdir();
		mkdir.setProject(parent.getProject());
		mkdir.setLocation(parent.getLocation());
		mkdir.setOwningTarget(parent.getOwningTarget());
		mkdir.setTaskName("mkdir");
		mkdir.setDir(to_dir);
		mkdir.perform();

		// The same Copy object is reused, and each call sets todir again before performing.
		copy.setTodir(to_dir);
		copy.perform();

		return true;
	}

	/**
	 * Return false when the current set has a <code>only_if</code> defined, and it is not set.
	 * 
	 * @return True if the current set has not a <code>only_if</code> defined OR if it has one
	 *         defined and it is set.
	 */
	private boolean testIf() {
		if (only_if != null) {
			// The property name may itself contain ${...} references, which are expanded before
			// the lookup. Only presence counts, so a property whose value is "false" is still set.
			String test = parent.getProject().replaceProperties(only_if);
			if (parent.getProject().getProperty(test) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Return false when the current set has a <code>unless</code> defined, and it is set.
	 * 
	 * @return True if the current set has not an <code>unless</code> defined OR if it has one
	 *         defined and it is not set.
	 */
	private boolean testUnless() {
		if (unless != null) {
			// Expanded the same way as in testIf. Any value, even an empty one, counts as set.
			String test = parent.getProject().replaceProperties(unless);
			if (parent.getProject().getProperty(test) == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

}
