/*
 * Paints a waiting-timer item as a clock face and also serves as a figure editor that never edits.
 * The diagram first calls getRendererComponent, which records the selection and picks the
 * background; the returned panel is then painted, and paintComponent depends on both values. The
 * same panel is returned for every figure, so each call overwrites the state left by the previous
 * one. Editing is refused: no event makes the cell editable, and stopCellEditing returns false.
 */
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

public class WorkflowItemWaitingTimerRenderer extends JPanel implements
	FigureRenderer, FigureEditor {

    private static final long serialVersionUID = 1L;
    
    private boolean selected;

    public Component getRendererComponent(Diagram diagram, Figure figure,
	    boolean isSelected, boolean isMarked) {

	selected= isSelected;

	if( isMarked ) {
	    if( diagram.getMarkColor() != null ) {
		setBackground(  diagram.getMarkColor() );
	    } else {
		setBackground(  WorkflowConstant.MARKED_ITEM_BACKGROUND );
	    }
	} else {
	    setBackground(  WorkflowConstant.NORMAL_ITEM_BACKGROUND );
	}

	return this;
    }
    
    public Rectangle2D getDecoratedBounds( Diagram diagram, Figure figure, Rectangle2D rcBounds )
    {
        // With expansion e the bounds grow by e on every side, so (100, 50, 40, 40) with e = 2
        // becomes (98, 48, 44, 44). At the returned 0 they equal the figure's bounds.
        double expansion = getExpansion();
        rcBounds = figure.getBounds2D( rcBounds );
        rcBounds.setFrame(
            rcBounds.getX() - expansion,
            rcBounds.getY() - expansion,
            rcBounds.getWidth() + 2.0 * expansion,
            rcBounds.getHeight() + 2.0 * expansion );

        return rcBounds;
    }
    
    /**
     * Returns the expansion of the FigureRenderer. The decorated bounds of the
     * FigureRenderer is equal to the bounds re- turned by the Figure.
     * getBounds2D() method expanded in all four directions. The value returned
     * by getExpansion() specifies the number of pixels the bounds are expanded.
     * 
     * @return Expansion in pixels.
     */
    protected double getExpansion()
    {
        return 0.0;
    }


    public Component getFigureEditorComponent(Diagram diagram, Figure figure,
	    boolean isSelected) {
	return this;
    }

    public void cancelCellEditing() {
    }

    public boolean stopCellEditing() {
	return false;
    }

    public Object getCellEditorValue() {
	return null;
    }

    public boolean isCellEditable(EventObject anEvent) {
	return false;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
	return true;
    }

    public void addCellEditorListener(CellEditorListener l) {

    }

    public void removeCellEditorListener(CellEditorListener l) {
    }

    @Override
    protected void paintComponent(Graphics g) {
	Stroke stroke = new BasicStroke(1.300000f);
	((Graphics2D) g).setStroke(stroke);
	
	
	// Antialiasing is turned on only when the system property reads true, and the hint is reset to
	// the default at the end of painting.
	if(Boolean.getBoolean("ch.dunes.gui.antialiasing")){	
	    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON);            
	}
	
	
	// The clock is inset 7 pixels on each side, the same margin the figure subtracts for its
	// connection radius. A 40 by 40 panel gives a 26 by 26 circle from (7, 7) with its center at
	// (20, 20).
	int px = 7;
	int py = 7;
	int width = getWidth() - 2*7;
	int height = getHeight() - 2*7;

	
	
	// The 5-pixel selection ring is drawn before the fill. The fill then covers the ring's inner
	// half, so only a halo shows outside the outline.
	if( selected ) {
	    stroke = new BasicStroke(5.0f);
	    ((Graphics2D) g).setStroke(stroke);
	    g.setColor(WorkflowConstant.ITEM_SELECTION_COLOR);
	    g.drawArc(px, py, width, height, 0, 360);
	    stroke = new BasicStroke(1.0f);
	    ((Graphics2D) g).setStroke(stroke);
	}	
	g.setColor(this.getBackground());

	g.fillArc(px, py, width, height, 0, 360);
	g.setColor(WorkflowConstant.NORMAL_ITEM_FORGROUND);
	
	g.drawArc(px, py, width, height, 0, 360);
	
	((Graphics2D) g).setStroke(new BasicStroke(0.25f));
	g.drawArc(px+2, py+2, width - 4, height - 4, 0, 360);
	
	g.setColor(g.getColor().brighter());
	
	((Graphics2D) g).setStroke(new BasicStroke(1.0f));
	g.drawArc(px+5, py+5, width - 10, height - 10, 0, 360);	
	
	
	((Graphics2D) g).setStroke(new BasicStroke(1.5f));
	
	// Two hands run to the center. On a 40 by 40 panel they start at (16, 16) and (23, 17) and
	// both end at (20, 20).
	g.drawLine(px + 9, py + 9, py + width/2, px+height/2);
	g.drawLine(px + width -10, py + 10, py + width/2, px+height/2);
	
	((Graphics2D) g).setStroke(new BasicStroke(1.0f));
	// Short ticks, each about one pixel long, sit at the right, bottom, left and top just inside
	// the brighter inner ring.
	g.drawLine(px + width -5, py + height/2, px + width -6, py + height/2);
	g.drawLine(px + width/2, py + height -5, px + width/2, py + height -6);
	
	g.drawLine(px + 5, py + height/2, px + 6, py + height/2);
	g.drawLine(px + width/2, py + 5, px + width/2, py + 6);
	
	if(Boolean.getBoolean("ch.dunes.gui.antialiasing")){
	    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_DEFAULT);
	}
    }
}
