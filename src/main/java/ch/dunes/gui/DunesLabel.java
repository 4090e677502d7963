/*
 * Subclasses JLabel with three of its constructors; the paint override only delegates, so it draws
 * exactly like JLabel.
 */
package ch.dunes.gui;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

public class DunesLabel extends JLabel {

	public DunesLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
	}

	public DunesLabel(String text) {
		super(text);
	}

	public DunesLabel() {
		super();
	}
	
	public void paint(Graphics g) {
		super.paint(g);
	}

}
