/*
 * Shows a clickable swatch button and a small clear button that edit one nullable Color. Clicking
 * the swatch opens DunesColorChooser seeded with the current color, and clicking clear sets the
 * color to null. Both paths go through setColor, which notifies ColorFieldListeners only when the
 * value really changes and then stores it. The inner LocalIcon reads the outer color field and the
 * swatch button's rollover state each time it paints, so the swatch needs only a repaint to show a
 * new value.
 */
package ch.dunes.gui;

import ch.dunes.gui.plaf.ActionButtonUI;
import ch.dunes.util.ObjectCompare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;

public class ColorField extends JPanel {

  /**
   * Shared icon, 28 by 14 pixels, painted from the field's current color; every icon getter hands
   * out this same instance.
   */
  private Icon coloredIcon = new LocalIcon(28, 14);
  private Color color;
  private JButton colorButton;
  private JButton clearButton;
  protected EventListenerList listenerList = new EventListenerList();

  public ColorField(String label) {
    this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    this.setOpaque(false);

    colorButton = new JButton(label);
    colorButton.setUI(new LocalUI());
    colorButton.setIcon(coloredIcon);
    colorButton.setRolloverEnabled(true);
    colorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chooseColor();
      }
    });
    colorButton.setBorderPainted(false);
    // One pixel of right padding keeps the swatch from touching the clear button, since the
    // FlowLayout has zero gaps.
    colorButton.setBorder(new EmptyBorder(0, 0, 0, 1));
    colorButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    colorButton.setHorizontalAlignment(SwingConstants.LEFT);
    colorButton.setMargin(new Insets(0, 0, 0, 0));
    colorButton.setFocusPainted(false);
    colorButton.setOpaque(false);

    clearButton = new JButton(UIUtils.getIconImage(this,
        "/ch/dunes/gui/resources/images/Clean_12.gif"));
    clearButton.setFocusPainted(false);
    clearButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Preferred and maximum size pin the clear button to 14 by 14, matching the swatch icon's
    // height.
    clearButton.setPreferredSize(new Dimension(14, 14));
    clearButton.setMaximumSize(new Dimension(14, 14));
    clearButton.setFocusable(false);
    clearButton.setBorder(UIUtils.getBevelButtonBorder());
    clearButton.setFocusable(false);
    clearButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearColor();
        // The swatch must be repainted explicitly so the icon switches to its crossed-out empty
        // look.
        colorButton.repaint();
      }
    });

    this.add(colorButton);
    this.add(clearButton);
  }

  public Color getColor() {
    return color;
  }

  public void setColor(final Color color) {
    // ObjectCompare.equals decides whether anything changed, so setting the same color twice fires
    // nothing; null is a valid value meaning no color.
    if (!ObjectCompare.equals(color, this.color)) {
      // Listeners run before the field is assigned, so a listener calling getColor during the
      // event still sees the old color; the event itself carries both.
      fireColorChanged(this.color, color);
      this.color = color;
      colorButton.repaint();
    }

  }

  public Icon getIcon() {
    return coloredIcon;
  }

  public Icon getSelectedIcon() {
    return coloredIcon;
  }

  public Icon getDisabledIcon() {
    return coloredIcon;
  }

  public Icon getDisabledSelectedIcon() {
    return coloredIcon;
  }

  private void chooseColor() {
    // A null result from the chooser leaves the current color untouched, so clearing happens only
    // through the clear button.
    Color newColor = DunesColorChooser.showDialog(this, "", color);
    if (newColor != null) {
      setColor(newColor);
    }
  }

  private void clearColor() {
    this.setColor(null);
  }

  public void addColorFieldListener(ColorFieldListener listener) {
    listenerList.add(ColorFieldListener.class, listener);
  }

  public void removeColorFieldListener(ColorFieldListener listener) {
    listenerList.remove(ColorFieldListener.class, listener);
  }

  public void fireColorChanged(Color oldColor, Color newColor) {
    ColorFieldEvent event = new ColorFieldEvent(this, oldColor, newColor);
    Object[] listeners = listenerList.getListenerList();
    // The listener array holds class and listener in pairs; walking backwards by two notifies the
    // most recently added listener first.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ColorFieldListener.class) {
        ((ColorFieldListener) listeners[i + 1]).colorChanged(event);
      }
    }
  }

  /**
   * Forwards the state to both buttons, since disabling the panel alone would leave them
   * clickable.
   */
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    colorButton.setEnabled(b);
    clearButton.setEnabled(b);
  }

  class LocalIcon implements Icon {

    private int width = 0;
    private int height = 0;

    public LocalIcon(int width, int height) {
      this.width = width;
      this.height = height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {

      // On rollover an inner frame is drawn, and the outer frame below also takes the rollover
      // color, giving a two-pixel highlight; otherwise only a gray outer frame is drawn.
      if (colorButton.getModel().isRollover()) {
        g.setColor(UIUtils.dunesRolloverButtonColor);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
      } else {
        g.setColor(UIUtils.dunesGrayBorder);
      }
      g.drawRect(x, y, width - 1, height - 1);

      if (color != null) {
        // Boolean.getBoolean is true only when the system property equals "true"; it is read again
        // after drawing so the hint is put back to default on the same Graphics.
        if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
          // Antialiasing
          ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON);

        }

        g.setColor(color);
        // For the 28 by 14 icon this fills a rounded 23 by 9 area inset by two pixels, then
        // outlines it in a slightly darker shade from ColorHelper.
        g.fillRoundRect(x + 2, y + 2, width - 5, height - 5, 8, 8);
        g.setColor(ColorHelper.colorAddingBrightness(color, -0.1F));
        g.drawRoundRect(x + 2, y + 2, width - 5, height - 5, 8, 8);

        if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
          // Antialiasing off
          ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
      } else {
        g.setColor(UIUtils.dunesGrayBorder);
        // With no color the swatch shows a gray box crossed by a diagonal, inset by three pixels.
        g.drawLine(x + 3, y + 3, x + width - 4, y + height - 4);
        g.drawRect(x + 3, y + 3, width - 7, height - 7);
      }
    }

    public int getIconWidth() {
      return width;
    }

    public int getIconHeight() {
      return height;
    }

  }

  class LocalUI extends ActionButtonUI {
  }

  /**
   * Demo frame that turns on antialiasing and prints every old and new color pair.
   */
  public static void main(String[] args) {
    UIUtils.setDunesLookAndFeel();
    System.setProperty("ch.dunes.gui.antialiasing", "true");
    JFrame mainFrame = new JFrame("");
    mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    mainFrame.getContentPane().setBackground(UIUtils.dunesControlBackground);
    mainFrame.getContentPane().setLayout(new BorderLayout());

    ColorField field = new ColorField(null);
    field.setBorder(new LineBorder(Color.white));
    field.addColorFieldListener(new ColorFieldListener() {
      public void colorChanged(ColorFieldEvent evt) {
        System.out.println("Changed : " + evt.getOldColor() + " -> "
            + evt.getNewColor());
      }
    });

    mainFrame.getContentPane().add(field, BorderLayout.NORTH);
    mainFrame.setSize(100, 100);
    mainFrame.setVisible(true);
  }
}
