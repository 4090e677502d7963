/*
 * File chooser delegate (the Metal one) that gives DunesFileChooser access to the file-name text
 * field, so that it can report every key typed there.
 */
package ch.dunes.gui.plaf;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

public class DunesFileChooserUI extends MetalFileChooserUI {
	private JFileChooser chooser;

	public DunesFileChooserUI(JFileChooser filechooser) {
		super(filechooser);
		this.chooser = filechooser;
	}

	public static ComponentUI createUI(JComponent c) {
		return new DunesFileChooserUI((JFileChooser) c);
	}

	/**
	 * @return the text field in which the file name is typed, or null when the chooser holds none
	 */
	public JTextField getFilenameTextField() {
		return findTextField(chooser);
	}

	private static JTextField findTextField(Container parent) {
		for (Component child : parent.getComponents()) {
			if (child instanceof JTextField) {
				return (JTextField) child;
			}
			if (child instanceof Container) {
				JTextField found = findTextField((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
