/*
 * Models a fixed 120 by 20 box figure for a link workflow item. Anchor and center both report the
 * box center. getConnection returns where the line from the center toward an outside point leaves
 * the box, or the point itself when it lies inside. Each instance gets a hash from a static
 * counter when it is built, and equals compares only those hashes. clone wraps the item's clone in
 * a new figure with a fresh hash.
 */
package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItemLink;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class WorkflowLinkFigure extends WorkflowItemFigure implements
	ISingleOutputFigure {

    public WorkflowLinkFigure(WorkflowItemLink wi) {
	super(wi);
    }


    @Override
    public double getPreferedHeight() {
	return 20.0;
    }


    @Override
    public double getPreferedWidth() {
	return 120.0;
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

	double right = x + width - 1;    
	double bottom = y + height - 1;    
	double centerX = getCenterX();
	double centerY = getCenterY();

	double dx = ptFrom.getX() - centerX; // Vector ptFrom
	double dy = ptFrom.getY() - centerY; // relative to center

	// s and t are the ray parameters at which the line from the center toward ptFrom meets a
	// vertical or a horizontal edge. Infinity rules out an edge the line runs parallel to, and the
	// smaller value is the edge reached first.
	double s, t;

	if( dx > 0 ) { 
	    s = (right - centerX) / dx;
	} else if( dx < 0 ) {
	    s = (x - centerX) / dx;
	} else {
	    s = java.lang.Double.POSITIVE_INFINITY;
	}

	if( dy < 0 ) {                    
	    t = (y - centerY ) / dy;
	} else if( dy > 0 ) { 
	    t = (bottom - centerY) / dy;
	} else {
	    t = java.lang.Double.POSITIVE_INFINITY;
	}

	double connX, connY;

	// Take x = 0, y = 0, width 120 and height 20 with the center at (60, 10), and ptFrom at (260,
	// 10). Then s = 59/200 = 0.295 and t is infinite, so the point is (119, 10).
	if( s < t ) {                    
	    connX = centerX + s * dx;     
	    connY = centerY + s * dy;     
	} else {
	    connX = centerX + t * dx;     
	    connY = centerY + t * dy;     
	}      

	if( pt == null ) {                    
	    pt = new Point2D.Double(connX, connY);  
	    return pt;                       
	}

	pt.setLocation(connX, connY);

	return pt;
    }


    public Point2D getAnchor(Point2D pt) {
	if(pt==null){
	    return new Point2D.Double(getCenterX(),getCenterY()); 
	}
	pt.setLocation(getCenterX(),getCenterY());
	return pt;
    }
    
    private static int generateLocalHash(){
	Class c = WorkflowLinkFigure.class;
	return c.hashCode() + figureId++;	
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof WorkflowLinkFigure && this.hashCode() == obj.hashCode();
    }
    
    private static int figureId = 0;
    private int hash = generateLocalHash();
    @Override
    public int hashCode() {
        return hash;
    }     
    
    /**
     * Does nothing when the figure has no item.
     */
    public void setTitle(String value){
	if ( getWorkflowItem() != null) 	
	    getWorkflowItem().setDisplayName(value);
    }  
    
    @Override	
    public Object clone(){
	WorkflowItemLink item = (WorkflowItemLink) getWorkflowItem();
	WorkflowItemLink newWI = (WorkflowItemLink) item.clone();
	return new WorkflowLinkFigure(newWI);
    }    
}
