/*
 * Paints an image with a blurred, semi-transparent drop shadow behind it. setupImages builds the
 * shadow once, when the image is set, by copying the image into a larger ARGB buffer. At paint
 * time the buffer is blurred with a box kernel and drawn one pixel down and right, under the sharp
 * image. The preferred size leaves room for the shadow.
 */
package ch.dunes.gui.viewer;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class ViewIconLabel extends JComponent {

    /**
     * Extra pixels added to the shadow buffer's width and height. It is also the side of the blur
     * kernel, so the blur can spread past the image edges into transparent space.
     */
    private final int SAHDOW_SIZE = 7;
    private Image image;
    private BufferedImage shadowImage;

    /**
     * Only an ImageIcon gives an image. Any other Icon leaves image and shadowImage null, so only
     * the background is painted.
     */
    public ViewIconLabel(Icon icon) {
        if (icon instanceof ImageIcon) {
            image = ((ImageIcon)icon).getImage();
            setupImages();
        }

    }
    public ViewIconLabel(Image image) {
        this.image = image;
        setupImages();
    }

    protected void setupImages() {
        if (image != null) {
            shadowImage = new BufferedImage(image.getWidth(this)+SAHDOW_SIZE, image.getHeight(this)+SAHDOW_SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics shadowGraphics = shadowImage.getGraphics();
            shadowGraphics.drawImage(image, 0, 0, this);
            shadowGraphics.dispose();
        } else {
            shadowImage = null;
        }
    }

    /**
     * Paint the label opaquely and with its image.
     */
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (image != null) {
            Insets insets = getInsets();
            int xPoint = insets.left;
            int yPoint = insets.top;
            // blurred, semi-transparent shadow slightly offset behind the image
            ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
            ((Graphics2D)g).drawImage(shadowImage, getBlurOp(SAHDOW_SIZE), xPoint+1, yPoint+1);
            ((Graphics2D)g).setComposite(AlphaComposite.SrcOver);
            ((Graphics2D)g).drawImage(image, xPoint, yPoint, this);
       }
    }

    /**
     * Box blur: a size-by-size kernel of equal weights that sum to 1. For example, size 7 gives 49
     * entries of 1/49 each, so overall brightness is kept.
     */
    private ConvolveOp getBlurOp(int size) {
        float[] data = new float[size * size];
        float value = 1.0f / (size * size);
        for (int i = 0; i < data.length; i++) {
            data[i] = value;
        }
        return new ConvolveOp(new Kernel(size, size, data));
    }

    /**
     * Width is the image width plus SAHDOW_SIZE plus the left and right insets. Height is the
     * image height plus the top and bottom insets. With no image, only the insets count.
     */
    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        int width = 0;
        int height = 0;
        if (image != null) {
            width = image.getWidth(this)+SAHDOW_SIZE;
            height = image.getHeight(this);
        }
        return new Dimension(width + insets.left + insets.right,
                             height + insets.top + insets.bottom);
    }

}
