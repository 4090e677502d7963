/*
 * Overlays an error message on a component and draws nothing when the message is null. The message
 * sits in a translucent red badge at the top right, inside the insets, and a red outline is drawn
 * around the whole component.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class ErroneousPainter {
	public static void paint(Graphics g, JComponent component, String msg) {
		if (msg != null) {
			int x = 0;
			int y = 0;

			Insets ins = component.getInsets();

			g.setFont(UIUtils.getMiniTextFont());
			Dimension size = UIUtils.getTextSize(g, g.getFont(), msg);
			size.width += 8;
			size.height += 2;

			// The text size is padded by 8 horizontally and 2 vertically, then capped at the
			// width inside the insets. For example, 60x11 text gives a 68x13 badge whose left edge is the
			// width minus the right inset minus 68.
			size.width = Math.min(size.width, component.getWidth() - ins.left - ins.right);

			Rectangle r = new Rectangle(x
					+ (component.getWidth() - ins.right - size.width), y
					+ ins.top + 1, size.width, size.height);

			Color borderColor = new Color(255, 0, 0, 128);

			g.setColor(borderColor);
			g.fillRect(r.x, r.y, r.width, r.height);

			g.setColor(new Color(255, 255, 255, 200));
			// The text starts 4 pixels in, with a fixed baseline 9 pixels below the badge top.
			g.drawString(msg, r.x + 4, r.y + 9);

			// draw border rectangle
			g.setColor(borderColor);
			g.drawRect(x, y, component.getWidth() - 1,
					component.getHeight() - 1);
		}

	}
}
