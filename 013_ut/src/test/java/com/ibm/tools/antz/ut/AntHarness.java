package com.ibm.tools.antz.ut;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a build file in a folder the way Ant does, with the tasks taken from the module's antlib
 * (xmlns:antz="antlib:com.ibm.tools.antz") and the environment as ${env.*}, and keeps what the
 * build logged.
 */
public final class AntHarness implements BuildListener {

    public final File dir;
    public final StringBuffer log = new StringBuffer();
    Project project;

    public AntHarness(final File dir) {
        this.dir = dir;
    }

    /** Writes build.xml holding the given targets and runs one of them. */
    public AntHarness run(final String targets, final String target) throws IOException {
        final File build = write("build.xml", "<project name=\"test\" basedir=\".\" xmlns:antz=\"antlib:com.ibm.tools.antz\">\n"
                + "<property environment=\"env\"/>\n" + targets + "\n</project>\n");
        project = new Project();
        project.addBuildListener(this);
        project.init();
        // surefire sets the system property basedir, which would win over the build file's own
        project.setBaseDir(dir);
        project.setUserProperty("ant.file", build.getAbsolutePath());
        ProjectHelper.configureProject(project, build);
        project.executeTarget(target);
        return this;
    }

    public File file(final String path) {
        return new File(dir, path);
    }

    public File write(final String path, final String content) throws IOException {
        final File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public String read(final String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a jar of name/content pairs. */
    File jar(final String path, final String... entries) throws IOException {
        final File file = file(path);
        file.getParentFile().mkdirs();
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file.toPath()))) {
            for (int i = 0; i < entries.length; i += 2) {
                jar.putNextEntry(new JarEntry(entries[i]));
                jar.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                jar.closeEntry();
            }
        }
        return file;
    }

    @Override
    public void messageLogged(final BuildEvent event) {
        if (event.getPriority() <= Project.MSG_INFO) {
            log.append(event.getMessage()).append('\n');
        }
    }

    @Override public void buildStarted(final BuildEvent event) { }
    @Override public void buildFinished(final BuildEvent event) { }
    @Override public void targetStarted(final BuildEvent event) { }
    @Override public void targetFinished(final BuildEvent event) { }
    @Override public void taskStarted(final BuildEvent event) { }
    @Override public void taskFinished(final BuildEvent event) { }

}
