/*
 * Loads ImageIcons from a class loader, a class or a file path. A null path gives null. For the
 * two resource lookups, a missing resource also gives null, after a warning is printed to standard
 * output.
 */
package ch.dunes.gui;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * To load the images in a proper way.
 */
public class ImageLoader {
  private ImageLoader() {
  }

  /**
   * Retrieve the image for the class loader.
   */
  public static ImageIcon getImageForClassLoader(ClassLoader loader,
      String path) {
    ImageIcon icon = null;

    if (path == null)
      return null;

    // ClassLoader.getResource resolves the path from the classpath root, so the path takes no
    // leading slash.
    URL imageURL = loader.getResource(path);

    if (imageURL != null) {
      icon = new ImageIcon(imageURL);
    } else {
      System.out.println("WARNING : Unable to load image : " + path);
    }

    return icon;
  }

  /**
   * Retrieve the image for Class.
   */
  public static ImageIcon getImageForClass(Class clazz, String path) {
    ImageIcon icon = null;

    if (path == null)
      return null;

    // Class.getResource resolves a relative path against the class's package, and a path starting
    // with '/' from the classpath root.
    URL imageURL = clazz.getResource(path);

    if (imageURL != null) {
      icon = new ImageIcon(imageURL);
    } else {
      System.out.println("WARNING : Unable to load image '" + path
          + "' on '" + clazz.getName() + "'");
    }

    return icon;
  }

  /**
   * Retieve the image for a file path.
   */
  public static ImageIcon getImageForPath(String path) {
    ImageIcon icon = null;

    if (path != null) {
      // The file's existence is not checked here: unlike the two resource methods, this one never
      // warns and never returns null for a non-null path.
      icon = new ImageIcon(path);
    }

    return icon;
  }
}
