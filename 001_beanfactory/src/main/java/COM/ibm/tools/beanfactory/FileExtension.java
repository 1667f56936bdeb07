package COM.ibm.tools.beanfactory;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Use this with a FileDialog to filter out undesired extensions.
 */
class FileExtension implements FilenameFilter {
  private String extension;

  public FileExtension(String s) {
    extension = s;
  }

  /**
   * Case-sensitive suffix test. Include the dot, or "ser" also accepts "laser".
   */
  public boolean accept(File dir, String name) {
    return name.endsWith(extension);
  }
}
