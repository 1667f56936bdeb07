/*
 * Ant task that writes a version-specific build file and a shared common build file into the
 * project base directory, then runs them through a nested Ant call. Both files are read from
 * resources next to this class. Attributes and nested elements fill the fields, and each nested
 * element later adds its own properties to that call. execute takes a numbered slot and passes it
 * as makeinfocenter.instance, so the inner build can reach this task through getInstance. Targets
 * run as init, one build.<platform> per platform, finalize, then infocenter when a host exists.
 */
package com.ibm.tools.antz.ut.infocenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PropertySet;

/**
 * The <code>makeinfocenter</code> ant task builds custom infocenter instances.  It writes the build file for the requested
 * version, along with <code>makeinfocenter-common.xml</code>, into the project's base directory and runs it through a nested
 * ANT invocation, passing on the settings of this task as properties and targets.<p>
 *
 * Options are given either as attributes or as nested elements.  Multiple nested elements of the same type are supported if it
 * makes sense for that type of element.  For example, you can have multiple "plugins" elements but not multiple "customization"
 * elements.<p>
 */

public class MakeInfocenter extends Task {
    /**
     * Shared slot table of running tasks, locked on the list itself for every access. A slot stays
     * bound to one task until removeFromInstances nulls it, and freed slots are reused.
     */
    private static List<MakeInfocenter> instances = new ArrayList<MakeInfocenter>();
    /**
     * Slot index assigned by execute; it is meaningful only while execute runs.
     */
    private int instance;

    /**
     * The steps must keep this order: validate relies on the default customization, the slot must
     * exist before runBuildFile passes its index, and the build file must be on disk before the
     * inner Ant reads it.
     */
    public void execute() throws BuildException {
        if (customization==null) createCustomization();
        validate();
        instance = addToInstances();
        File build_file = writeBuildFile();
        runBuildFile(build_file);
        removeFromInstances();
    }

    /**
     * Takes the first freed (null) slot, else appends. For example, [a, null, c] gives this task
     * index 1, and [a, b] gives it 2.
     */
    private int addToInstances() {
        synchronized (instances) {
            int missing = instances.indexOf(null);
            if (missing>-1) {
                instances.set(missing, this);
                return missing;
            } else {
                instances.add(this);
                return instances.size()-1;
            }
        }
    }

    /**
     * Nulls the slot instead of removing it, so the indices held by other running tasks do not
     * shift.
     */
    private void removeFromInstances() {
        synchronized (instances) { instances.set(instance, null); }
    }

    /**
     * Returns null for a freed slot, and throws IndexOutOfBoundsException for an index never
     * assigned.
     */
    public static MakeInfocenter getInstance(int instance) {
        synchronized (instances) { return instances.get(instance); }
    }

    /**
     * A platform must come from the platforms attribute or from a per-platform directory setter.
     * Only the first scripts element is checked, since createScripts allows just one.
     */
    private void validate() {
        if (version==null) throw new BuildException("No version supplied");
        if (platforms==null && platform_dirs.size()==0) throw new BuildException("No platforms supplied");
        if (customization!=null) customization.validate();
        if (locales!=null) locales.validate();
        if (updatesite!=null) updatesite.validate();
        if (scripts.size()>0) scripts.get(0).validate();
        if (index!=null) index.validate();
        if (commandline!=null) commandline.validate();
        if (host!=null) host.validate();
    }

    /**
     * The resource name is relative to this class's package, so version x loads x.xml from beside
     * the class. Existing copies in the base directory are deleted and written again on every run.
     */
    private File writeBuildFile() {
        File build_file = new File(getProject().getBaseDir(), "makeinfocenter.xml");
        File build_common = new File(getProject().getBaseDir(), "makeinfocenter-common.xml");
        try {
            InputStream is = getClass().getResourceAsStream(getVersion()+".xml");
            // A missing resource for the version fails the build before any file is written.
            if (is==null) throw new BuildException("No buildfile for version: "+getVersion());
            if (build_file.exists()) build_file.delete();
            writeStreamToFile(is, build_file);
            if (build_common.exists()) build_common.delete();
            writeStreamToFile(getClass().getResourceAsStream("makeinfocenter-common.xml"), build_common);
        } catch (final IOException e) {
            throw new BuildException("Could not write build file to disk", e);
        }

        return build_file;
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1, then closes both streams.
     */
    private static void writeStreamToFile(InputStream stream, File file) throws IOException {
        final byte[] buf = new byte[1024];
        final OutputStream out = new FileOutputStream(file);

        int len;
        while ((len = stream.read(buf))>0) out.write(buf,0,len);

        out.close();
        stream.close();
    }

    /**
     * With inheritAll false, the child build sees only the idoc. and iehs. prefixed properties,
     * the properties added here and those the nested elements add.
     */
    private void runBuildFile(File build_file) {
        Ant ant = new Ant();
        ant.setProject(getProject());
        ant.setLocation(getLocation());
        ant.setOwningTarget(getOwningTarget());
        ant.setInheritAll(false);
        ant.setAntfile(build_file.getName());
        // with the task's project the set reads the calling build's properties, not the JVM's system properties
        PropertySet colony = colonyPropertySet();
        colony.setProject(getProject());
        ant.addPropertyset(colony);
        addPropertyToAnt(ant, "build.dir", build_dir);
        addPropertyToAnt(ant, "project", getProject().getName());
        addPropertyToAnt(ant, "makeinfocenter.instance", instance);
        if (customization!=null) customization.addProperties(ant);
        if (locales!=null) locales.addProperties(ant);
        if (updatesite!=null) updatesite.addProperties(ant);
        if (scripts.size()>0) scripts.get(0).addProperties(ant);
        if (index!=null) index.addProperties(ant);
        if (commandline!=null) commandline.addProperties(ant);
        if (host!=null) host.addProperties(ant);
        addTargetToAnt(ant, "init");
        // With no platforms attribute, the platforms that have a directory are used. For example,
        // setLinuxDir plus setZosDir gives the targets build.linux and build.zos. Set iteration
        // order is unspecified, so the platform targets run in no fixed order.
        if (platforms.size()==0) platforms = platform_dirs.keySet();
        // Entries from "linux, windows" keep their leading space until this trim, so both become
        // valid target names.
        for (String platform : platforms) addTargetToAnt(ant, "build."+platform.trim());
        // Each directory given by a setter becomes a property such as linux.build.dir. A platform
        // listed without a directory gets no such property.
        for (String platform : platform_dirs.keySet()) addPropertyToAnt(ant, platform+".build.dir", platform_dirs.get(platform));
        addTargetToAnt(ant, "finalize");
        // Runs only when a host element exists, whether created by the nested element or by a host
        // attribute setter.
        if (host!=null) addTargetToAnt(ant, "infocenter");
        ant.perform();
    }

    private String version = null;
    private Set<String> platforms = new HashSet<String>();
    private File build_dir = new File("build");
    /**
     * Maps a platform name to its directory; calling the same setter again replaces the earlier
     * directory.
     */
    private Map<String, File> platform_dirs = new HashMap<String, File>();

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public void setPlatform(String platform) { setPlatforms(platform); }
    /**
     * Splits on commas without trimming. Duplicates collapse in the set, and the platform and
     * platforms attributes feed the same set.
     */
    public void setPlatforms(String platforms) { for (String platform : platforms.split(",")) this.platforms.add(platform); }
    public File getBuildDir() { return build_dir; }
    public void setBuildDir(File build_dir) { this.build_dir = build_dir; }
    public void setLinuxDir(File dir) { platform_dirs.put("linux", dir); }
    public void setWindowsDir(File dir) { platform_dirs.put("windows", dir); }
    public void setAixDir(File dir) { platform_dirs.put("aix", dir); }
    public void setZosDir(File dir) { platform_dirs.put("zos", dir); }

    private List<Plugins> plugins = new ArrayList<Plugins>();

    /**
     * Any number of plugins elements is allowed; each is kept in declaration order for getPlugins.
     */
    public Plugins createPlugins() { Plugins plugins = new Plugins(this); this.plugins.add(plugins); return plugins; }
    protected List<Plugins> getPlugins() { return plugins; }

    private Plugins implicit = null;

    /**
     * A bare fileset nested in the task goes into one implicit plugins element, created on first
     * use and shared by all such filesets. Missing directories do not fail the build.
     */
    @Deprecated
    public void addConfigured(FileSet set) {
        if (implicit==null) { implicit = createPlugins(); }
        set.setErrorOnMissingDir(false);
        implicit.addFileset(set);
    }

    private Customization customization = null;

    /**
     * execute also calls this when no customization was given, so one always exists by validation
     * time.
     */
    public Customization createCustomization() {
        if (customization!=null) throw new BuildException("Cannot use more than one customization element");
        customization = new Customization();
        return customization;
    }

    /**
     * If this attribute is applied before a nested customization element is created, creating that
     * element throws, because one already exists.
     */
    @Deprecated
    public void setCustomisationPlugin(String customisationPlugin) {
        if (customization==null) createCustomization();
        customization.setPlugin(customisationPlugin);
    }

    @Deprecated
    public void setHelpHome(String helpHome) {
        if (customization==null) createCustomization();
        customization.setHelphome(helpHome);
    }

    @Deprecated
    public void setBanner(String banner) {
        if (customization==null) createCustomization();
        customization.setBanner(banner);
    }

    private Locales locales = null;

    public Locales createLocales() {
        if (locales!=null) throw new BuildException("Cannot use more than one locales element");
        locales = new Locales();
        return locales;
    }

    @Deprecated
    public void setLocales(String locales) {
        if (this.locales==null) createLocales();
        this.locales.setList(locales);
    }

    private UpdateSite updatesite = null;

    public UpdateSite createUpdateSite() {
        if (updatesite!=null) throw new BuildException("Cannot use more than one updatesite element");
        updatesite = new UpdateSite();
        return updatesite;
    }

    @Deprecated
    public void setUpdateSiteName(String updateSiteName) {
        if (updatesite==null) createUpdateSite();
        updatesite.setName(updateSiteName);
    }

    @Deprecated
    public void setUpdateSiteURL(String updateSiteURL) {
        if (updatesite==null) createUpdateSite();
        updatesite.setUrl(updateSiteURL);
    }

    /**
     * Holds at most one element, enforced by createScripts.
     */
    public List<Scripts> scripts = new ArrayList<Scripts>(1);

    public Scripts createScripts() {
        if (scripts.size()>0) throw new BuildException("Cannot use more than one scripts elements");
        Scripts scripts = new Scripts(this);
        this.scripts.add(scripts);
        return scripts;
    }

    protected List<Scripts> getScripts() { return scripts; }

    private Index index = null;

    public Index createIndex() {
        if (index!=null) throw new BuildException("Cannot use more than one index element");
        index = new Index();
        return index;
    }

    @Deprecated
    public void setIndexJar(String indexJar) {
        if (index==null) createIndex();
        index.setJar(indexJar);
    }

    @Deprecated
    public void setIndexFolder(String indexFolder) {
        if (index==null) createIndex();
        index.setDir(indexFolder);
    }

    private CommandLine commandline = null;

    public CommandLine createCommandLine() {
        if (commandline!=null) throw new BuildException("Cannot use more than one commandline element");
        commandline = new CommandLine();
        return commandline;
    }

    /**
     * Any number of modifications elements is allowed, kept in declaration order.
     */
    public List<Modifications> modifications = new ArrayList<Modifications>();

    public Modifications createModifications() { Modifications modifications = new Modifications(this); this.modifications.add(modifications); return modifications; }
    protected List<Modifications> getModifications() { return modifications; }

    private Host host = null;

    /**
     * The host's project is read from the calling build's colony.project property when the host is
     * created. It is null if that property is unset.
     */
    public Host createHost() {
        if (host!=null) throw new BuildException("Cannot use more than one host element");
        host = new Host(this);
        host.setProject(getProject().getProperty("colony.project"));
        return host;
    }

    @Deprecated
    public void setHost(String host) {
        if (this.host==null) createHost();
        this.host.setHost(host);
    }

    @Deprecated
    public void setPort(int port) {
        if (host==null) createHost();
        host.setPort(port);
    }

    @Deprecated
    public void setBluegroups(String bluegroups) {
        if (host==null) createHost();
        host.setBluegroups(bluegroups);
    }

    @Deprecated
    public void setInfocenterName(String infocenterName) {
        if (host==null) createHost();
        host.setName(infocenterName);
    }

    @Deprecated
    public void setInfocenterDescription(String infocenterDescription) {
        if (host==null) createHost();
        host.setDescription(infocenterDescription);
    }

    @Deprecated
    public void setBuild(String build) {}

    @Deprecated
    public void setIdoc(boolean idoc) {
        if (host==null) createHost();
        host.setIdoc(idoc);
    }

    /**
     * Null values are skipped, so the property stays undefined in the child build. Other values go
     * through toString: a File becomes its path, and the instance int its decimal form.
     */
    protected static void addPropertyToAnt(Ant ant, String name, Object value) {
        if (value!=null) {
            Property p = ant.createProperty();
            p.setName(name);
            p.setValue(value.toString());
        }
    }

    /**
     * Targets run in the order they are added.
     */
    protected static void addTargetToAnt(Ant ant, String name) {
        Ant.TargetElement target = new Ant.TargetElement();
        target.setName(name);
        ant.addConfiguredTarget(target);
    }

    /**
     * Selects every property whose name starts with idoc. or iehs. The set has no project until
     * the caller assigns one.
     */
    protected static PropertySet colonyPropertySet() {
        PropertySet.PropertyRef idoc = new PropertySet.PropertyRef();
        idoc.setPrefix("idoc.");
        PropertySet.PropertyRef iehs = new PropertySet.PropertyRef();
        iehs.setPrefix("iehs.");
        PropertySet ps = new PropertySet();
        ps.addPropertyref(idoc);
        ps.addPropertyref(iehs);
        return ps;
    }
}
