/*
 * A panel that draws an image stretched to the panel's current size. Each paint makes a fresh
 * SCALE_FAST copy, blocks on a MediaTracker until that copy is fully loaded, and then draws it at
 * the origin. With no image, nothing is painted.
 */
package ch.dunes.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.MediaTracker;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A class used to show a selected image
 * 
 * Th passed image is scaled in the paintComponent
 * method in order to be completly supported
 * by the dimension of this panel.
 */
public class ScalableIcon extends JPanel
{
    Image m_image;
    MediaTracker m_mediaTracker;

    /**
     * Constructor
     */
    public ScalableIcon(ImageIcon icon, LayoutManager manager)
    {
        super();
    	// A null icon leaves m_image null, so paints draw nothing.
    	if (icon != null) {
         m_image = icon.getImage();
        }
        setLayout(manager);
        m_mediaTracker = new MediaTracker(this);
    }

    /**
     * Constructor
     */
    public ScalableIcon(Image image, LayoutManager manager)
    {
        m_image = image;
        setLayout(manager);
        m_mediaTracker = new MediaTracker(this);
    }

    /**
     * Paints the image component
     */
    public void paintComponent(Graphics g)
    {
        Image imagePrime;

        int panelWidth = getSize().width;
        int panelHeight = getSize().height;

        if (m_image != null)
        {
            imagePrime = 
                m_image.getScaledInstance(panelWidth, panelHeight,
                    Image.SCALE_FAST);
            // Waiting for the scaled copy makes drawImage get full pixels instead of a partly
            // loaded image.
            m_mediaTracker.addImage(imagePrime, 1);
            try
            {
                m_mediaTracker.waitForAll();
                g.drawImage(imagePrime, 0, 0, this);
            }
            catch (InterruptedException ie) {}
            m_mediaTracker.removeImage(imagePrime, 1);
        }

    }

    /**
     * Sets the image to scale
     */
    public void setImage(Image image)
    {
        // This does not repaint; the new image appears on the next paint.
        m_image = image;
    }
}
