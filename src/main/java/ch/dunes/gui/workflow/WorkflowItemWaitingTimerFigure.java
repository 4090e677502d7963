/*
 * Describes a fixed 40 by 40 diagram figure for a waiting-timer workflow item, whose position
 * fields x and y come from WorkflowItemFigure. Anchor and center both report the figure's center.
 * getConnection places link ends on a circle inside the bounds. snapTo moves the figure onto a
 * grid, then re-checks its bounds and pushes the position to the item. Each instance takes its own
 * hash from a static counter when it is built, and equality compares that hash alone.
 */
package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class WorkflowItemWaitingTimerFigure extends WorkflowItemFigure implements
	ISingleOutputFigure {
    
    private static final long serialVersionUID = 1L;

    public WorkflowItemWaitingTimerFigure(WorkflowItem wi) {
	super(wi);
    }

    @Override
    public double getPreferedWidth() {
	return 40.0;
    }

    @Override
    public double getPreferedHeight() {
	return 40.0;
    }

    public Point2D getAnchor(Point2D pt) {
	if(pt==null){
	    return new Point2D.Double(getCenterX(),getCenterY()); 
	}
	pt.setLocation(getCenterX(),getCenterY());
	return pt;
    }

    @Override
    public Rectangle2D getBounds2D(Rectangle2D rc) {
	 
	if( rc == null ){
	    return getBounds2D();
	}

	rc.setRect( x, y, getPreferedWidth(), getPreferedHeight() );

	return rc;	
    }

    @Override
    public Point2D getCenter(Point2D pt) {
	if(pt==null){
	    return new Point2D.Double(getCenterX(),getCenterY());
	}
	pt.setLocation(getCenterX(),getCenterY());
	return pt;
    }

    @Override
    public Point2D getConnection(Point2D ptFrom, Point2D pt) {
	if( contains(ptFrom ) ) { // Guard against case of ptFrom inside this
                                    // figure
	    if (pt == null) {
		pt = new Point2D.Double(); // Create a new instance of pt
		                                
	    } 
	    pt.setLocation(ptFrom); // Return "ptFrom" if it is inside this
		                                // figure
	    return pt;                       
	}

	double centerX = getCenterX();
	double centerY = getCenterY();

	double dx = ptFrom.getX() - centerX; // Vector ptFrom
	double dy = ptFrom.getY() - centerY; // relative to center

	// The defaults cover dx == 0: alpha = PI/2 puts the point straight below the center, and
	// factorY flips it above when dy < 0. For dx < 0 the angle is negated and mirrored through
	// factorX. For example, dx = -10 and dy = 10 give atan(-1) = -PI/4, so alpha = PI/4 and the
	// point lands left of and below the center.
	double alpha = Math.PI/2;
	double factorX = 1; 
	double factorY = 1;
	if( dx > 0 ) { 
	    alpha = Math.atan(dy / dx);
	    factorX = 1;
	} else if( dx < 0 ) {
	    alpha = - Math.atan(dy / dx);
	    factorX = -1;
	}          
	if( dx == 0 && dy < 0){
	    factorY = -1;
	}
	
	// The radius is half the width less 7, the inset of the circle the renderer draws. At width 40
	// that is 13, so a source straight to the right (dy = 0) yields centerX + 13.
	double r = (getWidth() /2) - 7;
	double mx = r * Math.cos(alpha); 
	double my = r * Math.sin(alpha);

        double connX = centerX + (mx * factorX);  
	double connY = centerY + (my* factorY);

	if( pt == null ) {                    
	    pt = new Point2D.Double(connX, connY);  
	    return pt;                       
	}

	pt.setLocation(connX, connY);

	return pt;
    }

    @Override
    public void snapTo(double grid) {
	// Rounds x to the nearest multiple of grid, and a remainder of exactly half rounds down. For
	// example, grid 10 and x = 17 give modX 7 > 5, so x becomes 20.
	double modX = x % grid;
	if(modX != 0.0) { // Not already on grid
	    if(modX > (grid/2)) {
		x = x + (grid-modX);
	    } else {
		x = x - modX;
	    }
	}
	// Y is aligned so that y + grid/2, not y itself, lies on a grid line. With grid 10 and y = 12,
	// modY = 7 > 5, so y becomes 15 and y + 5 = 20.
	double modY = (y + grid/2)% grid;
	if(modY != 0.0) { // Not already on grid
	    if(modY > (grid/2)) {
		y = y + (grid-modY);
	    } else {
		y = y - modY;
	    }
	}
	checkBounds();
        updateItem();
    }
    
    /**
     * Adds a static counter, which grows on each construction, to the class hash. Instances made
     * in one run therefore get different hashes, and equals matches only an object carrying the
     * same hash.
     */
    private static int generateLocalHash(){
	Class c = WorkflowItemWaitingTimerFigure.class;
	return c.hashCode() + figureId++;	
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof WorkflowItemWaitingTimerFigure && this.hashCode() == obj.hashCode();
    }
    
    private static int figureId = 0;
    private int hash = generateLocalHash();
    @Override
    public int hashCode() {
        return hash;
    }             
    
    @Override
    public Object clone(){
	WorkflowItemWaitingTimer item = (WorkflowItemWaitingTimer) getWorkflowItem();
	WorkflowItemWaitingTimer newWI = (WorkflowItemWaitingTimer) item.clone();
	return new WorkflowItemWaitingTimerFigure(newWI);
    }
    
}
