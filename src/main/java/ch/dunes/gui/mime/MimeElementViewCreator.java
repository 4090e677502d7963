package ch.dunes.gui.mime;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Builds the views of a resource's content from its mime type and bytes: images (image/*) that
 * the platform can read get a thumbnail and an inspector panel showing the whole image.
 */
public class MimeElementViewCreator {
	private final String mimeType;
	private final byte[] content;
	private BufferedImage image;
	private boolean read = false;

	public MimeElementViewCreator(String mimeType, byte[] content) {
		this.mimeType = mimeType;
		this.content = content;
	}

	/**
	 * @return true for the image types the platform can read
	 */
	public static boolean canCreateThumbnail(String mimeType) {
		return mimeType != null && ImageIO.getImageReadersByMIMEType(mimeType.trim().toLowerCase()).hasNext();
	}

	/**
	 * @return true when the content is a readable image
	 */
	public boolean canCreateThumbnail() {
		return canCreateThumbnail(mimeType) && getImage() != null;
	}

	private BufferedImage getImage() {
		if (!read) {
			read = true;
			try {
				image = content == null ? null : ImageIO.read(new ByteArrayInputStream(content));
			} catch (IOException e) {
				image = null;
			}
		}
		return image;
	}

	/**
	 * @return the image scaled to fit in width x height, keeping its proportions, or null when the
	 * content is no image
	 */
	public Image createThumbnail(int width, int height) {
		BufferedImage img = getImage();
		if (img == null || width <= 0 || height <= 0) {
			return null;
		}
		double scale = Math.min(1.0, Math.min((double) width / img.getWidth(), (double) height / img.getHeight()));
		int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return thumb;
	}

	/**
	 * @return a panel that shows the whole image with its name and size, or null when the content
	 * is no image
	 */
	public JComponent createInspectorPanel(String name) {
		BufferedImage img = getImage();
		if (img == null) {
			return null;
		}
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		JLabel title = new JLabel((name == null ? "" : name) + " (" + img.getWidth() + " x " + img.getHeight() + ")");
		panel.add(title, BorderLayout.NORTH);
		JLabel picture = new JLabel(new ImageIcon(img), SwingConstants.CENTER);
		JScrollPane scroll = new JScrollPane(picture);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		panel.add(scroll, BorderLayout.CENTER);
		return panel;
	}
}
