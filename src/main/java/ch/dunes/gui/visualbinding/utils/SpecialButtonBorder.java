/*
 * Paints a rounded outline around any Swing component, for use as a button border. paintBorder
 * picks the outline colour in this order: the colour given to the constructor, else the
 * component's foreground, and the highlight colour when the component is an AbstractDropButton
 * whose isStatut() is true. Enabled components get two offset outlines, giving a raised look;
 * disabled ones get a single flat outline. Antialiasing is switched on only while painting, when
 * the system property ch.dunes.gui.antialiasing is "true". The main method is a small demo frame.
 */
package ch.dunes.gui.visualbinding.utils;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.editor.AbstractDropButton;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.border.Border;

/**
 * A rounded 3D border for buttons. It uses the default text color for drawing.
 */
public class SpecialButtonBorder implements Border
{

  /**
   * Null means the component's own foreground colour is read again on every paint.
   */
  private Color borderColor;
  private Color highlightColor = UIUtils.dunesSelectionColor;
  private Insets insets;

  {
    // This instance initializer runs before every constructor body, so all borders report 5 pixels
    // on each side.
    insets = new Insets(5, 5, 5, 5); 
  }


  public SpecialButtonBorder()
  {
    borderColor = null;
  }


  public SpecialButtonBorder(Color color)
  {
    borderColor = color;
  }

  public SpecialButtonBorder(Color color, Color highlight)
  {
    borderColor = color;
    highlightColor= highlight;
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    // Only an AbstractDropButton carries the statut flag. Any other component uses the plain
    // colours.
    AbstractDropButton button = c instanceof AbstractDropButton ? (AbstractDropButton) c : null;
        
    // An explicit colour wins over the foreground, and the statut highlight wins over both.
    Color base = borderColor;
    if (base==null) base = c.getForeground();
    if (button != null && button.isStatut())
    {
     base= highlightColor;
    }
    
    int offset = 0;
    
    Graphics2D g2 = (Graphics2D) g;

    // Boolean.getBoolean reads the system property on every paint, so changing it at runtime takes
    // effect on the next repaint.
    if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
    {
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    }

    g2.setStroke(new BasicStroke(2 + offset));
    // The arc follows the smaller side. For a 100x24 button the arc is 24, which is larger than
    // the drawn height of 24 - 8 = 16, so the short ends come out fully rounded.
    int round = Math.min(height, width);

    if (c.isEnabled())
    {
      g2.setStroke(new BasicStroke(1.5f + offset));
      g.setColor(ColorHelper.colorAddingBrightness(base, 0.5f));
      // This lighter outline sits one pixel right of the base outline drawn next, and the base
      // outline is painted over it, which gives the raised edge.
      g.drawRoundRect(x + 2, y + 4, width - 3, height - 8, round, round);

      g.setColor(base);
      g.drawRoundRect(x + 1, y + 3, width - 3, height - 8, round, round);
    }
    else
    {

      // Disabled components get only the base outline, with no offset copy, so they look flat.
      g2.setStroke(new BasicStroke(1.5f + offset));
      g.setColor(base);
      g.drawRoundRect(x + 1, y + 3, width - 3, height - 8, round, round);
    }

    g.setColor(Color.red);

    // The hint is put back because the same Graphics may be used for later painting.
    if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
    {
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }
  }

  public Insets getBorderInsets(Component c)
  { 
    // Every call returns this same Insets instance.
    return insets;
  }
  
  public boolean isBorderOpaque(){
    // Not opaque, so the parent's background shows outside the rounded corners.
    return false;
  }
  
  /**
   * Demo: the button starts disabled, and the check box switches it between the two painted
   * styles.
   */
  public static void main(String[] args)
  {
    UIUtils.setDunesLookAndFeel();

    JFrame f = new JFrame("TEST");
    f.setSize(640, 480);

    Action action= new AbstractAction("Create Attribute")
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
      }
    };
    
    final JButton button = new JButton(action);
        
    button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    button.setMargin(new Insets(5,5,5,5));
    button.setFocusPainted(false);
    button.setBorderPainted(true);
    button.setBorder(new SpecialButtonBorder(UIUtils.dunesGrayBorder));
    button.setRolloverEnabled(true);
    button.setEnabled(false);
    
    JCheckBox enabledBox= new JCheckBox("Enabled");
    enabledBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        button.setEnabled(((JCheckBox)e.getSource()).isSelected());
      }
    });
    
    f.getContentPane().setLayout(new FlowLayout());
    f.getContentPane().add(button);
    f.getContentPane().add(enabledBox);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    UIUtils.centerWindow(f);
    f.setVisible(true);

  }

}
