/*
 * Panel delegate that paints the light panel gradient of VCOGradient.panelGradient behind an
 * opaque panel. A transparent panel paints nothing, so its parent shows through.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

public class VMOLightPanelUI extends BasicPanelUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOLightPanelUI();
	}

	public void update(Graphics g, JComponent c) {
		if (c.isOpaque()) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR2);
			g2.fillRect(0, 0, c.getWidth(), c.getHeight());
			VCOGradient.panelGradient(g2, c);
		}
		paint(g, c);
	}
}
