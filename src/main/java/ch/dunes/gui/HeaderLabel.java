/*
 * Paints a JLabel over an embossed rounded panel. paintComponent draws four stacked rounded
 * rectangles through _paintRounded, then lets JLabel draw the text and icon shifted by two pixels.
 * paint forces centered alignment and can turn on antialiasing around the whole paint, controlled
 * by a system property. The two shadow images are read only by _paintLight.
 */
package ch.dunes.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class HeaderLabel extends JLabel {
  // //////////////////////////////////////////////////////////////////
  // Private

  // Images pour l'effet d'ombre
  private ImageIcon ombre20 = UIUtils
      .getIconImage(this, "/ch/dunes/gui/resources/images/Ombre_20.gif");

  private ImageIcon ombre12 = UIUtils
      .getIconImage(this, "/ch/dunes/gui/resources/images/Ombre_12.gif");

  // //////////////////////////////////////////////////////////////////
  // Constructors

  /**
   * Constructeur du panel avec texte + icone.
   */
  public HeaderLabel(String aLabel, Icon anIcon, int anAlignment) {
    super(aLabel, anIcon, anAlignment);
  }

  public HeaderLabel(String aLabel) {
    super(aLabel);
  }

  public HeaderLabel() {
    super();
  }

  // //////////////////////////////////////////////////////////////////
  // Private

  private void _paintLight(Graphics aGraph, Rectangle aRect, boolean isFill) {
    // Draws one of the shadow images inset from the rectangle's top-left corner. A height over 30
    // picks ombre20, a height over 20 picks ombre12, and anything lower draws nothing; a null
    // image also draws nothing.
    Graphics2D g2 = (Graphics2D) aGraph;

    g2.setStroke(new BasicStroke(2.0f));

    double arcSize = aRect.getHeight() * 1.5;
    double arcHeight = arcSize;
    double arcWidth = arcSize / 2.0;

    double startX = aRect.getX() + arcWidth;
    double endX = aRect.getX() + aRect.width - arcSize;

    // The inset is 40% of half the smaller side, and the halving is integer division: a 100x45
    // rectangle gives 22 * 0.4 = 8.8, which is truncated to 8 pixels on both axes.
    double offset;
    if (aRect.width > aRect.height) {
      offset = (aRect.height / 2) * 0.4;
    } else {
      offset = (aRect.width / 2) * 0.4;
    }

    int posX = aRect.x + (int) offset;
    int posY = aRect.y + (int) offset;

    if (aRect.height > 30) {
      if (ombre20 != null) {
        g2.drawImage(ombre20.getImage(), posX, posY, this);
      }
    } else if (aRect.height > 20) {
      if (ombre12 != null) {
        g2.drawImage(ombre12.getImage(), posX, posY, this);
      }
    }
  }

  private void _paintRounded(Graphics aGraph, Rectangle aRect, boolean isFill) {
    // Fills or outlines the rectangle with corner arcs 1.5 times its height. A 44-pixel-high
    // rectangle gets 66-pixel arcs, which are larger than the rectangle is high, so the short ends
    // come out rounded.
    Graphics2D g2 = (Graphics2D) aGraph;

    double arcSize = aRect.getHeight() * 1.5;
    double arcHeight = arcSize;
    double arcWidth = arcSize / 2.0;

    double startX = aRect.getX() + arcWidth;
    double endX = aRect.getX() + aRect.width - arcSize;

    if (isFill) {
      g2.fillRoundRect(aRect.x, aRect.y, aRect.width,
          aRect.height, (int) arcSize, (int) arcHeight);
    } else {
      g2.drawRoundRect(aRect.x, aRect.y, aRect.width,
          aRect.height, (int) arcSize, (int) arcHeight);
    }
  }

  // //////////////////////////////////////////////////////////////////
  // Implementation of superclass

  // implementation ombre
  public void paintComponent(Graphics aGraph) {
    // Without clearing opacity, JLabel's own paintComponent would fill its background over the
    // rounded shape drawn just before it.
    setOpaque(false);

    Graphics2D g2 = (Graphics2D) aGraph;
    g2.setStroke(new BasicStroke(1.5f));

    Color bkgndColor = SystemColor.control;

    // Bounds are in the parent's coordinates, so the origin is reset to paint in the label's own
    // space. The rectangle then shrinks by 3 pixels per side and moves by one, so a 200x50 label
    // gives (1,1,194,44).
    Rectangle r = getBounds();
    r.x = 0;
    r.y = 0;
    r.grow(-3, -3);
    r.translate(1, 1);

    // The black fill forms the body. The darker outline one pixel down-right, the brighter one one
    // pixel up-left and the base-colored one on top together give a raised edge derived from the
    // system control color.
    aGraph.setColor(Color.black);
    _paintRounded(aGraph, r, true);

    r.translate(1, 1);
    aGraph.setColor(bkgndColor.darker());
    _paintRounded(aGraph, r, false);
    r.translate(-2, -2);
    aGraph.setColor(bkgndColor.brighter());
    _paintRounded(aGraph, r, false);
    r.translate(1, 1);
    aGraph.setColor(bkgndColor);
    _paintRounded(aGraph, r, false);

    // Shifts the label's text and icon by the same two pixels as the lowest outline, so they sit
    // inside the panel.
    aGraph.translate(2, 2);
    super.paintComponent(aGraph);
  }

  public void paint(Graphics aGraph) {
    // Alignment is forced to center on every paint, overriding the alignment given to the
    // three-argument constructor.
    setHorizontalAlignment(SwingConstants.CENTER);
    setVerticalAlignment(SwingConstants.CENTER);

    // Define if we must smooth the borders ...
    if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
      Graphics2D g2 = (Graphics2D) aGraph;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
    }

    super.paint(aGraph);

    // Define if we must smooth the borders ...
    if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
      Graphics2D g2 = (Graphics2D) aGraph;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }
  }

  // //////////////////////////////////////////////////////////////////
  // static

  static public void main(String[] args) {
    // Opens a small centered window holding one label, for checking the effect by eye.
    JFrame f = new JFrame("Test");
    f.setSize(200, 150);
    UIUtils.centerWindow(f);
    f.getContentPane().setLayout(new BorderLayout());
    HeaderLabel p = new HeaderLabel("Hello test");
    f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    f.getContentPane().add(p, BorderLayout.CENTER);
    f.show();
  }
}
