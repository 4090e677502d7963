/*
 * Models a waiting-event workflow item as a 40 by 40 figure with one output. Connections meet a
 * circle around its center, moves snap to a grid before the item is updated, and each instance
 * takes its identity from a shared counter.
 */
package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class WorkflowItemWaitingEventFigure extends WorkflowItemFigure implements ISingleOutputFigure {

   private static final long serialVersionUID = 1L;

   public WorkflowItemWaitingEventFigure( WorkflowItem wi) {
      super(wi);
   }

   public double getPreferedWidth() {
         return 40;
   }

   public double getPreferedHeight() {
         return 40;
   }

   public Point2D getAnchor(Point2D pt) {
      if( pt == null) {
         return new Point2D.Double(getCenterX(), getCenterY());
      }
      pt.setLocation(getCenterX(), getCenterY());
      return pt;
   }

   /**
    * With a rectangle given, the size is the preferred 40 by 40, whatever the figure's own width.
    */
   public Rectangle2D getBounds2D (Rectangle2D rc) {
      if (rc == null) {
         return getBounds2D();
      } else {
         rc.setRect(this.x, this.y, this.getPreferedWidth(), this.getPreferedHeight());
         return rc;
      }
   }

   public Point2D getCenter(Point2D pt) {
      if(pt == null) {
         return new Point2D.Double(getCenterX(), getCenterY());
      } else {
         pt.setLocation(getCenterX(), getCenterY());
         return pt;
      }
   }

   public Point2D getConnection(Point2D ptFrom, Point2D pt) {
      // A source point inside the figure is returned unchanged, copied into pt.
      if( contains( ptFrom)) {
         if( pt == null) {
            pt = new Point2D.Double();
         }
         pt.setLocation( ptFrom);
         return pt;
      }

      double centerX = getCenterX();
      double centerY = getCenterY();
      double dx = ptFrom.getX() - centerX;
      double dy = ptFrom.getY() - centerY;

      // alpha is the angle to ptFrom folded into the right half; factorX and factorY restore the
      // side. E.g. dx -1, dy 1 gives alpha pi/4 and factorX -1, so the point lands lower left.
      double alpha = Math.PI/2;
      double factorX = 1.0, factorY = 1.0;
      if( dx > 0) {
         alpha = Math.atan( dy/dx);
         factorX = 1.0;
      } else if( dx < 0) {
         alpha = - Math.atan( dy/dx);
         factorX = -1.0;
      }
      if ( dx == 0 && dy < 0)
         factorY = -1.0;
      
      // A figure 40 wide gives r = 13, so a source due right connects at centerX + 13.
      double r = getWidth()/2. - 7;
      double mx = r*Math.cos(alpha);
      double my = r*Math.sin(alpha);
      double A = centerX+mx*factorX;
      double B = centerY+my*factorY;

      if( pt == null) {
         return new Point2D.Double( A, B);
      }
      pt.setLocation( A, B);
      return pt;
   }

   public void snapTo(double grid) {
      // x rounds to the nearest grid multiple, ties rounding down.
      double modX = x % grid;
      if (modX != 0) {
          if (modX > (grid / 2)) {
              x += (grid - modX);
          } else
              x -= modX;
      }
      // The half-grid shift makes y snap to odd half-grid positions: grid 10, y 23 gives modY 8
      // and y 25.
      double modY = (y + grid / 2) % grid;
      if (modY != 0) {
          if (modY > (grid / 2)) {
              y += (grid - modY);
          } else
              y -= modY;
      }
      // Bounds are checked and the item updated only after both coordinates snap.
      checkBounds();
      updateItem(); 
   }

   /**
    * Each call takes the next counter value, so equals matches figures by instance, not by
    * content.
    */
   private static int generateLocalHash() {
      Class c = WorkflowItemWaitingEventFigure.class;
      return c.hashCode() + figureId++;
   }
   @Override
   public boolean equals( Object obj ) {
      return obj instanceof WorkflowItemWaitingEventFigure && hashCode() == obj.hashCode();
   }
   private static int figureId = 0;
   private int hash = generateLocalHash();
   @Override
   public int hashCode() {
      return hash;
   }

   public Object clone() {
      WorkflowItemWaitingEvent item = (WorkflowItemWaitingEvent) (this.getWorkflowItem());
      WorkflowItemWaitingEvent newWI = (WorkflowItemWaitingEvent) (item.clone());

      return new WorkflowItemWaitingEventFigure(newWI);
   }
}
