/*
 * Serializable record of one transform run that IDWBSummary reads back. It holds the source,
 * processor, start time, fatal, error, warning and info counts, a draft flag, and the out and log
 * files.
 */
package com.ibm.tools.antz.ut.idwb;

import java.io.File;

public class IDWBSummaryData implements java.io.Serializable {

  private static final long serialVersionUID = 3157214136089624288L;

  File source = null;
  String processor = null;

  long started = 0;
  long ended = System.currentTimeMillis();

  boolean catastrophic = false;
  /**
   * A count of -1 means setFails was never called; IDWBSummary treats it as not above zero, so the
   * record counts as ok.
   */
  int fatals = -1;
  int errors = -1;
  int warnings = -1;
  int infos = -1;
  boolean draft = false;

  File out = null;
  File log = null;

  public IDWBSummaryData(File source, String processor, long started) {
    super();
    this.source = source;
    this.processor = processor;
    this.started = started;
  }

  public void setFails(int fatals, int errors, int warnings, int infos, boolean draft) {
    this.fatals = fatals;
    this.errors = errors;
    this.warnings = warnings;
    this.infos = infos;
    this.draft = draft;
  }

  public void setCatastrophic(boolean catastrophic) {
    this.catastrophic = catastrophic;
  }

  public void setOut(File out) {
    this.out = out;
  }

  public void setLog(File log) {
    this.log = log;
  }

  /**
   * ended is set at construction, so the result is milliseconds from started to object creation.
   */
  public long getDuration() {
    return ended - started;
  }

}
