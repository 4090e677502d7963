/*
 * A rectangle figure for a workflow note that keeps its bounds in step with the note. Every change
 * to position or size goes through checkBounds, which keeps x and y at 0 or more and width and
 * height at 20 or more, and then updateItem, which writes the values back to the note. Each
 * instance gets its own hash from a static counter, and equals compares those hashes. Connection
 * points lie on a circle around the center, and snapping rounds to half the grid size.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Figure;
import ch.dunes.diagram.NoteFigure;
import ch.dunes.gui.ColorHelper;
import ch.dunes.model.workflow.WorkflowNote;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public class WorkflowNoteFigure extends Rectangle2D.Double implements Cloneable,Figure, Serializable,SnapableFigure, NoteFigure
{
	private WorkflowNote workflowNote;

	public WorkflowNoteFigure( WorkflowNote note )
	{
		workflowNote = note;
		// Goes through the clamping setBounds, so a note stored 10 wide is rewritten as 20 wide.
		setBounds(workflowNote.getGraphX(),workflowNote.getGraphY(),workflowNote.getGraphWidth(),workflowNote.getGraphHeight());
	}

	public static double getPreferedWidth()
	{
		return 40.0;
	}
	
	public double getPreferedHeight()
	{
		return 40.0;
	}

	public void setBounds(double x, double y, double w, double h)
	{
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		checkBounds();
		updateItem();
	}

	/**
	 * Moves by a delta and clamps at zero. For example, x = 5 moved by -10 ends at 0, not -5.
	 */
	public void translate(double x, double y)
	{
		this.x += x;
		this.y += y;
		checkBounds();		
		updateItem();
	}

	
	protected void checkBounds()
	{
		if (this.x < 0)
			this.x = 0.0;

		if( this.y < 0 )
			this.y = 0.0;
	
		if( this.width < 20.0 )
			this.width = 20.0;

		if( this.height < 20.0 )
			this.height = 20.0;
		
	}
	
	/**
	 * Runs only after checkBounds, so the note never receives a negative position or a size below
	 * 20.
	 */
	private void updateItem()
	{
		workflowNote.setGraphHeight(getHeight());
		workflowNote.setGraphWidth(getWidth());
		workflowNote.setGraphX(getX());
		workflowNote.setGraphY(getY());
	}

  	/*
  	 * Implementiert die Methode des Interfaces 'Figure' fuer alle 
  	 * die, die nicht speziell ueberschrieben werden
  	 */

 	public Point2D getAnchor(Point2D pt)
 	{
		if( pt == null )
			return new Point2D.Double(getCenterX(),getCenterY());

		pt.setLocation(getCenterX(),getCenterY());
		return pt;
	}


	/*
  	 * Implementiert die Methode des Interfaces 'Figure' fuer alle 
  	 * die, die nicht speziell ueberschrieben werden
  	 */

	public Rectangle2D getBounds2D(Rectangle2D rc)
	{
		// With no target rectangle, a new one is returned.
		if( rc == null )
			return getBounds2D(); 
	
		rc.setRect( x, y, width, height );
		return rc;
	}

	/*
  	 * Implementiert die Methode des Interfaces 'Figure' fuer alle 
  	 * die, die nicht speziell ueberschrieben werden
  	 */

	public Point2D getCenter(Point2D pt)
	{
		if( pt == null )
			return new Point2D.Double(getCenterX(),getCenterY());

		pt.setLocation(getCenterX(),getCenterY());
		return pt;
	}

  	/*
  	 * Implementiert die Methode des Interfaces 'Figure' fuer alle 
  	 * die, die nicht speziell ueberschrieben werden
  	 */

	public Point2D getConnection(Point2D ptFrom, Point2D pt)
	{
		// A point inside the note is returned unchanged. Otherwise the result lies on a circle of
		// radius width/2 - 6 around the center, in the direction of ptFrom; the height plays no
		// part. For example, a 40-wide note centered at (20,20) and ptFrom at (100,20) give alpha
		// = 0 and r = 14, so the result is (34,20). When dx is 0, alpha stays at 90 degrees and
		// factorY picks straight up or straight down.
		if( this.contains(ptFrom) )
		{
			if( pt == null )
				pt = new Point2D.Double();

			pt.setLocation(ptFrom);
			return pt;
		}
		else
		{
			double right = this.x+this.width-1.0;
			double bottom = this.y+this.height-1.0;

			double centerX = this.getCenterX();
			double centerY = this.getCenterY();
			double dx = ptFrom.getX()-centerX;
			double dy = ptFrom.getY()-centerY;

			double alpha = Math.PI/2;
			double factorX = 1.0;
			double factorY = 1.0;
			if( dx > 0.0 )
			{
				alpha = Math.atan( dy/dx );
				factorX = 1.0;
			}
			else  if( dx < 0.0 )
			{
				alpha = -Math.atan( dy/dx );
				factorX = -1.0;
			}
			if( dx == 0.0 && dy < 0.0 )
				factorY = -1.0;

			double r = (this.getWidth() / 2.0)-6.0;

			double mx = r * Math.cos( alpha );
			double my = r * Math.sin( alpha );
			
			double intersectX = centerX+mx*factorX;
			double intersectY = centerY+my*factorY;
			
			if( pt == null )
				return new Point2D.Double(intersectX,intersectY);

			pt.setLocation( intersectX, intersectY );
			return pt;
		}
	}

	private static int generateLocalHash()
	{
		Class c = WorkflowNoteFigure.class;
		// Adds the class hash to a counter that grows with each new instance.
		return c.hashCode()+(figureId++);
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Two figures are equal only when their hashes match, so a clone, which gets a new hash,
		// is never equal to its source.
		return obj instanceof WorkflowNoteFigure && hashCode() == obj.hashCode();		
	}

	private static int figureId=0;
	private int hash = generateLocalHash();

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return hash;
	}

	/**
	 * @return Returns the workflowNote.
	 */
	public WorkflowNote getWorkflowNote()
	{
		return workflowNote;
	}

	public void snapTo(double ingrid)
	{
		// Snaps to half the grid size and rounds each value to the nearest step, with an exact
		// half rounding down. With grid 20 the step is 10: 17 becomes 20, 14 becomes 10, and 15
		// becomes 10.
		double realGrid = ingrid/2.0;
		// Position am Raster schnappen
		double mod = x % realGrid;
		if( mod != 0.0 )
		{
			if( mod > realGrid/2.0 )
				x += realGrid - mod;
			else
				x -= mod;
		}

		mod = y % realGrid;
		if( mod != 0.0 )
		{
			if( mod > realGrid/2.0 )
				y += realGrid - mod;
			else
				y -= mod;
		}

		// Groesse am Raster schnappen
		mod = width % realGrid;
		if( mod != 0.0 )
		{
			if( mod > realGrid/2.0 )
				width += realGrid - mod;
			else
				width -= mod;
		}

		mod = height % realGrid;
		if( mod != 0.0 )
		{
			if( mod > realGrid/2.0 )
				height += realGrid - mod;
			else
				height -= mod;
		}
		checkBounds();
		updateItem();
	}

	public void setText(String text)
	{
		if( workflowNote != null )
			workflowNote.setText(text);
	}

	
	/**
	 * Cloning the figure
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		// The note is cloned and a new figure is built from it. The bounds are then copied
		// straight into the fields, which skips checkBounds and updateItem.
		WorkflowNote note = getWorkflowNote();
		WorkflowNote newNote = (WorkflowNote)note.clone();
		
		WorkflowNoteFigure newOne = new WorkflowNoteFigure(newNote);
		newOne.x = x;
		newOne.y = y;
		newOne.width = width;
		newOne.height = height;
		
		return newOne;
	}

	public Color getColor()
	{
		// Uses the note's own color when it has one, else the default note color, then adjusts it
		// with ColorHelper.colorAddingValues using -100 as the last value.
		Color c = WorkflowConstant.DEFAULT_NOTE_COLOR;
		if (workflowNote != null && workflowNote.getItemColor()!=null)
		{
			c = ColorHelper.toColor(workflowNote.getItemColor());
		}
		
		return ColorHelper.colorAddingValues(c, 0, 0, 0, -100);
	}	
}
