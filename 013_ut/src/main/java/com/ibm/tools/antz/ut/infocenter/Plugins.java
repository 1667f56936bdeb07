/*
 * Nested plugins element whose file set is copied into a platform build by the inherited Files
 * logic. Without a link, the destination is the base plugins folder. With a link, the destination
 * is built from the base, the link path and eclipse/plugins, and a links/<name>.link file records
 * that path after a successful copy.
 */
package com.ibm.tools.antz.ut.infocenter;

import com.ibm.tools.antz.ut.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class Plugins extends Files {
    public Plugins(Task parent) { super(parent); }

    private String link_to;
    private String link_name;

    /**
     * Splits on the first colon only, so "docs:C:/x" gives the name docs and the path C:/x. A
     * value with no colon is rejected.
     */
    public void setLink(String link) {
        String[] split = link.split(":", 2);
        if (split.length<2) throw new BuildException("Plugin link should be specified as <name>:<path>");
        link_name = split[0];
        link_to = split[1];
    }

    @Override
    public File getToDir(File base) {
        if (link_to!=null) return Util.resolveFile(base, link_to, "eclipse", "plugins");
        else return Util.resolveFile(base, "plugins");
    }

    @Override
    public boolean copy(File base_dir, String platform) {
        boolean copied = super.copy(base_dir, platform);
        // The link file is handled only when the copy reports true and a link was set.
        if (copied && link_name!=null) writeLinkFile(base_dir);
        return copied;
    }

    /**
     * Several plugins elements may share a link name. The first writes path=<path>; later ones
     * only check that the stored path matches and fail if it differs.
     */
    public void writeLinkFile(File base_dir) {
        File link = Util.resolveFile(base_dir, "links", link_name+".link");

        if (link.exists()) {
            try {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(link)) {
                    p.load(in);
                }
                if (!link_to.equals(p.getProperty("path"))) throw new BuildException("Links of the same name must use the same path.");
            } catch (final IOException e) {
                throw new BuildException("Could not check link file", e);
            }
        } else {
            try {
                link.getParentFile().mkdirs();
                Writer out = new FileWriter(link);
                out.write("path="+link_to);
                out.close();
            } catch (final IOException e) {
                throw new BuildException("Could not write link file", e);
            }
        }
    }
}
