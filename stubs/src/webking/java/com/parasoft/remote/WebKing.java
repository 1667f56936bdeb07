package com.parasoft.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the remote web page checking client that the webking Ant task loads from the jars
 * of its webking folder. Instead of sending the page to a checking server at host:port it checks
 * the page itself. Commands it knows (case ignored): CheckSpelling, the page's text against the
 * word list words.txt beside this class; CheckLinks, that the page's local href and src targets
 * (and their #anchors) exist. Any other command gives no messages.
 */
public class WebKing {

    private static final Pattern LINK = Pattern.compile("(?i)\\b(?:href|src)\\s*=\\s*[\"']([^\"']*)[\"']");

    private static Set<String> words;

    /** The checks run here, so there is no server at host:port to connect to. */
    public WebKing(final String host, final int port) {
    }

    public TestMessageContainer runTool(final String command, final String content, final String contentType, final String path) {
        final TestMessageContainer result = new TestMessageContainer();
        if (command.equalsIgnoreCase("CheckSpelling")) {
            checkSpelling(content, result);
        } else if (command.equalsIgnoreCase("CheckLinks")) {
            checkLinks(content, new File(path).getParentFile(), result);
        }
        return result;
    }

    /** Nothing is held open. */
    public void close() {
    }

    /** Reports each word of the page's text (outside tags, scripts and styles) not in the word list. */
    private static void checkSpelling(final String content, final TestMessageContainer result) {
        final Set<String> known = words();
        // markup is blanked out but its line ends are kept, so lines count as in the page
        final String text = blank(blank(blank(content, "(?is)<(script|style)\\b.*?</\\1>"), "(?s)<[^>]*>"), "&[a-zA-Z]+;|&#[0-9]+;");
        final Matcher word = Pattern.compile("[A-Za-z]+(?:'[A-Za-z]+)?").matcher(text);
        while (word.find()) {
            final String w = word.group();
            if (!known.contains(w.toLowerCase(Locale.ENGLISH))) {
                result.add(new APITestMessage(lineOf(text, word.start()), "Misspelled word '" + w, "SPELL-1", 2,
                        "Words should be spelled correctly"));
            }
        }
    }

    /** Reports local link targets that do not exist, and anchors missing from their page. */
    private static void checkLinks(final String content, final File dir, final TestMessageContainer result) {
        final Matcher link = LINK.matcher(content);
        while (link.find()) {
            final String target = link.group(1);
            if (target.isEmpty() || target.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                continue;
            }
            final int hash = target.indexOf('#');
            final String file = hash < 0 ? target : target.substring(0, hash);
            final String anchor = hash < 0 ? null : target.substring(hash + 1);
            final File resolved = file.isEmpty() ? null : new File(dir, file);
            final int line = lineOf(content, link.start());
            if (resolved != null && !resolved.isFile()) {
                result.add(new APITestMessage(line, "Broken link '" + target + "'", "LINK-1", 1, "Links must point to existing files"));
            } else if (anchor != null && !anchor.isEmpty()) {
                try {
                    final String page = resolved == null ? content : new String(Files.readAllBytes(resolved.toPath()), StandardCharsets.UTF_8);
                    if (!Pattern.compile("(?i)\\b(?:id|name)\\s*=\\s*[\"']" + Pattern.quote(anchor) + "[\"']").matcher(page).find()) {
                        result.add(new APITestMessage(line, "Missing anchor '" + target + "'", "LINK-2", 2, "Anchors of links must exist"));
                    }
                } catch (final IOException e) {
                    result.add(new APITestMessage(line, "Unreadable link target '" + target + "'", "LINK-1", 1, "Links must point to existing files"));
                }
            }
        }
    }

    private static String blank(final String text, final String regex) {
        final Matcher m = Pattern.compile(regex).matcher(text);
        final StringBuffer blanked = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(blanked, Matcher.quoteReplacement(m.group().replaceAll("[^\n]", " ")));
        }
        m.appendTail(blanked);
        return blanked.toString();
    }

    private static int lineOf(final String text, final int offset) {
        int line = 1;
        for (int i = 0; i < offset; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private static synchronized Set<String> words() {
        if (words == null) {
            words = new HashSet<String>();
            try (InputStream in = WebKing.class.getResourceAsStream("words.txt")) {
                read(in);
            } catch (final IOException e) {
                throw new IllegalStateException("Word list cannot be read", e);
            }
        }
        return words;
    }

    private static void read(final InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                for (final String w : line.trim().split("\\s+")) {
                    words.add(w.toLowerCase(Locale.ENGLISH));
                }
            }
        }
    }
}
