/*
 * Renders table header cells whose text may end in a sort marker. A trailing "+" or "-" is
 * stripped and recorded as sortOrder 1 or -1. JTable reuses one renderer for all cells, so
 * getTableCellRendererComponent sets state on this label and returns it. LocalLabelUI then reads
 * sortOrder while painting. It fills the background, adds a gradient when sorted, draws bevel
 * lines and a triangle, and draws the text last.
 */
package ch.dunes.vso.gui;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.table.TableCellRenderer;

public class VMASortableTableHeader extends JLabel implements TableCellRenderer, Serializable {
	private Font nFont = null;

	private Icon iconUp = null;

	private Icon iconDown = null;

	private Border fullBorder = null;

	/**
	 * -1, 0 or 1; it is set on each render call and read by LocalLabelUI during the following
	 * paint.
	 */
	private int sortOrder;

	public VMASortableTableHeader() {
		setUI(new LocalLabelUI());
		setFont(VCOFonts.TABLEHEADER);
		// Insets of 4px on the left and right and 1px at the bottom.
		fullBorder = new EmptyBorder(0, 4, 1, 4);
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.LEFT);
		setBackground(VCOColors.TABLEHEADERBACKGROUND_UNSELECTED);
		setBorder(fullBorder);
		setForeground(VCOColors.TABLEHEADERTEXT);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean sel,
			final boolean hasFocus, final int row, final int column) {
		if (value instanceof String) {
			String display = (String) value;
			// Example: "Name-" renders as "Name" with sortOrder -1; "Name+" renders as "Name" with
			// sortOrder 1.
			if (display.endsWith("-")) {
				display = display.substring(0, display.length() - 1);
				sortOrder = -1;
			} else if (display.endsWith("+")) {
				display = display.substring(0, display.length() - 1);
				sortOrder = 1;
			} else {
				sortOrder = 0;
			}
			setText(display);
		} else {
			// Values that are not Strings are painted without a sort arrow.
			sortOrder = 0;
		}
		return this;
	}

	private class LocalLabelUI extends BasicLabelUI {
		private Color baseColor = VCOColors.TABLEHEADERBACKGROUND_UNSELECTED;

		private Color downColor;

		private Color upColor = VCOColors.TABLEHEADERBORDER_HIGHLIGHT;

		public LocalLabelUI() {
			downColor = VCOColors.TABLEHEADERBORDER_SHADOW;
		}

		/**
		 * Replaces the default background fill. The text is drawn last by paint, so it lies on top
		 * of the gradient and the triangle.
		 */
		public void update(final Graphics g, final JComponent c) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			if (c.isOpaque()) {
				g2.setColor(baseColor);
				g.fillRect(0, 0, c.getWidth(), c.getHeight());
				if (sortOrder != 0) {
					g2 = VCOGradient.tableheaderGradient(g2, c);
				}
				// Highlight on the top and left edges, shadow on the right and bottom; the
				// vertical lines are inset 3px at each end.
				g.setColor(upColor);
				g.drawLine(0, 0, c.getWidth(), 0);
				g.drawLine(0, 3, 0, c.getHeight() - 4);

				g.setColor(downColor);
				g.drawLine(VMASortableTableHeader.this.getWidth() - 1, 3,
						VMASortableTableHeader.this.getWidth() - 1, c.getHeight() - 4);
				g.drawLine(0, VMASortableTableHeader.this.getHeight() - 1,
						VMASortableTableHeader.this.getWidth(), c.getHeight() - 1);

			}
			if (sortOrder != 0) {
				int s = 6;
				// Example with height 20: y = 10 - 3 = 7. The default x is 6. For left-aligned
				// text and width 100, x = 100 - 9 - 13 = 78, which places the arrow at the right
				// end.
				int y = 0 + (c.getHeight() / 2) - (s / 2);
				int x = 0 + s / 2 + 3;
				if (VMASortableTableHeader.this.getHorizontalAlignment() == SwingConstants.LEFT) {
					x = 0 + c.getWidth() - (int) (s * 1.5) - 13;
				}
				// SwingConstants NORTH is 1 and SOUTH is 5, so descending (-1) draws an up arrow
				// and ascending draws a down arrow.
				int direction = sortOrder == -1 ? 1 : 5;
				paintTriangle(g, x, y, s, direction, true);
			}
			paint(g, c);
		}
	}

	/**
	 * Draws a triangle outline in highlight and shadow colours. It is filled with the disabled
	 * colour only when isEnabled is false.
	 */
	public static void paintTriangle(Graphics g, int x, int y, int size, int direction, boolean isEnabled) {
		Color oldColor = g.getColor();
		Color highlight = VCOColors.TABLEHEADERBORDER_HIGHLIGHT;
		Color shadow = VCOColors.TABLEHEADERBORDER_SHADOW;

		int i;
		int j = 0;

		// Sizes below 2 are raised to 2.
		size = Math.max(size, 2);

		// Example: size 6 gives mid 3, so NORTH draws its base from (-2,6) to (8,6) with the apex
		// at (3,0).
		int mid = size / 2;

		// Translating lets each case use coordinates relative to (x,y); the translation and the
		// colour are restored at the end.
		g.translate(x, y);
		switch (direction) {
		case SwingConstants.NORTH:
			g.setColor(highlight);
			g.drawLine(mid - size + 1, size, mid + size - 1, size);
			g.setColor(shadow);
			g.drawLine(mid - size + 1, size - 1, mid, 0);
			g.drawLine(mid, 0, mid + size - 1, size - 1);
			if (!isEnabled) {
				g.setColor(VCOColors.DISABLED);
				for (i = 0; i < size; i++) {
					g.drawLine(mid - i, i, mid + i, i);
				}
			}
			break;
		case SwingConstants.EAST:
			g.setColor(shadow);
			g.drawLine(0, -mid, 0, size + mid);
			g.drawLine(size, mid, 1, 1 - mid);
			g.setColor(highlight);
			g.drawLine(size, mid, 1, size + mid - 1);
			if (!isEnabled) {
				g.setColor(VCOColors.DISABLED);
				for (i = size; i >= 0; i--) {
					g.drawLine(j, mid - i, j, mid + i);
					j++;
				}
			}
			break;
		case SwingConstants.SOUTH:
			g.setColor(shadow);
			g.drawLine(mid - size + 1, 0, mid + size - 1, 0);
			g.setColor(highlight);
			g.drawLine(mid, size, mid - size + 1, 1);
			g.drawLine(mid, size, mid + size - 1, 1);
			if (!isEnabled) {
				g.setColor(VCOColors.DISABLED);
				for (i = size; i >= 0; i--) {
					g.drawLine(mid - i, j, mid + i, j);
					j++;
				}
			}
			break;
		case SwingConstants.WEST:
			g.setColor(highlight);
			g.drawLine(size, -mid, size, size + mid);
			g.drawLine(0, mid, size - 1, size + mid - 1);
			g.setColor(shadow);
			g.drawLine(0, mid, size - 1, 1 - mid);
			if (!isEnabled) {
				g.setColor(VCOColors.DISABLED);
				for (i = 0; i < size; i++) {
					g.drawLine(i, mid - i, i, mid + i);
				}
			}
			break;
		// Any other direction value draws nothing.
		default:
		}
		g.translate(-x, -y);
		g.setColor(oldColor);
	}

}
