/*
 * Paints a viewport by first choosing its background color and a gradient-wrapped Graphics2D, then
 * passing that graphics to the basic viewport painting. In field mode the colors follow whether a
 * child JTextArea is editable; otherwise a fixed light panel background and the panel gradient are
 * used.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.plaf.basic.BasicViewportUI;
import javax.swing.text.JTextComponent;

/**
 * This UI for a viewport sets the background and paints a gradient behind the
 * content of the JViewport.
 *
 */
public class VMOViewPortUI extends BasicViewportUI
{
  /**
   * Chooses between the text-field styling and the panel styling in paint; the no-argument
   * constructor leaves it false.
   */
  private boolean isField = false;

  /**
   * Creates a new instance of VMOViewPortUI
   */
  public VMOViewPortUI(boolean isField)
  {
    this.isField = isField;
  }

  public VMOViewPortUI()
  {
    isField = false;
  }

  public void paint(Graphics g, JComponent c)
  {
    Graphics2D g2 = (Graphics2D)g;

    // Manage background
    if(isField)
    {
      // Every JTextArea child is handled, so with several of them the last one decides the
      // background and gradient.
      for(int i = 0; i < c.getComponentCount(); i++)
      {
        if(c.getComponent(i) instanceof JTextArea)
        {
          JTextComponent ta = (JTextComponent)c.getComponent(i);
          if(ta.isEditable())
          {
           c.setBackground(VCOColors.FIELDBACKGROUND_EDITABLE_COLOR2);
          }
          else
          {
            c.setBackground(VCOColors.FIELDBACKGROUND_UNEDITABLE_COLOR2);
          }
          g2 = VCOGradient.fieldGradient(g2, c, ta.isEditable());
        }
      }
    }
    else
    {
      c.setBackground(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR1);
      g2 = VCOGradient.panelGradient(g2, c);
    }

    super.paint(g2, c);
  }
}
