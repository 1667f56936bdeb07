package com.ibm.tools.antz.ut.idwb;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a build file of the antlib's tasks in a folder, with the processor stand-ins of stubs/idwb
 * first on the PATH of the processes the tasks start (nested {@code ${path}}: an env element), and
 * keeps what the build logged.
 */
final class IdwbAnt implements BuildListener {

    static final File STUBS = new File("../stubs/idwb").getAbsoluteFile();

    /** The env element putting the stand-ins (and any folders before them) on the PATH. */
    static String path(final File... before) {
        final StringBuilder path = new StringBuilder();
        for (final File dir : before) {
            path.append(dir.getAbsolutePath()).append(File.pathSeparator);
        }
        return "<env key=\"PATH\" path=\"" + path + STUBS + File.pathSeparator + "${env.PATH}\"/>";
    }

    final File dir;
    final StringBuilder log = new StringBuilder();

    IdwbAnt(final File dir) {
        this.dir = dir;
    }

    /** Writes build.xml holding the given targets and runs one of them. */
    IdwbAnt run(final String targets, final String target) throws IOException {
        final File build = write("build.xml", "<project name=\"idwb\" basedir=\".\" xmlns:antz=\"antlib:com.ibm.tools.antz\">\n"
                + "<property environment=\"env\"/>\n" + targets + "\n</project>\n");
        final Project project = new Project();
        project.addBuildListener(this);
        project.init();
        project.setBaseDir(dir);
        project.setUserProperty("ant.file", build.getAbsolutePath());
        ProjectHelper.configureProject(project, build);
        project.executeTarget(target);
        return this;
    }

    File file(final String path) {
        return new File(dir, path);
    }

    File write(final String path, final String content) throws IOException {
        final File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    String read(final String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Reads a summary file a task wrote. */
    Object summary(final String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file(path).toPath()))) {
            return in.readObject();
        }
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
