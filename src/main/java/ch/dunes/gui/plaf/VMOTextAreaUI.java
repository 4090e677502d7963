/*
 * Text area delegate that turns on text antialiasing before the standard safe painting runs. Used
 * for read-only information areas as much as for editable ones.
 */
package ch.dunes.gui.plaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;

public class VMOTextAreaUI extends BasicTextAreaUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOTextAreaUI();
	}

	protected void paintSafely(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paintSafely(g);
	}
}
