/*
 * Reports file choices to FileSelectionListeners on every setSelectedFile call. Once the UI is a
 * DunesFileChooserUI, it also reports on every key release in the file-name field. The selected
 * file is rebuilt from the current directory and the typed name, so listeners see what the user is
 * typing.
 */
package ch.dunes.gui;

import ch.dunes.gui.event.FileSelectionEvent;
import ch.dunes.gui.event.FileSelectionListener;
import ch.dunes.gui.plaf.DunesFileChooserUI;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class DunesFileChooser extends JFileChooser implements KeyListener {
	/**
	 * Listeners are kept in registration order; a listener added twice is notified twice.
	 */
	protected Vector fileSelectionListeners = new Vector();

	
	public void addFileSelectionListener(FileSelectionListener fsl) {
		fileSelectionListeners.add(fsl);
	}
	
	
	public void removeFileSelectionListener(FileSelectionListener fsl) {
		fileSelectionListeners.remove(fsl);
	}
	
	
	protected void notifyFileSelectionListeners(FileSelectionEvent fse) {
		for (int i=0; i<fileSelectionListeners.size(); i++) {
			FileSelectionListener fsl = (FileSelectionListener)fileSelectionListeners.get(i);
			fsl.fileSelected(fse);
		}
	}
	
	
	/**
	 * Same as addFileSelectionListener.
	 */
	public void addFileSelectListener(FileSelectionListener l) {
		fileSelectionListeners.add(l);
	}
	
	
	public void setSelectedFile(File f) {
		super.setSelectedFile(f);
	// The event carries the file rebuilt by getSelectedFile, which comes from the typed name and
	// may differ from f.
	notifyFileSelectionListeners(new FileSelectionEvent(this.getSelectedFile()));
	}
	
	
	public File getSelectedFile() {
		File f = null;
		File currentDir = this.getCurrentDirectory();
		if (currentDir != null) {
			// Requires a BasicFileChooserUI; for example, current directory /tmp and typed name
			// a.txt give /tmp/a.txt.
			String filename = ((BasicFileChooserUI)this.getUI()).getFileName();
			if (filename != null && new File(filename).isAbsolute()) {
				f = new File(filename);
			} else {
				f = new File(currentDir.getPath() + "/" + filename);
			}
		}
		return f;
	}
	
	
	private boolean keyListenerAssigned = false;
	public void setDialogType(int type) {
		super.setDialogType(type);
		
		BasicFileChooserUI ui = (BasicFileChooserUI)this.getUI();
		if (ui instanceof DunesFileChooserUI) {
			// The flag keeps repeated setDialogType calls from registering this chooser as a key
			// listener more than once.
			if (!this.keyListenerAssigned) {
				((DunesFileChooserUI)ui).getFilenameTextField().addKeyListener(this);
			}
			this.keyListenerAssigned = true;
		}
	}
	
	
	public void keyTyped(KeyEvent ke) {
	}

	public void keyPressed(KeyEvent ke) {
	}

	/**
	 * Fires on each released key, so listeners follow the name as it is typed.
	 */
	public void keyReleased(KeyEvent ke) {
		notifyFileSelectionListeners(new FileSelectionEvent(this.getSelectedFile()));
	}

}
