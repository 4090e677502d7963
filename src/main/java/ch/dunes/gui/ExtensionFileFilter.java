/*
 * Decides acceptance from the name suffix alone, and shows info followed by the pattern as the
 * chooser description.
 */
package ch.dunes.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This class implements a simple filter for file types. This filter
 * accepts only directories and those files whose extension matches a given
 * string (specified in the Constructor).
 */
public class ExtensionFileFilter extends FileFilter {
  private String ext = "*";
  private String info = "All files";
  
  /**
   * With extension "xml" and a null info, ext becomes ".xml" and the description reads "xml file
   * type (*.xml)"; a null extension keeps "*" and "All files".
   */
  public ExtensionFileFilter(String info, String extension) {
    if (extension!=null) {
      ext = "." + extension;
      this.info = info;
    }
    if (this.info==null) this.info = extension + " file type";
  }

  public boolean accept(File pathname) {
    if (pathname.isDirectory() || "*".equals(ext) || pathname.getName().endsWith(ext)) {
      return true;
    } else {
      return false;
    }
  }

  public String getDescription() {
    return info + " (*" + ext + ")";
  }
}
