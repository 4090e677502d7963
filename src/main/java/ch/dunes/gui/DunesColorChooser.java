package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;

/**
 * Lets the user pick a colour in a modal dialog.
 */
public class DunesColorChooser {

	private DunesColorChooser() {
	}

	/**
	 * @return the colour chosen, or null when the dialog was cancelled
	 */
	public static Color showDialog(Component parent, String title, Color initial) {
		return JColorChooser.showDialog(parent, title, initial);
	}
}
