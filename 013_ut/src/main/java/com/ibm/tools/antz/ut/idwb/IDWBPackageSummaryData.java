/*
 * Serializable record of one package run that IDWBPackageSummary reads back. It holds the source,
 * output, processor, start time, outcome counts, and the out file, log file and package file name.
 * Counts start at -1 until setFails fills them.
 */
package com.ibm.tools.antz.ut.idwb;

import java.io.File;

public class IDWBPackageSummaryData implements java.io.Serializable {

  private static final long serialVersionUID = 3157214136089624288L;

  File source = null;
  File output = null;
  String processor = null;

  long started = 0;
  /**
   * Set when the object is constructed, so getDuration measures from the given start up to
   * construction.
   */
  long ended = System.currentTimeMillis();

  boolean catastrophic = false;
  int severe = -1;
  int errors = -1;
  int warnings = -1;
  int infos = -1;

  File out = null;
  File log = null;
  String packageFile = null;

  public IDWBPackageSummaryData(File source, File output, String processor, long started) {
    super();
    this.source = source;
    this.output = output;
    this.processor = processor;
    this.started = started;
  }

  public void setFails(int severe, int errors, int warnings, int infos) {
    this.severe = severe;
    this.errors = errors;
    this.warnings = warnings;
    this.infos = infos;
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

  public void setPackageFile(String packageFile) {
    this.packageFile = packageFile;
  }

  public long getDuration() {
    return ended - started;
  }

}
