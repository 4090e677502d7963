/*
 * Keeps SoftBevelBorder's insets and colours and changes only painting. Components that are not
 * buttons always get the full soft bevel.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.border.SoftBevelBorder;

/**
 * Zeichnet die volle Border nur, wenn der Button selektiert ist; sonst nur
 * ein einfaches Rechteck.
 */
public class DunesButtonBorder extends SoftBevelBorder {

	public DunesButtonBorder(int bevelType) {
		super(bevelType);
	}

	public DunesButtonBorder(int bevelType, Color highlight, Color shadow) {
		super(bevelType, highlight, shadow);
	}

	public DunesButtonBorder(int bevelType, Color highlightOuter,
			Color highlightInner, Color shadowOuter, Color shadowInner) {
		super(bevelType, highlightOuter, highlightInner, shadowOuter,
				shadowInner);
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		if (c instanceof AbstractButton) {
			if (((AbstractButton) c).isSelected()) {
				super.paintBorder(c, g, x, y, width, height);
			} else {
				// An unselected button gets a one-colour outline in the inner shadow colour
				// instead of the bevel.
				g.setColor(getShadowInnerColor(c));
				g.drawRect(x, y, width - 1, height - 1);
			}
		} else {
			super.paintBorder(c, g, x, y, width, height);
		}
	}
}
