/*
 * Stand-in for the outside javadoc-to-DITA converter's command line (com.ibm.malup.cmdline.commandLine),
 * which 013_ut's Javadoc2Ditamap task runs in the same JVM. Only its -ditamap conversion is here:
 *   -ditamap -src DIR -dest FILE [-title T] [-id I]
 * reads the javadoc HTML under DIR (a package-summary.html per package folder, one page per class)
 * and writes to FILE a DITA map with a topicref per package and, inside it, one per class page.
 * Bad arguments throw IllegalArgumentException; it never calls System.exit.
 */
package com.ibm.malup.cmdline;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class commandLine {

    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static void main(final String[] args) {
        String format = null, title = null, id = null;
        File src = null, dest = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "-ditamap": format = args[i]; break;
            case "-src": src = new File(value(args, ++i)); break;
            case "-dest": dest = new File(value(args, ++i)); break;
            case "-title": title = value(args, ++i); break;
            case "-id": id = value(args, ++i); break;
            default: throw new IllegalArgumentException("Unknown argument " + args[i] + "\n" + USAGE);
            }
        }
        if (format == null || src == null || dest == null) {
            throw new IllegalArgumentException(USAGE);
        }
        if (!src.isDirectory()) {
            throw new IllegalArgumentException("No javadoc folder " + src);
        }
        try {
            writeMap(src, dest, title, id);
        } catch (final IOException e) {
            throw new IllegalStateException("Could not write " + dest + ": " + e.getMessage(), e);
        }
        System.out.println("Wrote DITA map " + dest);
    }

    static final String USAGE = "usage: commandLine -ditamap -src DIR -dest FILE [-title T] [-id I]";

    private static String value(final String[] args, final int i) {
        if (i >= args.length) {
            throw new IllegalArgumentException(args[i - 1] + " needs a value\n" + USAGE);
        }
        return args[i];
    }

    private static void writeMap(final File src, final File dest, final String title, final String id)
            throws IOException {
        final List<File> packages = new ArrayList<>();
        findPackages(src, packages);
        final File base = dest.getAbsoluteFile().getParentFile();
        final StringBuilder map = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<map");
        if (id != null) {
            map.append(" id=\"").append(escape(id)).append('"');
        }
        if (title != null) {
            map.append(" title=\"").append(escape(title)).append('"');
        }
        map.append(">\n");
        for (final File dir : packages) {
            final String pkg = src.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '.');
            map.append("  <topicref href=\"").append(href(base, new File(dir, "package-summary.html")))
                    .append("\" navtitle=\"").append(escape(pkg)).append("\" format=\"html\">\n");
            final File[] pages = dir.listFiles((d, n) -> n.endsWith(".html") && !n.startsWith("package-")
                    && Character.isUpperCase(n.charAt(0)));
            Arrays.sort(pages);
            for (final File page : pages) {
                map.append("    <topicref href=\"").append(href(base, page)).append("\" navtitle=\"")
                        .append(escape(className(page))).append("\" format=\"html\"/>\n");
            }
            map.append("  </topicref>\n");
        }
        map.append("</map>\n");
        if (base != null) {
            base.mkdirs();
        }
        Files.write(dest.toPath(), map.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Folders holding a package-summary.html, in name order. */
    private static void findPackages(final File dir, final List<File> packages) {
        if (new File(dir, "package-summary.html").isFile()) {
            packages.add(dir);
        }
        final File[] children = dir.listFiles(File::isDirectory);
        Arrays.sort(children);
        for (final File child : children) {
            findPackages(child, packages);
        }
    }

    /** The page's title up to any " (", else its file name. */
    private static String className(final File page) throws IOException {
        final Matcher m = TITLE.matcher(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        if (m.find() && !m.group(1).isBlank()) {
            return m.group(1).replaceFirst("\\s*\\(.*", "").trim();
        }
        return page.getName().substring(0, page.getName().length() - ".html".length());
    }

    private static String href(final File base, final File page) {
        return (base == null ? page.getAbsoluteFile().toPath()
                : base.toPath().relativize(page.getAbsoluteFile().toPath())).toString().replace(File.separatorChar, '/');
    }

    private static String escape(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
