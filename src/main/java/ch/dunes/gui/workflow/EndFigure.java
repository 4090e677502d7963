/*
 * Draws a workflow end item as a fixed 40 by 40 round figure. Methods that return a position fill
 * the point or rectangle the caller passes in, or create a new one when given null. getConnection
 * places each link end on the drawn circle, and snapTo moves x and y onto the grid before calling
 * checkBounds and updateItem. Every instance takes its hash from a static per-class counter when
 * it is built, and equals and hashCode both use that hash.
 */
package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A {@link ch.dunes.diagram.Figure} displaying a workflow end item ({@link ch.dunes.model.workflow.WorkflowItemEnd}) in a {@link ch.dunes.diagram.Diagram} displaying a workflow.
 */
public class EndFigure extends WorkflowItemFigure {

	/**
	 * Create a new figure for an end item.
	 * @param wi the workflow item this figure displays.
	 */
	public EndFigure(WorkflowItem wi){
		super(wi);
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.diagram.Figure#getPreferedWidth()
	 */
	public double getPreferedWidth() {
		return 40;
	}
	/* (non-Javadoc)
	 * @see ch.dunes.diagram.Figure#getPreferedHeight()
	 */
	public double getPreferedHeight() {
		return 40;
	}
	
	public Point2D getAnchor(Point2D pt) {
		if (pt == null)
			return new Point2D.Double(getCenterX(), getCenterY());
		pt.setLocation(getCenterX(), getCenterY());
		return pt;
	}
	/* (non-Javadoc)
	 * @see ch.dunes.diagram.Figure#getBounds2D(java.awt.geom.Rectangle2D)
	 */
	public Rectangle2D getBounds2D(Rectangle2D rc) {
		if (rc == null)
			return getBounds2D();
		
		// The size comes from the preferred 40 by 40, not from the width and height fields.
		rc.setRect(x, y, getPreferedWidth(), getPreferedHeight());
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.diagram.Figure#getCenter()
	 */
	public Point2D getCenter(Point2D pt) {
		if (pt == null)
			return new Point2D.Double(getCenterX(), getCenterY());
		
		pt.setLocation(getCenterX(), getCenterY());
		return pt;
	}
	
	
	public Point2D getConnection(Point2D ptFrom, Point2D pt) {
		// A point already inside the figure is copied out unchanged, so a link ending inside the
		// figure is not moved to the circle.
		if(contains(ptFrom)) {
			if (pt == null)
				pt = new Point2D.Double();
			pt.setLocation(ptFrom);
			return pt;
		}
		double right = x+width-1;
		double bottom = this.y+height-1;
		double centerX = this.getCenterX();
		double centerY = this.getCenterY();
		
		double dx = ptFrom.getX() - centerX;
		double dy = ptFrom.getY() - centerY;
		double alpha = Math.PI/2;
		double factorX = 1;
		double factorY = 1;
		
		// The angle is folded into the right half-plane and factorX restores the side. For dx =
		// -10 and dy = 10, atan(-1) = -π/4 is negated to π/4, which gives a point left of and
		// below the center. When dx = 0 the angle stays π/2 and factorY picks above or below.
		if (dx > 0) {
			alpha = Math.atan(dy/dx);
			factorX = 1;
		}
		else if(dx < 0){
			alpha = -Math.atan(dy/dx);
			factorX = -1;
		}
		if (dx == 0 && dy < 0)
			factorY = -1;
		
		// The radius of the circle the renderer draws, which sits 7 pixels in from each side, so a
		// 40-wide figure gives r = 13.
		double r = this.getWidth()/2 - 7;
		
		double mx = r * Math.cos(alpha);
		double my = r * Math.sin(alpha);
		
		double anchorX = centerX + mx * factorX;
		double anchorY = centerY + my * factorY;
		
		if (pt == null)
			return new Point2D.Double(anchorX, anchorY);
		
		pt.setLocation(anchorX, anchorY);
		return pt;
	}
	/* (non-Javadoc)
	 * @see ch.dunes.diagram.Figure#snapTo(double)
	 */
	public void snapTo(double grid) {
		double modX = (x % grid);
		if (modX != 0) {
			if (modX > grid/2)
				x += (grid - modX);
			else
				x-= modX;
		}
		// y is snapped with a half-grid offset, so it lands midway between grid lines. With grid
		// 10, y = 23 gives modY = 8 and y moves to 25. A remainder of exactly half a grid rounds
		// down, for x as well as y.
		double modY = ((y+grid/2) % grid);
		if (modY != 0) {
			if (modY > grid/2)
				y += (grid - modY);
			else
				y-= modY;
		}
		checkBounds();
		updateItem();
	}
	
	private static int generateLocalHash(){
		Class c = EndFigure.class;
		return c.hashCode()+(figureId++);
	}
	
	/**
	 * Among end figures, equality rests on hash codes alone, which come from a per-class counter.
	 */
	public boolean equals(Object obj){
		return (obj instanceof EndFigure && this.hashCode() == obj.hashCode());
	}
	
	private static int figureId = 0;
	private int hash = generateLocalHash();
	public int hashCode(){
		return hash;
	}
	
	/**
	 * The copy wraps a cloned item and draws a fresh counter hash, so it never equals this figure.
	 */
	public Object clone()
	{
		WorkflowItemEnd item = (WorkflowItemEnd)getWorkflowItem();
		WorkflowItemEnd newWI = (WorkflowItemEnd)item.clone();
		return new EndFigure(newWI);
	}

}
