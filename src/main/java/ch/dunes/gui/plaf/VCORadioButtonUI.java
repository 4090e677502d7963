/*
 * Radio button delegate whose default icon is one shared, stateless 10 by 10 circle. The circle is
 * white when the button is enabled and uses the disabled colour otherwise. Its outline is thicker
 * when the button has focus, and a smaller filled dot marks selection. createUI returns a
 * DunesRadioButtonUI instance, not this class.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.UIUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class VCORadioButtonUI extends BasicRadioButtonUI {

	private static final VMOCheckIcon m_icon = new VMOCheckIcon();

	private static final Stroke normalStroke = new BasicStroke();
	private static final Stroke focusedStroke = new BasicStroke(1.3f);

	public static ComponentUI createUI(JComponent c) {
		return new DunesRadioButtonUI();
	}

	public void installUI(JComponent c) {
		super.installUI(c);
	}

	public Icon getDefaultIcon() {
		return m_icon;
	}

	public static class VMOCheckIcon implements Icon {
		public int getIconHeight() {
			return 10;
		}
		public int getIconWidth() {
			return 10;
		}
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D) g;

			Color color = UIUtils.dunesDisabledBackground;
			Color border = UIUtils.dunesControlBorder;

			if (c.isEnabled()) {
				color = Color.white;
				border = UIUtils.dunesControlBorder;
			}

			g2d.setColor(color);
			Arc2D.Double arc = new Arc2D.Double(x, y, getIconWidth() ,getIconHeight(), 0, 360, Arc2D.OPEN);
			g2d.fill(arc);

			if (!UIUtils.isMacOs()) {
				// Off macOS, the outline and dot are drawn 3 pixels higher than the fill.
				g2d.translate(0, -3);
			}
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			if (c.hasFocus()) {
				g2d.setStroke(focusedStroke);
			}
			g2d.setColor(border);
			g2d.draw(arc);

			// The stroke is reset before the dot, so a focused outline does not change how the dot
			// is filled.
			g2d.setStroke(normalStroke);
			// The dot is inset by 3 with a size of 10 - 5 = 5, so it spans x+3 to x+8 and is
			// filled in the current border colour.
			if (((AbstractButton) c).isSelected()) {
				int offset = 3;
				int offsetX = x + offset;
				int offsetY = y + offset;
				int width = getIconWidth() - (2*offset-1);
				int height = getIconHeight() - (2*offset-1);
				arc = new Arc2D.Double(offsetX, offsetY, width, height, 0, 360, Arc2D.OPEN);
				g2d.fill(arc);
			}
			if (!UIUtils.isMacOs()) {
				g2d.translate(0, 3);
			}
		}
	}
}
