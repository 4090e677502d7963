/*
 * A workflow's start point shown as a 40 by 40 diagram figure whose inherited rectangle fields
 * hold its position. setBounds, translate and snapTo each clamp the corner to non-negative
 * coordinates and then write it to the Workflow as its start location, which keeps the figure and
 * the model in step. Links attach on a circle inside the square. rollover and endRollover record
 * whether connection arrows should be offered, and this state is kept for painting.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Figure;
import ch.dunes.model.workflow.Workflow;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public class StartFigure  extends Rectangle2D.Double  implements Cloneable, Figure, Serializable, SnapableFigure, IRolloverable {
    
    /**
     * Shared with the model: every move of this figure is written into it as the start location.
     */
    private Workflow workflow;
    
    public static final int ROLLOVER_NONE = 0;
    public static final int ROLLOVER_TRUE = 1;
    
    
    /**
     * Transient, so a deserialized figure starts at 0, which is ROLLOVER_NONE.
     */
    private transient int rolloverPosition;

    
    /** Creates a new instance */
    public StartFigure(Workflow wf) {
        workflow = wf;
        // The width and height passed here are ignored, because setBounds replaces them with the
        // preferred 40 by 40. This call also writes the start location straight back to the
        // workflow.
        setBounds(workflow.getStartX(), workflow.getStartY(), 0, 0);
    }
    
    /**
     * Leaves the rectangle at zero size until setBounds is called, and builds a workflow from
     * nulls so updateWorkflow still has a model to write to.
     */
    public StartFigure() {
        workflow = new Workflow(null, null);
    }

    
    public static double getPreferedWidth() {
        return 40;
    }
    
    public double getPreferedHeight() {
        return 40;
    }
        
    /**
     * Only the position comes from the arguments; the size always becomes the preferred size.
     */
    public void setBounds(double x, double y, double w, double h){
        this.x = x;
        this.y = y;
        this.width = getPreferedWidth();
        this.height = getPreferedHeight();
        checkBounds();
        updateWorkflow();
    }
    
    public void translate(double x, double y){
        this.x+=x;
        this.y+=y;
        checkBounds();
        updateWorkflow();
    }
    
    /**
     * Clamps only the top-left corner; there is no upper limit.
     */
    protected void checkBounds(){
        if(x<0) x=0;
        if(y<0) y=0;
    }
    
    private void updateWorkflow(){
        workflow.setStartLocation(x, y);
    }
    

    /////////////////////////// Icon Implementation ///////////////////
    
    
     public Point2D getAnchor(Point2D pt){
        // Anchor and center are the same point, the middle of the square.
        if(pt==null) return new Point2D.Double(this.getCenterX(),this.getCenterY());
        pt.setLocation(this.getCenterX(),this.getCenterY());
        return pt;
    }
    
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
     * Finds where a link from ptFrom meets this figure. A point inside the bounds is returned
     * unchanged; otherwise the result lies on a circle of radius width/2 minus 6 around the
     * center, in the direction of ptFrom. At the preferred width the radius is 14, so a point
     * straight to the right gives (centerX + 14, centerY).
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
        
        //draw on circular path only 
        double alpha = (Math.PI/2);
        /* factorX, factorY are:
         *  1 or -1 decending on the location of the point to the circles center
         *
         */
        double factorX = 1, factorY = 1; 
        // atan only covers -90 to 90 degrees, so for points on the left the angle is mirrored and
        // factorX flips the x offset. Example: dx = -1, dy = 1 gives atan(-1) = -45 degrees, alpha
        // = 45 degrees, and the result is the center plus (-0.707r, 0.707r), down and to the left.
        if(dx>0){
            alpha = Math.atan( dy / dx);
            factorX = 1; 
        }else if(dx<0){
            alpha = -1*(Math.atan( dy / dx));
            factorX = -1;
        }
        
        // Straight above or below, alpha stays at 90 degrees (cos 0, sin 1), so only factorY
        // decides whether the point lies above the center (dy negative) or below it.
        if(dx==0 && dy<0){
            factorY = -1;
        }
        
        double r = (getWidth()/2.0)-6; 
           
        double mx = r * Math.cos(alpha);
        double my = r * Math.sin(alpha);
        double A = centerX + mx*factorX;
        double B = centerY + my*factorY;  
           
        if(pt==null) return new Point2D.Double(A,B);
        pt.setLocation(A,B);
        return pt;
    }
    
   private static int figureId = 0;
 
  /**
   * Each new instance takes the class hash plus a counter shared by all start figures, so every
   * instance gets its own value.
   */
  private static int generateLocalHash(){
        Class c = StartFigure.class;
        return c.hashCode()+figureId++;
    }

  
 /**
  * Among start figures, equality is decided by hashCode alone. A clone made through
  * Rectangle2D.clone copies hash and so equals its source.
  */
 public boolean equals(Object obj){
        if(!(obj instanceof StartFigure)) return false;
        return hashCode()==obj.hashCode();
    }
    
 private int hash = generateLocalHash();
   
 public int hashCode(){
     return hash;
 }
 
  public Workflow getWorkflow() {
       return workflow;
       
   }
  
  /**
   * x rounds to the nearest grid multiple, and an exact half rounds down. With grid 10, x 27 gives
   * 30 and x 23 gives 20.
   */
  public void snapTo(double grid){
      double modX = x % grid;
      if(modX!=0){
          if(modX>grid/2){
              x += (grid-modX);
          } else {
              x -= modX;
          }
      }
      
      // y is shifted by half a grid before the remainder is taken, so it lands on the half-grid
      // lines. With grid 10, y 23 gives remainder 8 and becomes 25, and y 18 gives remainder 3 and
      // becomes 15.
      double modY = (y+grid/2) % grid;
      if(modY!=0){
          if(modY>grid/2){
              y += (grid-modY);
          }else{
              y -= modY;
          }
      }
      checkBounds();
      updateWorkflow();
  }
  
  public void setRolloverPosition(int val){
      rolloverPosition = val;
  }
  
  public int getRolloverPosition(){
      return rolloverPosition;
  }
  
    public void rollover(Point2D pt, InputEvent e, WorkflowView workflowView) {
     // Arrows are offered while the platform menu shortcut key is held down, or whenever the view
     // has direct connections enabled.
     boolean displayArrows = ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) > 0);          
     displayArrows = displayArrows || workflowView.isDirectConnectionEnabled();
     
          if( displayArrows ){
              setRolloverPosition(StartFigure.ROLLOVER_TRUE);
          } else {
              setRolloverPosition(StartFigure.ROLLOVER_NONE);
          }
  }
  
  public void endRollover() {
      setRolloverPosition(StartFigure.ROLLOVER_NONE);
  }
      
}
