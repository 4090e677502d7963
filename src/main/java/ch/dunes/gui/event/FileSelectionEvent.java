/*
 * Carries a single File chosen in a selection, fixed at construction and read back unchanged.
 */
package ch.dunes.gui.event;

import java.io.File;

public class FileSelectionEvent {
  protected File m_selectedFile;
  public FileSelectionEvent(File selectedFile) {
    m_selectedFile = selectedFile;
  }
  
  public File getSelectedFile() {
    return m_selectedFile;
  }
}
