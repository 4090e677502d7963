package ch.dunes.gui.event;

import java.util.EventListener;

/**
 * Told by a DunesFileChooser when the file selection changes.
 */
public interface FileSelectionListener extends EventListener {
	public void fileSelected(FileSelectionEvent event);
}
