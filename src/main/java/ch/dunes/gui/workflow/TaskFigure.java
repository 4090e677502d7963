/*
 * A workflow task shown as a 120 by 20 rectangle built on WorkflowItemFigure. A link meets it
 * where the line from its center toward the link's other end crosses the rectangle's edge; the
 * anchor and center are the middle of the box. Each instance gets its own hash from a class-wide
 * counter, and that hash alone decides equality. clone copies the workflow item, so the copy is a
 * separate figure with a new hash.
 */
package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItemTask;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class TaskFigure extends WorkflowItemFigure implements ISingleOutputFigure {

   
     public TaskFigure(WorkflowItemTask wi){
        super(wi);
     }
         
    public double getPreferedHeight() {
        return 20;
    }   

    public double getPreferedWidth() {
        return 120;
    }
    
    
     /////////////////////////// Icon Implementation ///////////////////
    
    
       
    public Rectangle2D getBounds2D(Rectangle2D rc){
        if(rc==null) return getBounds2D();
        rc.setRect(x,y,getPreferedWidth(),getPreferedHeight());
        return rc;
    }
    
    public Point2D getCenter(Point2D pt){
        if(pt==null) return new Point2D.Double(this.getCenterX(),this.getCenterY());
        pt.setLocation(this.getCenterX(),this.getCenterY());
        return pt;
    }


    /**
     * A point inside the box is returned as is. Otherwise s and t measure how far along the ray
     * from the center to ptFrom the vertical and the horizontal edges lie, and the nearer one
     * gives the crossing point.
     */
    public Point2D getConnection(Point2D ptFrom, Point2D pt){
        if (contains(ptFrom)) {
            if(pt==null) pt = new Point2D.Double();
            pt.setLocation(ptFrom);
            return pt;
        }
        double right = this.x+this.width-1;
        double bottom = this.y+this.height-1;
        double centerX = this.getCenterX();
        double centerY = this.getCenterY();
        double dx = ptFrom.getX() - centerX;
        double dy = ptFrom.getY() - centerY;    

         double s;
        if( dx > 0 ){
            s = (right-centerX)/dx;
        } else if( dx < 0 ){
            s = (x-centerX)/dx;
        } else {
            // A zero offset never reaches that pair of edges, so infinity lets the other parameter
            // win.
            s = java.lang.Double.POSITIVE_INFINITY;
        }
        double t;
        if( dy < 0 ) {
            t = (y-centerY)/dy;
        } else if( dy > 0 ) {
            t = (bottom-centerY)/dy;
        } else {
            t = java.lang.Double.POSITIVE_INFINITY;
        }
        // Example: a box at (0, 0) sized 120 by 20 has center (60, 10). For ptFrom (260, 110), s =
        // 59/200 = 0.295 and t = 9/100 = 0.09, so t wins and the point is (78, 19) on the bottom
        // edge.
        double A = (s < t) ? centerX+s*dx : centerX+t*dx;
        double B = (s < t) ? centerY+s*dy : centerY+t*dy;
           
        if(pt==null) return new Point2D.Double(A,B);
        pt.setLocation(A,B);
        return pt;
    }
    
     public Point2D getAnchor(Point2D pt){
        if(pt==null) return new Point2D.Double(this.getCenterX(),this.getCenterY());
        pt.setLocation(this.getCenterX(),this.getCenterY());
        return pt;
    }
    
    
   private static int figureId = 0;
 
  private static int generateLocalHash(){
        Class c = TaskFigure.class;
        return c.hashCode()+figureId++;
    }

  
  /**
   * Among task figures, equality is decided by hashCode alone.
   */
  public boolean equals(Object obj){
        if(!(obj instanceof TaskFigure)) return false;
        return hashCode()==obj.hashCode();
    }
    
 private int hash = generateLocalHash();
   
 public int hashCode(){
     return hash;
 }
 
 /**
  * Does nothing when the figure has no workflow item.
  */
 public void setTitle(String value){
     if( getWorkflowItem() != null ){
         getWorkflowItem().setDisplayName(value);
     }
 }
   /**
    * The new figure wraps a clone of the item and gets a fresh hash from its field initializer, so
    * by equals it is not equal to this one.
    */
   public Object clone(){
         WorkflowItemTask item = (WorkflowItemTask)getWorkflowItem();
         WorkflowItemTask newWI = (WorkflowItemTask)item.clone();
         return new TaskFigure(newWI);
     }
}
