package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.figures.PolyLink;
import ch.dunes.gui.workflow.util.WorkflowLayouter;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;

import java.awt.geom.Point2D;

/**
 * This class represents a link between two items associated with each other by a workflow transition.
 */

public class ItemLink extends PolyLink {
	
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_CATCH = -2;
	public static final int TYPE_TRUE = 1;
	public static final int TYPE_FALSE = -1;
	
	public static final int DRAW_DIRECT = 0;
	public static final int DRAW_RIGHTS = 1;

	public int type;
	public int draw;
	
	public ItemLink(Figure source, Figure sink, int type, int draw) {
		super(source, sink);
		this.type = type;
		this.draw = draw;
		updatePath(null, false);
	}

	public int getType() {
		return type;
	}
	
	/**
	 * Set the type of this link. There are four possible types:
	 * <ul>
	 * <li>{@link #TYPE_CATCH}: a link to a transition item that might catch an unhandled exception.</li>
	 * <li>{@link #TYPE_FALSE}: a link associating the last item this leads to with the false result of a condition</li>
	 * <li>{@link #TYPE_TRUE}: a link associating the last item this leads to with the true result of a condition</li>
	 * <li>{@link #TYPE_NORMAL} a link associating the last item this leads to with its normal outcome</li>
	 * </ul>
	 * @param type the new type value. Has to be one of {@link #TYPE_CATCH}, {@link #TYPE_FALSE}, {@link #TYPE_TRUE} or {@link #TYPE_NORMAL}.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Set the link's sink (the diagram element this link leads to). Update the line's path according to the new sink.
	 * If the new sink is <code>null</code>, the link will be undefined afterwards.
	 * @param figure the new sink of this link
	 */
	public Figure setSink(Figure figure) {
		Figure f = super.setSink(figure);
		updatePath(null, false);
		return f;
	}
	
	/**
	 * Set this link's source  (the diagram element this link leaves). Update the line's path according to the new source.
	 * If the new source is <code>null</code>, the link will be undefined afterwords.
	 * @param figure the new source of this line
	 */
	public Figure setSource(Figure figure) {
		Figure f = super.setSource(figure);
		updatePath(null, false);
		return f;
	}
	
	/**
	 * Each call resets the path to a straight line; bends are added only on a final update and
	 * when draw is not DRAW_DIRECT.
	 */
	public void updatePath(Diagram diagram, boolean finalUpdate) {
		Point2D startPoint = getP1();
		Point2D endPoint = getP2();
		
		setLine(startPoint, endPoint);
		
		if (this.getDraw() == DRAW_DIRECT)
			return;
		
		if (finalUpdate) {
			boolean sinkOnTop = endPoint.getY() < startPoint.getY();
			boolean sinkOnBottom = endPoint.getY() > startPoint.getY();
			if (sinkOnTop) {
				double dx = 0.0; 
				double dy = endPoint.getY() - startPoint.getY();
				double offY1 = Math.round(dy/(double)2);
				double offY2 = Math.round(dy - offY1);
				// pos picks the side for the detour: TRUE goes left, FALSE and CATCH right, NORMAL
				// toward the sink.
				int pos = 0;
				if (type == TYPE_TRUE)
					pos = -1;
				else if (type == TYPE_FALSE)
					pos = 1;
				else if(type == TYPE_CATCH)
					pos = 1;
				else if (type == TYPE_NORMAL) {
					pos = endPoint.getX() > startPoint.getX() ? 1 : -1;
				}
				if (pos == -1) {
					dx = Math.min(endPoint.getX(), startPoint.getX());
					dx -= getSource().getBounds().getWidth()/2.0 + 30;
				}
				else if (pos == 1) {
					// Example: endpoints at x 100 and 160, source width 40: dx is 160 + 20 + 30 =
					// 210.
					dx = Math.max(endPoint.getX(), startPoint.getX());
					dx += getSource().getBounds().getWidth()/2.0 + 30;
				}
				
				double gap = 0;
				if (pos == 1)
					gap = endPoint.getX() - (startPoint.getX() + getSource().getBounds().getWidth());
				else
					gap = startPoint.getX() - (endPoint.getX() + getSource().getBounds().getWidth());
				
				// gap is the horizontal distance beyond one source width; a NORMAL link with more
				// than 40 runs its vertical leg midway instead.
				if (type == TYPE_NORMAL && gap > 40)
					dx = (startPoint.getX() + endPoint.getX())/2.0;
				
				split(0, dx, endPoint.getY());
				split(0, dx, startPoint.getY());
			}
			else if (sinkOnBottom) {
				double dx = startPoint.getX();
				double dy = endPoint.getY() - startPoint.getY();
				// offY1 rounds half of dy up and offY2 takes the rest: dy of 51 gives 26 and 25.
				double offY1 = Math.round(dy/(double)2);
				double offY2 = Math.round(dy - offY1);
				split(0, endPoint.getX(), endPoint.getY()-offY2);
				// TRUE bends a quarter source width to the left, FALSE and CATCH to the right,
				// NORMAL stays straight below.
				if (type == TYPE_TRUE)
					dx -= getSource().getBounds().getWidth()/4.0;
				else if (type == TYPE_FALSE)
					dx += getSource().getBounds().getWidth()/4.0;
				else if(type == TYPE_CATCH)
					dx += getSource().getBounds().getWidth()/4.0;
				
				split(0, dx, startPoint.getY()+offY1);
				split(0, dx, startPoint.getY());
			}
			
			if (WorkflowLayouter.isLinkIntersectiongFigures(diagram, this)){
			}			
		}	
	}
    
    /**
     * A FALSE link requires a condition item as source; TRUE and NORMAL both set the out item.
     */
    public void connectModel(){
    	Figure src = getSource();
    	Figure trg = getSink();
    	if (src instanceof WorkflowItemFigure && trg instanceof WorkflowItemFigure){
			WorkflowItem srcItem= ((WorkflowItemFigure)src).getWorkflowItem();
    		WorkflowItem trgItem= ((WorkflowItemFigure)trg).getWorkflowItem();
    		if (this.getType() == ItemLink.TYPE_FALSE) // condition else target
    			((WorkflowItemCondition)srcItem).setAltOutItem(trgItem);
    		else if (this.getType() == ItemLink.TYPE_CATCH)//exceptionItem
				srcItem.setCatchItem(trgItem);
    		else
    			srcItem.setOutItem(trgItem);
    	}
		// With a start figure as source, the sink must be a WorkflowItemFigure; its item becomes
		// the workflow root by name.
		if (src instanceof StartFigure){
			WorkflowItem trgItem= ((WorkflowItemFigure)trg).getWorkflowItem();
			trgItem.getWorkflow().setRootItemName(trgItem.getName());
		}
    }
    
    public int getDraw() {
    	return this.draw;
    }

    public void setDraw(int draw) {
    	this.draw = draw;
    }
	
	private static int generateLocalHash(){
		Class c = ItemLink.class;
		return c.hashCode()+ (figureId++);
	}
	
	private static int figureId = 0;
	private int hash = generateLocalHash();
	public int hashCode(){
		return hash;
	}
	
}
