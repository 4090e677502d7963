/*
 * Produces modified copies of ImageIcons by redrawing them into BufferedImages. It offers three
 * changes: a per-pixel HSB shift with clamping, a uniform alpha fade, or an overlay drawn by an
 * IconDrawer. The shared _singleton acts as the ImageObserver for every drawImage call. A null
 * icon yields null, and the source icon is only read, never drawn into.
 */
package ch.dunes.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class IconHelper implements ImageObserver {

  // ///////////////////////////////////////////////////////////////////////
  // Attributes

  private static IconHelper _singleton = new IconHelper();

  // ///////////////////////////////////////////////////////////////////////
  // Factory methods

  /**
   * Createsn an icon with selection.
   */
  public static ImageIcon createSelectedIcon(ImageIcon icon) {
    // The selected, error and ok factories all go through the four-argument overload, so each one
    // yields the same 50% alpha copy whatever offsets it passes.
    return createColorizedIcon(icon, 0.47f, 0.2f, 0.0f);
  }

  /**
   * Createsn an icon with error.
   */
  public static ImageIcon createErrorIcon(ImageIcon icon) {
    return createColorizedIcon(icon, 0.35f, 0.4f, 0.0f);
  }

  /**
   * Creates an icon for the ok state.
   */
  public static ImageIcon createOkIcon(ImageIcon icon) {
    return createColorizedIcon(icon, 0.7f, 0.2f, 0.0f);
  }

  /**
   * Creates a desabled icon.
   */
  public static ImageIcon createDisableIcon(ImageIcon icon) {
    // Uses the five-argument overload. A saturation offset of -1 turns every pixel gray, and
    // brightness drops by 0.4 but never below 0.1, so a pixel at 0.3 ends at 0.1 and one at 0.9
    // ends at 0.5.
    return createColorizedIcon(icon, 0.0f, -1.0f, -0.4f, 0.1f);
  }

  /**
   * Creates a half-transparent version of the icon; the offsets are ignored.
   */
  public static ImageIcon createColorizedIcon(ImageIcon icon,
      float hueOffset, float saturationOffset, float brightnessOffset) {
    return createAlphaIcon(icon,0.5f);
  }

  /**
   * Creates an icon with color for attributes.
   */
  public static ImageIcon createColorizedIcon(ImageIcon icon,
      float hueOffset, float saturationOffset, float brightnessOffset,
      float min) {
    if (icon == null) {
      return null;
    }
    Image image = icon.getImage();

    // An icon whose width or height is not positive makes the BufferedImage constructor throw
    // IllegalArgumentException.
    int width = icon.getIconWidth();
    int height = icon.getIconHeight();

    // Drawing into an RGB buffer drops transparency. Transparent areas keep the buffer's initial
    // black and are then colorized like any other pixel.
    BufferedImage bImage = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_RGB);
    bImage.createGraphics().drawImage(image, 0, 0, _singleton);

    BufferedImage buffer = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_RGB);

    // Create a picture by following the original picture
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        int pixel = bImage.getRGB(x, y);

        float[] hsb = new float[3];
        Color.RGBtoHSB((pixel >> 16 & 0xff), (pixel >> 8 & 0xff),
            (pixel >> 0 & 0xff), hsb);

        // Offset the HUE
        hsb[0] += hueOffset;
        // Hue is circular, so it wraps instead of clamping: 0.8 + 0.47 gives 1.27, which wraps to
        // 0.27. One wrap is enough for offsets between -1 and 1.
        if (hsb[0] > 1) {
          hsb[0] -= 1;
        }
        if (hsb[0] < 0) {
          hsb[0] += 1;
        }

        // Saturation is clamped to the range 0 to 1.
        hsb[1] += saturationOffset;
        if (hsb[1] > 1) {
          hsb[1] = 1;
        }
        if (hsb[1] < 0) {
          hsb[1] = 0;
        }

        // Brightness is clamped between min and 1, so min also lifts black pixels, including
        // former transparent areas, to a visible gray; with min 0.1, black becomes a
        // 0.1-brightness gray.
        hsb[2] += brightnessOffset;
        if (hsb[2] > 1) {
          hsb[2] = 1;
        }
        if (hsb[2] < min) {
          hsb[2] = min;
        }

        // Set the colorized pixel
        buffer.setRGB(x, y, Color
            .HSBtoRGB(hsb[0], hsb[1], hsb[2]));
      }
    }

    return new ImageIcon(buffer);
  }

  /**
   * Returns a translucent copy. The ARGB buffer keeps the icon's own transparency, and SRC_OVER
   * with the given alpha scales every pixel's alpha: at 0.5, an opaque pixel ends at about half
   * opacity and a fully transparent one stays transparent.
   */
  public static ImageIcon createAlphaIcon(ImageIcon icon,
      float alpha) {
    if (icon == null) {
      return null;
    }
    Image image = icon.getImage();

    int width = icon.getIconWidth();
    int height = icon.getIconHeight();

    // Create image
    BufferedImage buffer = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_ARGB);

    // Associate alpha composite
    Graphics2D g2 = buffer.createGraphics();
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    g2.drawImage(image, 0, 0, _singleton);

    return new ImageIcon(buffer);
  }

  // ///////////////////////////////////////////////////////////////////////
  // Interface Implementation

  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width,
      int height) {
    // Returning true asks AWT to keep sending updates for images that are still loading; the
    // method takes no action on them.
    return true;
  }

  // ///////////////////////////////////////////////////////////////////////
  // Public

  public static ImageIcon addColorizedFlag(ImageIcon icon,
      IconDrawer drawer) {
    // Copies the icon into an opaque RGB image, lets the drawer paint over it at the icon's full
    // size, and returns that image. With a null drawer, the result is just the opaque copy.
    if (icon == null) {
      return null;
    }
    Image image = icon.getImage();

    int width = icon.getIconWidth();
    int height = icon.getIconHeight();

    BufferedImage bImage = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = bImage.createGraphics();
    g2d.drawImage(image, 0, 0, _singleton);

    if (drawer != null) {
      drawer.drawIcon(g2d, width, height);
    }

    BufferedImage buffer = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_RGB);

    return new ImageIcon(bImage);
  }

  // ///////////////////////////////////////////////////////////////////////
  // Main

  public static void main(String[] args) {
    // Demo window showing the error icon, its selected variant, a question icon and a 50% alpha
    // copy of that icon.
    JFrame frame = new JFrame("test");
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    frame.setBounds(100, 100, 300, 300);
    frame.getContentPane().setLayout(new GridLayout(3, 1));

    // Create the original Image
    ImageIcon img = UIUtils.
    getIconImage(_singleton, "/ch/dunes/gui/resources/images/Error_64.gif");

    JLabel label = new JLabel(img);
    label.setText("Original");
    frame.getContentPane().add(label);

    // Create the selection
    ImageIcon icon = createSelectedIcon(img);
    JLabel label1 = new JLabel(icon);
    label1.setText("Selection");
    frame.getContentPane().add(label1);
    frame.getContentPane().setBackground(UIUtils.dunesControlBackground);

    // Create the question icon
    ImageIcon icon3 = UIUtils.getIconImage(_singleton,
        "/ch/dunes/gui/resources/images/Question_64.gif");
    JLabel label3 = new JLabel(icon3);
    label3.setText("icon-selection");
    frame.getContentPane().add(label3);
    frame.getContentPane().setBackground(UIUtils.dunesControlBackground);

    // Create the transparent question icon
    ImageIcon icon2 = createAlphaIcon(icon3, 0.5f);
    JLabel label2 = new JLabel(icon2);
    label2.setText("Selection");
    frame.getContentPane().add(label2);
    frame.getContentPane().setBackground(UIUtils.dunesControlBackground);

    frame.show();
  }
}
