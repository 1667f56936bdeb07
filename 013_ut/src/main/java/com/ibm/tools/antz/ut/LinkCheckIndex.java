package com.ibm.tools.antz.ut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to hold the list of IDs contained in a file, with the time the file
 * was indexed
 */
public class LinkCheckIndex implements Serializable {
  private static final long serialVersionUID = -8166899782266060334L;
  Timestamp timestamp = new Timestamp(0);
  ArrayList<String> ids = new ArrayList<String>();
  /**
   * Transient fields are null in a deserialized index. Only ids and timestamp survive, which is
   * all hasID and getTimestamp use.
   */
  transient Pattern idPattern = Pattern.compile("id=\"(.+?)\"");
  /**
   * Attributes match only in all lower or all upper case; mixed case such as Id= is not indexed.
   */
  transient Pattern uidPattern = Pattern.compile("ID=\"(.+?)\"");
  /**
   * Takes each name="..." that follows "<a" on the same line, matched lazily.
   */
  transient Pattern aPattern = Pattern.compile("<a.+?name=\"(.+?)\"");
  transient Pattern uaPattern = Pattern.compile("<A.+?NAME=\"(.+?)\"");
  transient HashSet<String> idSet = new HashSet<String>();

  public LinkCheckIndex() {
  }

  /**
   * Regenerate this index for the file
   * @param file
   */
  public LinkCheckIndex(File file) {
    ids.clear();
    // The file name is always an id, so a link without a fragment finds its target.
    ids.add(file.getName()); // add a link to the base file, even if no id's within the file.

    // populate lines array
    ArrayList<String> html = new ArrayList<String>();
    try {
      BufferedReader r = new BufferedReader(new FileReader(file));
      String x;
      while ((x = r.readLine()) != null) {
        html.add(x);
      }
      r.close();
    } catch (IOException e) {
      // An unreadable file still gets an index holding only its own name.
      e.printStackTrace();
    }

    // collect ids and anchor names from each line in html file

    for (String line : html) {
      Matcher m = idPattern.matcher(line);
      while (m.find()) {
        idSet.add(m.group(1));
      }
      m = uidPattern.matcher(line);
      while (m.find()) {
        idSet.add(m.group(1));
      }
      m = aPattern.matcher(line);
      while (m.find()) {
        idSet.add(m.group(1));
      }
      m = uaPattern.matcher(line);
      while (m.find()) {
        idSet.add(m.group(1));
      }
    }
    // idSet drops duplicates before they join ids.
    ids.addAll(idSet);

    setTimestamp(file.lastModified());
  }

  /**
   * Set the timestamp
   * 
   * @param timestamp
   */
  public void setTimestamp(long timestamp) {
    this.timestamp = new Timestamp(timestamp);
  }

  /**
   * @return the timestamp
   */
  public Timestamp getTimestamp() {
    return timestamp;
  }

  /**
   * clear all index data from this object
   */
  public void clear() {
    timestamp = new Timestamp(0);
    ids.clear();
  }

  public boolean hasID(String id) {
    return ids.contains(id);
  }
}
