/*
 * Panel delegate for the application's tool and status bars: an opaque panel is filled with the
 * dark background gradient from top to bottom and gets a highlight line along its top edge.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

public class VMOGradientPanelUI extends BasicPanelUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOGradientPanelUI();
	}

	public void update(Graphics g, JComponent c) {
		if (c.isOpaque()) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(VCOColors.DARKGRADIENTBACKGROUND_COLOR2);
			g2.fillRect(0, 0, c.getWidth(), c.getHeight());
			VCOGradient.VerticalGradient(g2, c,
					new Color[] { VCOColors.DARKGRADIENTBACKGROUND_COLOR1, VCOColors.DARKGRADIENTBACKGROUND_COLOR2 },
					new double[] { 0.0, 100.0 }, new double[] { 13.0 });
			g2.setColor(VCOColors.GLOBALBORDER_HIGHLIGHT);
			g2.drawLine(0, 0, c.getWidth(), 0);
		}
		paint(g, c);
	}
}
