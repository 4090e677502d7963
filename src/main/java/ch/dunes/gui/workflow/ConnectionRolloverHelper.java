/*
 * Draws small connection handles on a hovered figure: for a workflow item, a dark gray one at the
 * bottom for the out link and a red one on the right for the catch link; for a start figure, a
 * single dark gray one below its center. A handle is filled in its color while its link is free,
 * and is drawn as a white box with an outline derived from its color once it is connected.
 */
package ch.dunes.gui.workflow;

import ch.dunes.gui.ColorHelper;

import java.awt.Color;
import java.awt.Graphics;

public class ConnectionRolloverHelper
{
  public static void drawRolloverLink(Graphics g, WorkflowItemFigure figure)
  {
    if (figure == null) return;

    boolean drawArrow = false;

    int midx = (int) Math.floor(figure.getWidth() / 2);
    int midy = (int) Math.floor(figure.getHeight() / 2);

    // 0 hides a handle, 1 draws it as connected, and 2 fills it as free. Hovering either side
    // shows both handles with the free link filled, and when both links are free only the hovered
    // one is filled; for example, an out item with no catch item gives true 1 and catch 2.
    int trueMode = 0;
    int catchMode = 0;
    if (figure.getRolloverPosition() == WorkflowItemFigure.ROLLOVER_TRUE)
    {
      final int size = 10;
      if (figure.getWorkflowItem().getOutItem() != null)
      {
        if (figure.getWorkflowItem().getCatchItem() != null)
        {
          trueMode = 1;
          catchMode = 1;
        }
        else
        {
          trueMode = 1;
          catchMode = 2;
        }
      }
      else
      {
        trueMode = 2;
        catchMode = 1;
      }
    }
    else if (figure.getRolloverPosition() == WorkflowItemFigure.ROLLOVER_CATCH)
    {
      drawArrow = true;
      final int size = 10;
      if (figure.getWorkflowItem().getCatchItem() != null)
      {
        if (figure.getWorkflowItem().getOutItem() != null)
        {
          trueMode = 1;
          catchMode = 1;
        }
        else
        {
          catchMode = 1;
          trueMode = 2;
        }
      }
      else
      {
        catchMode = 2;
        trueMode = 1;
      }
    }

    if (catchMode > 0)
    {
      // Catch handle: 4x9 pixels straddling the right edge, starting 3 pixels above the middle.
      int x = (int) figure.getWidth() - 2;
      int y = midy - 3;
      int w = 4;
      int h = 9;
      if (catchMode > 1)
      {
         ConnectionRolloverHelper.draw(g, x, y, w, h, Color.red, true);
      }
      else
      {
        ConnectionRolloverHelper.draw(g, x, y, w, h, Color.red, false);
      }
    }

    if (trueMode > 0)
    {
      // Out handle: 11x4 pixels under the middle, straddling the bottom edge.
      int x = midx - 5;
      int y = (int) figure.getHeight() - 2;
      int w = 11;
      int h = 4;
      if (trueMode > 1)
      {
        ConnectionRolloverHelper.draw(g, x, y, w, h, Color.darkGray, true);
      }
      else
      {
       ConnectionRolloverHelper.draw(g, x, y, w, h, Color.darkGray, false);
      }
    }
  }

  private static void  draw(Graphics g,int x,int y,int w,int h,Color base,boolean highlight)
  {
      // A free link gets a fill in the base color and a darker outline; a connected link gets a
      // white fill and an outline adjusted from the base color.
      if(highlight)
      {
        g.setColor(base);
        g.fillRect(x,y,w,h);
        g.setColor(base.darker());
        g.drawRect(x,y,w,h);
      }
      else
      {
        g.setColor(Color.white);
        g.fillRect(x,y,w,h);
        g.setColor(ColorHelper.colorAddingValues(base,0,0,0,-150));
        g.drawRect(x,y,w,h);
      }
  }

  /**
   * Start figures have one handle, 9x4 pixels placed 10 below the center, which is filled while
   * the workflow has no root item name.
   */
  public static void drawRolloverLink(Graphics g, StartFigure figure)
  {
    if (figure == null) return;
    int midx = (int) Math.floor(figure.getWidth() / 2);
    int midy = (int) Math.floor(figure.getHeight() / 2);

    int trueMode = 0;
        if (figure.getRolloverPosition() == StartFigure.ROLLOVER_TRUE)
    {
      if (figure.getWorkflow().getRootItemName() != null)
      {
          trueMode = 1;
      }
      else
      {
         trueMode = 2;
      }
    }

    if(trueMode > 0)
    {
      int x = midx - 4;
      int y = midy +10;
      int w = 9;
      int h = 4;
      if(trueMode > 1)
        ConnectionRolloverHelper.draw(g,x,y,w,h, Color.darkGray,true);
      else
        ConnectionRolloverHelper.draw(g,x,y,w,h, Color.darkGray,false);
    }
  }
}
