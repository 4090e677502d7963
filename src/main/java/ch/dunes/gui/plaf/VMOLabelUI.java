/*
 * Label delegate that turns on text antialiasing and lets the standard label painting draw the
 * text and icon. An opaque label is filled with its background first, as Swing does.
 */
package ch.dunes.gui.plaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

public class VMOLabelUI extends BasicLabelUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOLabelUI();
	}

	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paint(g2, c);
	}
}
