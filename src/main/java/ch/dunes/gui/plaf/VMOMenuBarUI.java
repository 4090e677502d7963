/*
 * Menu bar delegate that paints the light panel gradient behind the menus and a shadow line along
 * the bottom edge.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

public class VMOMenuBarUI extends BasicMenuBarUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOMenuBarUI();
	}

	public void update(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR2);
		g2.fillRect(0, 0, c.getWidth(), c.getHeight());
		VCOGradient.panelGradient(g2, c);
		g2.setColor(VCOColors.GLOBALBORDER_SHADOW);
		g2.drawLine(0, c.getHeight() - 1, c.getWidth(), c.getHeight() - 1);
		paint(g, c);
	}
}
