/*
 * One reusable Swing component that paints a start figure as a circle and also serves as its
 * figure editor. The diagram first calls getRendererComponent, which stores the figure and the
 * selection flag in fields and sets the background. It then paints the returned component, so
 * paintComponent draws whichever figure was passed last. Editing is never started because
 * isCellEditable returns false.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.gui.UIUtils;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.event.CellEditorListener;

public class StartFigureRenderer extends javax.swing.JComponent implements FigureRenderer, FigureEditor {

    /**
     * Selection and figure are overwritten on each getRendererComponent call and are read later by
     * paintComponent.
     */
    private boolean selected;
    private boolean marked;
    private StartFigure figure;
    
    /** Creates a new instance*/
    public StartFigureRenderer() {
    }
        
    /**
     * Returns this same instance for every figure, so the result must be painted before the next
     * call. A marked figure gets the diagram's mark color, or the default marked color when the
     * diagram has none.
     */
    public Component getRendererComponent(Diagram diagram, Figure figure, boolean selected, boolean marked){
        this.selected = selected;
        this.figure = (StartFigure)figure;        
        //set background/forground color
        if(marked){
            if(diagram.getMarkColor()!=null){
                setBackground(diagram.getMarkColor());
            }else {
                setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
            }
        }else{
            setBackground(WorkflowConstant.NORMAL_ITEM_FORGROUND);
        }
        return this;
    }
   
    /**
     * Grows the figure's bounds by getExpansion on every side; with the expansion of 0 here the
     * bounds come back unchanged. A subclass can override getExpansion: for example, bounds (10,
     * 10, 40, 40) with expansion 3 become (7, 7, 46, 46).
     */
    public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rcBounds){
        double expansion = getExpansion();
        rcBounds = figure.getBounds2D(rcBounds);
        rcBounds.setFrame(
            rcBounds.getX()-expansion,
            rcBounds.getY()-expansion,
            rcBounds.getWidth()+2*expansion,
            rcBounds.getHeight()+2*expansion
        );
        return rcBounds;
    }

    protected double getExpansion(){
        return 0;
    }
 
   
    //FigureEditor implementation
   
    public Component getFigureEditorComponent(Diagram diagram, Figure figure,
                                              boolean selected) {
        return this;
    }
    
    public void cancelCellEditing() {
        //do nothing
    }
    
    public boolean stopCellEditing() {
        //do nothing
        return false;
    }

    public Object getCellEditorValue() {
        return null;
    }
    
    /**
     * Returning false keeps the diagram from opening this editor, so stopCellEditing and the
     * listener methods are never needed.
     */
    public boolean isCellEditable(EventObject anEvent) {
        return false;
    }
    
    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    public void addCellEditorListener(CellEditorListener l) {
        //empty implementation
    }
 
    public void removeCellEditorListener(CellEditorListener l) {
        //empty implementation
    }
    
   
    protected void paintComponent(Graphics g){
		
		int offset = 0;
		Stroke stroke = new BasicStroke(1.3f);
		((Graphics2D)g).setStroke(stroke);
        
        // Boolean.getBoolean is true only when the system property holds the text true, ignoring
        // case. The hint is set back to default at the end so it does not stay on the Graphics.
        if( java.lang.Boolean.getBoolean("ch.dunes.gui.antialiasing") ){
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                               RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // The circle sits 7 pixels in from every edge, so a 40 by 40 component gives a circle 26
        // pixels across at (7, 7).
        int px = 7;
        int py = 7;
        int width = getWidth()-14;
        int height = getHeight()-14;

       // The 5-pixel ring is drawn first, and the filled circle then covers its inner half. Only a
       // halo outside the outline stays visible.
       if(selected) {
			stroke = new BasicStroke(5.0f);
			((Graphics2D)g).setStroke(stroke);
			g.setColor(WorkflowConstant.ITEM_SELECTION_COLOR);
			  g.drawArc(px,py,width,height,0,360);
		}
                           
		stroke = new BasicStroke(1f);
		g.setColor(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
		g.fillArc(px, py, width, height, 0,360);
		((Graphics2D)g).setStroke(stroke);
		g.setColor(WorkflowConstant.NORMAL_ITEM_FORGROUND);
		g.drawArc(px, py,width,height,0,360);
  
        g.setFont(UIUtils.getMiniTextFont()); 
        // Drawn after the body so the rollover link lies on top of the circle.
        ConnectionRolloverHelper.drawRolloverLink(g, figure);      
        
        if( java.lang.Boolean.getBoolean("ch.dunes.gui.antialiasing") ){
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                               RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
    }
    


}
