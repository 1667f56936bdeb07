package com.ibm.tools.antz.ut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Utility to check the links of HTML files. The index for the files is
 * created in the base directory of each fileset, as .antz.LinkCheck.index
 */
public class LinkCheck extends Task {
  /**
   * Inner class to allow processing of multiple HTML files. Each
   * FileLinkChecker checks a single HTML file
   */
  public class FileLinkChecker implements Callable<FileLinkChecker> {
    /**
     * basedir is the fileset base; filename is relative to it and is the name used in reports.
     */
    protected File basedir;
    protected File htmlFile;
    protected String filename;

    // results
    protected int links = 0;
    protected int errors = 0;
    protected int nameErrors = 0;
    protected int idErrors = 0;
    protected boolean checked = true; // was updated
    protected ArrayList<String> report = new ArrayList<String>(); // error
    // messages
    protected HashMap<String, String> substitutions = new HashMap<String, String>(); // html
    // substitutions

    /**
     * Add a file to be checked
     * 
     * @param basedir
     * @param filename
     */
    public FileLinkChecker(File basedir, String filename) {
      this.basedir = basedir;
      this.filename = filename;
      htmlFile = new File(basedir, filename);
    }

    /**
     * Lines of the file, kept so the same lines can be written back out when links are fixed.
     */
    ArrayList<String> html = new ArrayList<String>();

    /**
     * Check a single file
     * 
     * @return this checker, holding the results
     */
    public FileLinkChecker call() throws Exception {
      // check if file was altered since last checked
      Timestamp lastModified = new Timestamp(htmlFile.lastModified());
      // A file with no history entry gets time 0, so it is checked unless its own modification
      // time is also 0.
      Timestamp lastChecked = new Timestamp(0);
      if (history.containsKey(htmlFile)) {
        lastChecked = history.get(htmlFile);
      }
      // Only an exact match with the time stored after a clean check skips the file, and force
      // always rechecks. A skipped file reports zero links and zero errors.
      if (!isForce() && lastModified.equals(lastChecked)) { // file has not been modified since the last check
        checked = false; // file was not checked
        return this;
      } else {
        // (re)check file
        try {
          BufferedReader r = new BufferedReader(new FileReader(htmlFile));
          String x;
          while ((x = r.readLine()) != null) {
            html.add(x);
          }
          r.close();

          for (String line : html) {
            // Group 1 is the whole href="..." text and is the key for substitutions; group 2 is
            // the quoted value.
            Matcher m = hrefPattern.matcher(line);
            while (m.find()) {
              links++;
              String link = m.group(1);
              String ref = m.group(2);
              String name, id;
              if (ref.contains("#")) {
                // keep empty parts so that "#" and "page.html#" still yield a name and an id
                String[] split = ref.split("#", -1);
                // With "a.html#x#y" the name is a.html and the id is x; later parts are ignored.
                name = split[0];
                id = split[1];
              } else {
                name = ref;
                // Without a fragment the file name serves as the id, e.g. "dir/page.html" gives
                // "page.html". Every index lists its own file name as an id, so this matches any
                // indexed target.
                id = new File(ref).getName();
              }

              // Only http: and https: are skipped; any other scheme is resolved as a local path.
              if (!name.startsWith("http:") && !name.startsWith("https:")) {
                File linkFile;
                if (name.length() > 0) {
                  // Relative names resolve against the checked file's directory, not the fileset
                  // base.
                  linkFile = new File(htmlFile.getParent(), name);
                } else {
                  // link is to a section within this file
                  linkFile = htmlFile;
                }
                if (linkFile.exists() == false) {
                  report.add("-\tFILE does not exist line " + (html.lastIndexOf(line) + 1) + "  \tlink " + link);
                  // The message stays in the report even when the fix succeeds, but the error
                  // counts rise only if it fails.
                  if (!fixLink(link, name, id)) {
                    nameErrors++;
                    errors++;
                  }
                } else {
                  if (id.length() == 0) {
                    continue; // there is no id to check for
                  }
                  // Index keys are fileset base plus file name, so the target is looked up in the
                  // same form: absolute and normalized, but with links not resolved.
                  File linkIndexFile = linkFile.toPath().normalize().toFile();
                  // A target with no index entry counts as an error, and no fix is tried for it.
                  if (index.get(linkIndexFile) == null) {
                    errors++;
                    report.add("-\tTarget not indexed  line " + (html.lastIndexOf(line) + 1) + "  \tlink " + link);
                    continue;
                  }
                  if (index.get(linkIndexFile).hasID(id) == false) {
                    report.add("-\tID >" + id + "< does not exist   line " + (html.lastIndexOf(line) + 1) + "  \tlink " + link);
                    if (!fixLink(link, name, id)) {
                      idErrors++;
                      errors++;
                    }
                  }
                } // linkfile exists
              } // not a http: or https: link
            } // href pattern finds
          } // for each html line

          // update any fixed links

          if (substitutions.size() > 0) {
            // The whole file is rewritten from the lines read above, each ending in "\n" whatever
            // the original line ending was.
            BufferedWriter bw = new BufferedWriter(new FileWriter(htmlFile));
            for (String line : html) {
              for (String link : substitutions.keySet()) {
                // \Q..\E and quoteReplacement make the old and new link literal, so regex
                // characters in a path have no effect. Every occurrence on every line is replaced.
                line = line.replaceAll("\\Q" + link + "\\E", Matcher.quoteReplacement(substitutions.get(link)));
              }
              bw.write(line + "\n");
            }
            bw.close();
            // The rewrite changes the modification time. Setting it 10000 ms past the time read
            // and storing that in history lets the next run skip the file if nothing else touches
            // it.
            lastModified.setTime(lastModified.getTime() + 10000);
            htmlFile.setLastModified(lastModified.getTime());
          }

        } catch (IOException e) {
          e.printStackTrace();
          log("IOException : " + e.getMessage() + " caught processing file " + filename, Project.MSG_ERR);
          // With failonerror the build stops at this file. Otherwise the file counts one error and
          // its history entry is left as it was.
          if (failonerror)
            throw new BuildException("IOException processing file" + filename);
          errors++;
          return this;
        }

        // add checked file to history, unless errrors occurred/were left
        // unfixed
        if (errors > 0) {
          // Removing the entry makes the next run recheck the file even if it is unchanged.
          history.remove(htmlFile);
        } else {
          history.put(htmlFile, lastModified);
        }

        return this;
      }
    }

    /**
     * Fix a link if possible This method is called during look up for an
     * invalid link It recursively searches for the original id in the entire
     * index A link is fixed if the id is found exactly one time anywhere in the
     * ic If more than 1 ID is found, the file with the same path as the calling
     * link is assumed to be correct If more than 1 ID is found and none of
     * these have the same path as the calling link, a file whose directory ends
     * with the directory part of the calling link is used
     * 
     * @param link
     *          The link to be fixed.
     * @param linkName
     *          the file part of the link
     * @param id
     *          the id search for
     * @return true if the link was fixed
     */

    private boolean fixLink(String link, String linkName, String id) {
      if (fix == false)
        return false; // don't try fix it
      // Top_Of_Page is never rewritten, and none of its HDR or lower-case variants are tried.
      if (id.equalsIgnoreCase("Top_Of_Page"))
        return false; // it is a special case
      if (ids.containsKey(id)) { // the full id was found

        HashSet<File> files = ids.get(id);
        File linkFile = null; // the file that contains the ID
        // Among several candidates, one in the checked file's directory wins at once. Otherwise
        // the last candidate whose directory ends with the link's directory part is kept, in
        // HashSet order. If none qualifies, linkFile stays null and the id variants below are
        // tried.
        if (files.size() != 1) {
          for (File candidate : files) {
            if (candidate.getParent().equals(htmlFile.getParent())) { // the
              // original
              // link
              // is more likely to be correct (eg : same path)
              {
                linkFile = candidate; // the ID is in the same dir as the
                // calling file : choose it
                break; // forget about any other ID even found elsewhere
              }
            } else {
              // does the directory part of the linkName match the end of
              // the candidate's directory
              if (linkName.contains("/") && candidate.getParent().endsWith(linkName.substring(0, linkName.lastIndexOf('/')))) {
                linkFile = candidate;
              }
            }
          }

        } else {
          linkFile = files.iterator().next(); // there is only a single link
          // file
        }

        if (linkFile != null) {
          try {
            String newLink;
            if (new File(link).getName().equalsIgnoreCase(id))
              newLink = "href=\"" + toRelativePath(htmlFile, linkFile) + "\"";
            else
              newLink = "href=\"" + toRelativePath(htmlFile, linkFile) + "#" + id + "\"";
            // Keyed by the full href="..." text, so every copy of this link in the file gets the
            // same replacement.
            substitutions.put(link, newLink);
            report.add("-\t\t\tfixed link to " + newLink);
            log(filename + "\t fixed link " +link+"\t to new link \t" + newLink);
            return true;
          } catch (IOException e) {
            log("IOException : " + e.getMessage() + " caught fixing link " + link + " in " + filename+e.getMessage(), Project.MSG_ERR);
            return false;
          }
        }
      }
      // unable to fix link, try changing the id (hdr, lowercase etc) - recursive if changed
      if (id.startsWith("HDR")) {
        // e.g. "HDRABC" becomes "abc". The recursion ends because each step drops the prefix or
        // lowers the case, and a lower-case id without the prefix returns false.
        String idnew = id.replaceFirst("HDR", "").toLowerCase();
        return fixLink(link, linkName, idnew);
      } else if (!id.toLowerCase().equals(id)) {
        return fixLink(link, linkName, id.toLowerCase());
      }

      return false;
    }

    /**
     * Build a link from the directory of the source file to the target file
     * 
     * @param sourceFile
     * @param targetFile
     * @return the relative link
     */
    private String toRelativePath(File sourceFile, File targetFile) throws IOException {
      String newLink = "";
      File source = sourceFile.getCanonicalFile();
      File target = targetFile.getCanonicalFile();
      // climb up from the source directory until it contains the target
      for (source = source.getParentFile(); !target.toPath().startsWith(source.toPath()); source = source.getParentFile()) {
        newLink = newLink + "../";
      }
      URI upURI = source.toURI();
      URI targetURI = target.toURI();
      newLink = newLink + upURI.relativize(targetURI);
      return newLink;
    }
  }

  private ArrayList<FileSet> filesets = new ArrayList<FileSet>();
  /**
   * Shared by all checkers. It matches href in any letter case, but only with double quotes, and
   * an empty href="" never matches.
   */
  Pattern hrefPattern = Pattern.compile("([hH][rR][eE][fF]=\"(.+?)\")");
  private boolean force = false;
  private boolean failonerror = false;
  private boolean summaryOnly = false;
  private boolean fix = false;
  /**
   * index maps each file to its ids, ids maps each id to every file holding it, and history holds
   * the time of each file's last clean check.
   */
  private HashMap<File, LinkCheckIndex> index = new HashMap<File, LinkCheckIndex>();
  private HashMap<String, HashSet<File>> ids = new HashMap<String, HashSet<File>>();
  private HashMap<File, Timestamp> history = new HashMap<File, Timestamp>();

  @Override
  public void execute() throws BuildException {

    int processed = 0;
    int checked = 0;
    int links = 0;
    int filesInError = 0;
    int linksInError = 0;
    int namesInError = 0;
    int idsInError = 0;

    try {
      DirectoryScanner s;

      for (FileSet set : filesets) {
        s = set.getDirectoryScanner(getProject());
        // Replaces index and history with those stored in this fileset's base directory. If that
        // file is missing or unreadable, they keep their current contents.
        loadIndex(s.getBasedir());
        // Must run before checking so ids covers every file in the set and links to files later in
        // the order resolve.
        refreshIndex(s);

        for (String filename : s.getIncludedFiles()) {
          // Files are checked one at a time on this thread by calling call() directly.
          FileLinkChecker checker = new FileLinkChecker(s.getBasedir(), filename).call();
          processed++;

          if (checker.checked) {
            checked++;
          }
          links += checker.links;
          if (checker.errors > 0) {
            filesInError++;
            linksInError += checker.errors;
            namesInError += checker.nameErrors;
            idsInError += checker.idErrors;
            StringBuffer report = new StringBuffer();
            if (!summaryOnly) {
              report.append(checker.filename + "\t: " + checker.errors + " link errors\n");
              for (String reportLine : checker.report) {
                report.append(reportLine + "\n");
              }
              log(report.toString(), Project.MSG_ERR);
            } else {
              log(checker.filename + "\t: " + checker.errors + " link errors\n", Project.MSG_ERR);
            }
          }
        }
        // Saved after each fileset so the next run can skip unchanged files. An exception inside
        // the loop skips the save.
        saveIndex(s.getBasedir());
      }
      if (filesInError > 0) {
        log(filesInError + " files contain " + linksInError + " invalid links (" + namesInError + " invalid names, " + idsInError
            + " invalid ids).", Project.MSG_ERR);
        if (failonerror)
          throw new BuildException(filesInError + " files have invalid links");
      } else {
        log("All files have valid links");
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw new BuildException(e.getClass().getName() + " caught during processing");
    }
    // summarize the delta scan, if applicable
    if (checked != processed) {
      log("A delta check of " + checked + " files containing " + links + " links was performed out of a total of " + processed
          + " files.");
    } else {
      log("A full check of " + checked + " files containing " + links + " links was performed.");
    }
  }

  /**
   * Save the index and history files
   * 
   * @param basedir
   */
  private void saveIndex(File basedir) {
    File indexFile = new File(basedir, ".antz.LinkCheck.index");
    try {
      // index is written before history, and loadIndex reads them back in that order. A failed
      // write is only printed and the build goes on.
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(indexFile));
      oos.writeObject(index);
      oos.writeObject(history);
      oos.close();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * refresh the index: check if any files have changed since they were last
   * indexed
   * 
   * @param s
   */
  private void refreshIndex(DirectoryScanner s) {
    log("Refreshing index for directory : " + s.getBasedir(), Project.MSG_VERBOSE);
    for (String filename : s.getIncludedFiles()) {
      File file = new File(s.getBasedir(), filename);
      Timestamp lastmodified = new Timestamp(file.lastModified());
      Timestamp lastIndexed = new Timestamp(0);
      if (index.containsKey(file)) {
        lastIndexed = index.get(file).getTimestamp();
      }
      if (isForce() || !lastmodified.equals(lastIndexed)) { // file is newer
        // than indexed
        // version
        // - must
        // re-index
        log("Building index for " + file, Project.MSG_DEBUG);
        if (index.containsKey(file)) {
          index.remove(file); // file has changed - remove the existing index
          // entry
        }
        LinkCheckIndex newIndex = new LinkCheckIndex(file);
        index.put(file, newIndex);
      }
    }
    // files deleted since they were indexed leave the index, so no link is fixed to them
    index.keySet().removeIf(file -> !file.exists());
    // rebuild master index of ids to files
    for (File file : index.keySet()) {
      for (String id : index.get(file).ids) {
        if (!ids.containsKey(id)) {
          ids.put(id, new HashSet<File>());
        }
        ids.get(id).add(file);
      }
    }
    log("Refreshed  index for directory : " + s.getBasedir(), Project.MSG_VERBOSE);
  }

  /**
   * load the index from disk
   * 
   * @param basedir
   */
  @SuppressWarnings("unchecked")
  private void loadIndex(File basedir) {
    File indexFile = new File(basedir, ".antz.LinkCheck.index");
    try {
      if (indexFile.exists()) {
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(indexFile));
        // Read in the order saveIndex wrote them.
        index = (HashMap<File, LinkCheckIndex>) ois.readObject();
        history = (HashMap<File, Timestamp>) ois.readObject();
        ois.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isForce() {
    return force;
  }

  public void setForce(boolean force) {
    this.force = force;
  }

  public void addFileSet(FileSet set) {
    filesets.add(set);
  }

  public void setFailonerror(boolean failonerror) {
    this.failonerror = failonerror;
  }

  public void setSummaryOnly(boolean summaryOnly) {
    this.summaryOnly = summaryOnly;
  }

  public void setFix(boolean fix) {
    this.fix = fix;
  }

}
