/*
 * Panel that paints a background image behind its children. The image is placed by a horizontal
 * (LEFT, CENTER, RIGHT) and vertical (TOP, CENTER, BOTTOM) SwingConstants alignment, moved inward
 * by the x and y offsets, and drawn with the disolve factor as opacity (1 opaque, 0 invisible).
 * The panel is not opaque unless a caller sets it so; then its background is painted under the
 * image. Unless a preferred size is set, the panel prefers at least the image's size.
 */
package ch.dunes.gui;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private Image backImage;
	private int horizontalAlignement = SwingConstants.CENTER;
	private int verticalAlignement = SwingConstants.CENTER;
	private int xOffset = 0;
	private int yOffset = 0;
	private float disolveFactor = 1.0f;

	public ImagePanel() {
		super();
		setOpaque(false);
	}

	public ImagePanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	public void setBackImage(Image image) {
		this.backImage = image;
		repaint();
	}

	public Image getBackImage() {
		return backImage;
	}

	public void setHorizontalAlignement(int alignement) {
		this.horizontalAlignement = alignement;
		repaint();
	}

	public void setVerticalAlignement(int alignement) {
		this.verticalAlignement = alignement;
		repaint();
	}

	public void setXOffset(int offset) {
		this.xOffset = offset;
		repaint();
	}

	public void setYOffset(int offset) {
		this.yOffset = offset;
		repaint();
	}

	public void setDisolveFactor(float factor) {
		this.disolveFactor = Math.max(0f, Math.min(1f, factor));
		repaint();
	}

	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		if (backImage != null && !isPreferredSizeSet()) {
			size.width = Math.max(size.width, backImage.getWidth(this));
			size.height = Math.max(size.height, backImage.getHeight(this));
		}
		return size;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (backImage == null) {
			return;
		}
		int iw = backImage.getWidth(this);
		int ih = backImage.getHeight(this);
		if (iw <= 0 || ih <= 0) {
			return;
		}
		int x;
		switch (horizontalAlignement) {
		case SwingConstants.LEFT: x = xOffset; break;
		case SwingConstants.RIGHT: x = getWidth() - iw - xOffset; break;
		default: x = (getWidth() - iw) / 2;
		}
		int y;
		switch (verticalAlignement) {
		case SwingConstants.TOP: y = yOffset; break;
		case SwingConstants.BOTTOM: y = getHeight() - ih - yOffset; break;
		default: y = (getHeight() - ih) / 2;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (disolveFactor < 1f) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, disolveFactor));
			}
			g2.drawImage(backImage, x, y, this);
		} finally {
			g2.dispose();
		}
	}
}
