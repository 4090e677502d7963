package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;

import javax.swing.JPanel;
import javax.swing.event.CellEditorListener;

/**
 * Draws the waiting-event circle and never edits: isCellEditable always returns false and
 * listeners are ignored.
 */
public class WorkflowItemWaitingEventRenderer extends JPanel implements FigureRenderer, FigureEditor
{

   private static final long serialVersionUID = 1L;

   /////////////////////////////////////////////////////////////////////
   /////////////////////// Rederer impl ////////////////////////////////

   private boolean selected;

   public Component getRendererComponent( Diagram diagram, Figure figure, boolean isSelected, boolean isMarked)
   {
      selected = isSelected;
      // The background is reset when not marked, because this single instance is reused for every
      // figure.
      if( isMarked) {
          if( diagram.getMarkColor() != null)
               setBackground( diagram.getMarkColor());
          else
              setBackground( WorkflowConstant.MARKED_ITEM_BACKGROUND);
      } else {
          setBackground( WorkflowConstant.NORMAL_ITEM_BACKGROUND);
      }
      return this;
   }


   public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rcBounds) {
      double expansion = getExpansion();
      rcBounds = figure.getBounds2D(rcBounds);
      rcBounds.setFrame(rcBounds.getX() - expansion, rcBounds.getY() - expansion, rcBounds.getWidth() + 2 * expansion, rcBounds.getHeight() + 2 * expansion);
      return rcBounds;
   }


   protected double getExpansion() {
      // Zero expansion: decorated bounds equal the figure bounds.
      return 0.;
   }

   /////////////////////////////////////////////////////////////////////
   //////////////////////// Editor impl /////////////////////////////////


   public Component getFigureEditorComponent(Diagram diagram, Figure figure, boolean isSelected)
   {
      return this;
   }

   public void cancelCellEditing() {
   }

   public boolean stopCellEditing() {
      return false;
   }

   /**
    * Returns the value contained in the editor
    *
    * @return the value contained in the editor
    */
   public Object getCellEditorValue() {
      return null;
   }

   /**
    * Ask the editor if it can start editing using <code>anEvent</code>
    *
    * @param anEvent the event the editor should use to consider whether to
    *                begin editing or not
    * @return true if editing can be started
    */
   public boolean isCellEditable(EventObject anEvent) {
      return false;
   }

   /**
    * Tell the editor to start editing using <code>anEvent</code> for guidance
    *
    * @param anEvent the event the editor should use to start editing
    * @return true if the editor would like the editing cell to be selected;
    *         otherwise returns false
    */
   public boolean shouldSelectCell(EventObject anEvent) {
      return true;
   }

   /**
    * Add a listener to the list that's notified when the editor
    * starts, stops, or cancels editing.
    *
    * @param l the CellEditorListener
    */
   public void addCellEditorListener(CellEditorListener l) {
   }

   /**
    * Removes a listener from the list that's notified when the editor
    * starts, stops, or cancels editing.
    *
    * @param l the CellEditorListener
    */
   public void removeCellEditorListener(CellEditorListener l) {
   }

   /**
    * The circle is inset 7 pixels on each side, e.g. a 40 by 40 figure gives a 26 by 26 circle at
    * (7, 7). The 5-pixel halo is drawn first so that the fill and outline cover its inner part.
    */
   protected void paintComponent( Graphics g)
   {
      Stroke stroke = new BasicStroke( 1.3f);
      ((Graphics2D)g).setStroke( stroke);


      if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING
                                        , RenderingHints.VALUE_ANTIALIAS_ON);
      }

      int px = 7;
      int py = 7;
      int width  = this.getWidth()-14;
      int height = this.getHeight()-14;

      if (selected) {
         stroke = new BasicStroke(5.0f);
         ((Graphics2D)g).setStroke(stroke);

         g.setColor( WorkflowConstant.ITEM_SELECTION_COLOR);
         g.drawArc( px, py, width, height, 0, 360);
         stroke = new BasicStroke(1.0f);
         ((Graphics2D)g).setStroke(stroke);
      }
      g.setColor( getBackground());
      g.fillArc( px, py, width, height, 0, 360);
      g.setColor( WorkflowConstant.NORMAL_ITEM_FORGROUND);
      g.drawArc( px, py, width, height, 0, 360);
      ((Graphics2D)g).setStroke( new BasicStroke( 0.25f));
      // A thinner ring 2 pixels inside the outline.
      g.drawArc( px+2, py+2, width-4, height-4, 0, 360);

      // The inner lines use a brighter shade of the outline color.
      g.setColor( g.getColor().brighter());
      ((Graphics2D)g).setStroke( new BasicStroke( 1.0f));
      g.drawLine( px+10, py+10, px+width-6, py+10);
      g.drawLine( px+10-4, py+height-10, px+width-10, py+height-10);
      g.drawLine( px+10, py+10, px+10, py+height-10);
      // The x position comes from height, so the lines only line up while the figure stays square,
      // as its fixed 40 by 40 size keeps it.
      g.drawLine( px+height-10, py+10, px+height-10, py+height-10);


      if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING
                                        , RenderingHints.VALUE_ANTIALIAS_DEFAULT);
      }
   }
}
