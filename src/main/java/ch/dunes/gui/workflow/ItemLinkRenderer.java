/*
 * Paints a workflow link (a PolyLink) as a Swing renderer component. The diagram first calls
 * getRendererComponent, which stores the figure, diagram and selection flag, and then paints the
 * returned component; paintComponent reads that stored state back. Each pass draws the first
 * segment from the source's connection point and the last segment into the sink's connection
 * point, with rotated endpoint shapes at both ends, then the middle segments, all shifted by the
 * component's own position. Colour and dash pattern come from the ItemLink type. When the link is
 * selected, a wide translucent blue pass is painted first, under the normal one.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.diagram.figures.PolyLink;
import ch.dunes.diagram.shape.ArrowHead;
import ch.dunes.gui.ColorHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class ItemLinkRenderer extends JComponent implements FigureRenderer
{
	/**
	 * Rotation reused for both endpoint shapes; setToRotation overwrites it on each use, so
	 * nothing carries over between endpoints or paints.
	 */
	protected AffineTransform at = new AffineTransform();
	
	/**
	 * Passed to getSourceEndpoint and getSinkEndpoint as the path to reuse; nothing in this class
	 * assigns it, so createRoundedHead receives null and allocates a new path.
	 */
	protected GeneralPath path = null;

	/**
	 * Scratch points passed back into getPN and getConnection: p2 holds the neighbouring polyline
	 * point and p1 the connection point on the source or sink figure toward it.
	 */
	protected Point2D p1, p2;
	
	/**
	 * Set by getRendererComponent and read during painting, so that call must come before each
	 * paint.
	 */
	private Figure lastFigure = null;
	
	private Diagram lastDiagram = null;

    /**
     * Adds the highlight pass in paintComponent and enlarges the sink arrow from 7 to 9.
     */
    private boolean selected;
	
	public ItemLinkRenderer()
	{
		super();
	}
	
	/**
	 * Registers defaults for the link foreground and background keys when the class loads.
	 */
	static
	{
		UIManager.put("link.foreground", Color.black);
		UIManager.put("link.background", Color.white);
	}

	/**
	 * @see ch.dunes.diagram.FigureRenderer#getDecoratedBounds(ch.dunes.diagram.Diagram, ch.dunes.diagram.Figure, java.awt.geom.Rectangle2D)
	 */
	public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rcBounds)
	{
		// For example, bounds (10,20,100,50) with an expansion of 9 become (1,11,118,68), leaving
		// room for endpoint heads and thick strokes.
		double expansion = getExpansion();
		// The returned rectangle, not necessarily the argument, is the one that is widened and
		// returned.
		rcBounds = figure.getBounds2D(rcBounds);
		rcBounds.setFrame(
			rcBounds.getX()-expansion,
			rcBounds.getY()-expansion,
			rcBounds.getWidth()+2*expansion,
			rcBounds.getHeight()+2*expansion);
		return rcBounds;
	}

	/**
	 * Margin in pixels added on every side by getDecoratedBounds; subclasses may override it.
	 */
	protected double getExpansion()
	{
		return 9.0;
	}
	
	/**
	 * Repaint the link image 
	 * 
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	public void paintComponent(Graphics g)
	{
		// Assumes every figure given to this renderer is a PolyLink; with a null figure nothing is
		// drawn, but the stroke is still reset at the end.
		PolyLink link = (PolyLink)getFigure();
		
		Graphics2D g2 = (Graphics2D)g;
        // Boolean.getBoolean reads a system property, so antialiasing is on only when
        // ch.dunes.gui.antialiasing is set to "true".
        if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
 	    
		Stroke stroke = new BasicStroke(1);
		
		// when selected, a first pass (z == -1) paints the selection highlight
		for (int z=selected ? -1 : 0; z<1 ; z++)
		{
			if (link!=null)
			{
				// Link points are in diagram coordinates; subtracting this component's own
				// position turns them into painting coordinates.
				double dx = getX();
				double dy = getY();
			    
				{
				
				    // The foreground colour applies only to links that are not ItemLinks; the
				    // switch below replaces it for ItemLinks.
				    g2.setPaint(getForeground());
				    
					if (link instanceof ItemLink)
					{
						// Catch links use a 2px stroke dashed 2 on and 6 off; false links a 1px
						// stroke, 1 on and 3 off; true links a solid darker colour; any other type
						// a solid normal colour.
						switch (((ItemLink)link).getType())
						{
							case ItemLink.TYPE_TRUE:
							    g2.setPaint( WorkflowConstant.ARROW_TRUE_COLOR.darker() );
							    stroke = new BasicStroke(1);
								break;

								
							case ItemLink.TYPE_CATCH:
							    g2.setPaint( WorkflowConstant.ARROW_CATCH_COLOR );
							    stroke = new BasicStroke(2, 
											BasicStroke.CAP_SQUARE, 
											BasicStroke.JOIN_BEVEL, 1, new float[] { 2,6 } , 0);
							    
								break;
							
							case ItemLink.TYPE_FALSE:
							    g2.setPaint( WorkflowConstant.ARROW_FALSE_COLOR.darker() );
							    stroke = new BasicStroke(1);
							    stroke = new BasicStroke(1, 
											BasicStroke.CAP_SQUARE, 
											BasicStroke.JOIN_BEVEL, 1, new float[] { 1,3 } , 0);
								break;
								
							default:
							    g2.setPaint( WorkflowConstant.ARROW_NORMAL_COLOR );
							    stroke = new BasicStroke(1);
								break;
						}
						
					}
					
					// In the highlight pass, the type's colour and stroke are replaced by a 4px
					// blue stroke with alpha 180.
					if (z==-1)
					{
						stroke = new BasicStroke(4);
						g2.setPaint(new Color(50,50,255, 180));
						g2.setStroke(stroke);
					}
					else
					{
					    g2.setStroke(stroke);
					}
					
					// Source side
					
						p2 = link.getPN(1, p2);
						// p2 is point index 1, and the source connection point is computed toward
						// it, so the line leaves the source outline heading to the first bend.
						p1 = link.getSource().getConnection(p2, p1);
						
						double x1 = p1.getX()-dx;
						double x2 = p2.getX()-dx;
						double y1 = p1.getY()-dy;
						double y2 = p2.getY()-dy;
						g2.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
						
						int endX = (int)x1;
						int endY = (int)y1;
						
						// The bend is passed first, so the angle points from the bend to the
						// endpoint; adding π below turns the shape back toward the bend.
						double angle = getSourceAngle(x2, y2, x1, y1); 
	
						
						GeneralPath path;
						// getSourceEndpoint returns a shape only for catch links; for the others
						// it returns null, and the source end gets no shape.
						if ((path=getSourceEndpoint(x1,y1,this.path))!=null)
						{
							// Rotates about (x1,y1) because the endpoint shape is built at that
							// point.
							at.setToRotation(angle+Math.PI,x1,y1);
							paintSourceEndpoint(g2, at, path, z==-1);
						}
					
					// Sink side					
	
						p2 = link.getPN(link.getPointCount()-2, p2);
						// The sink connection is computed toward the second-to-last point, index
						// getPointCount()-2.
						p1 = link.getSink().getConnection(p2, p1);
						
						x1 = p1.getX()-dx;
						x2 = p2.getX()-dx;
						y1 = p1.getY()-dy;
						y2 = p2.getY()-dy;
						
						angle = getSinkAngle(x2, y2, x1, y1); 
						
						// With a single segment, the source-side line already spans the whole
						// link, so this line is drawn only when there are two or more segments.
						if (link.getSegmentCount()>1)
							g2.drawLine((int)x1, (int)y1, (int)x2, (int)y2);;
	

						// The sink always gets an arrow head of size 9 when selected and 7
						// otherwise.
						if ((path=getSinkEndpoint(x1, y1,this.path))!=null)
						{
							at.setToRotation(angle+Math.PI,x1,y1);
							paintSinkEndpoint(g2, at, path, z==-1);
						}
						
	
					// Middle 
					
					for (int i=1; i<link.getSegmentCount()-1 ; i++)
					{
						g2.drawLine(
								(int)(link.getXN(i)-dx),
								(int)(link.getYN(i)-dy),
								(int)(link.getXN(i+1)-dx),
								(int)(link.getYN(i+1)-dy)
							);
					}
				}
			}
		}
	
        // Sets antialiasing back to its default and the stroke back to 1px before the Graphics is
        // handed back.
        if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
		((Graphics2D)g).setStroke(new BasicStroke(1));
		return ;
	}
	
	/**
	 * Transforms the path in place, fills it with the current colour brightened by 0.7 through
	 * ColorHelper, outlines it in the current colour with a 4px or 1px stroke, then restores the
	 * previous stroke.
	 */
	protected void paintSourceEndpoint(Graphics2D g2, AffineTransform at,
			GeneralPath path, boolean selection)
	{
		path.transform(at);

		Stroke old = g2.getStroke();
		if (old==null)
			old=new BasicStroke(1);
		
		if (selection)
			g2.setStroke(new BasicStroke(4));
		else
			g2.setStroke(new BasicStroke(1));
		
		// Reads the colour set in paintComponent, so the fill is a lighter shade of the line
		// colour.
		Color c = g2.getColor();
		g2.setColor(ColorHelper.colorAddingBrightness(c,0.7f));
		g2.fill(path);
		g2.setColor(c);
		g2.draw(path);
		g2.setStroke(old);
	}

	/**
	 * Like paintSourceEndpoint, but catch links fill in the line colour itself; the stroke is
	 * changed only after filling, since fill does not use it.
	 */
	protected void paintSinkEndpoint(Graphics2D g2, AffineTransform at, GeneralPath path, boolean selection)
	{
		path.transform(at);

		Color c = g2.getColor();

		if (getItemLink()==null || getItemLink().getType()!=ItemLink.TYPE_CATCH)
			g2.setColor(ColorHelper.colorAddingBrightness(c,0.7f));
		else
			g2.setColor(c);
		
		g2.fill(path);
		g2.setColor(c);
		
		Stroke old = g2.getStroke();
		if (old==null)
			old=new BasicStroke(1);
		
		if (selection)
			g2.setStroke(new BasicStroke(4));
		else
			g2.setStroke(new BasicStroke(1));
		
		g2.draw(path);
		g2.setStroke(old);
	}

	protected double getSourceAngle(double x1, double y1, double x2, double y2)
	{
		return getAngle(x1,y1,x2, y2);
	}

	protected double getSinkAngle(double x1, double y1, double x2, double y2)
	{
		return getAngle(x1,y1,x2, y2);
	}

	/**
	 * Returns the direction from (x1,y1) to (x2,y2) in screen coordinates; for example (0,0) to
	 * (-10,-10) gives atan(1)=π/4, and since x2<x1 the result is 5π/4.
	 */
	private final double getAngle(double x1, double y1, double x2, double y2)
	{
		if (x2-x1==0)
		{
			double angle = Math.PI/2;
			// With a vertical line, pointing down (y2>y1) gives π/2 and pointing up gives 3π/2,
			// because y grows downward.
			return y2<y1 ? angle + Math.PI : angle;
		}

		double angle = Math.atan( (y1-y2)/(x1-x2));
		// atan covers only -π/2 to π/2, so adding π when x2<x1 gives the directions pointing left.
		return x2<x1 ? angle + Math.PI : angle;
	}
	
	protected GeneralPath getSourceEndpoint(double x, double y, GeneralPath path)
	{
	    if (getItemLink()!=null && getItemLink().getType()==ItemLink.TYPE_CATCH)
	        return createRoundedHead(selected ? 8 : 8, x,y,path);
	    
		return null;
	}
	
    /**
     * Builds a closed lens from two cubic curves: it starts at (x,y), arcs above to (x+size,y) and
     * returns below; for size 8 at (0,0) the control points are (4,-8) and (4,8).
     */
    protected static GeneralPath createRoundedHead(double size , double x , double y, GeneralPath path)
    {
		// A given path is cleared with reset and refilled; otherwise a new path is made.
		if (path==null)
			path = new GeneralPath();
		else
			path.reset();
    	
        double r = size/2;
        x+=r;
        path.moveTo((float)(x-r),(float)y);
        path.curveTo((float)(x-r),(float)y,(float)x,(float)(y-size),(float)(x+r),(float)y);
        path.curveTo((float)(x+r),(float)y,(float)x,(float)(y+size),(float)(x-r),(float)y);
        return path;
    }
    
	protected GeneralPath getSinkEndpoint(double x, double y, GeneralPath path)
	{
	    if (getItemLink()!=null && getItemLink().getType()==ItemLink.TYPE_CATCH)
	        return ArrowHead.createArrowHead((selected ? 9 : 7), 1, x,y,path);

	    return ArrowHead.createArrowHead(selected ? 9 : 7, 1, x,y,path);
	}
	
	public Figure getFigure()
	{
		return lastFigure;
	}
	
	/**
	 * Returns null for figures that are not ItemLinks, which makes the endpoint methods use their
	 * non-catch behaviour.
	 */
	public ItemLink getItemLink()
	{
		if (lastFigure instanceof ItemLink)
			return (ItemLink)lastFigure;
		return null;
	}
	
	public Diagram getDiagram()
	{
		return lastDiagram;
	}
	
	/**
	 * Returns the same shared component for every figure, so each paint must follow its own call;
	 * isMarked is ignored.
	 */
	public Component getRendererComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked)
	{
		this.lastFigure = figure;
		this.lastDiagram = diagram;
		this.selected = isSelected;
		return this;
	}

}
