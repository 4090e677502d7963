/*
 * Paints workflow end figures as a circle: a black dot for end mode 0, a red cross otherwise, and
 * a thick ring when selected. A single instance acts both as the renderer and as an editor that
 * never edits. getRendererComponent saves the selection flag, the background and the end mode on
 * the component and returns it. It must therefore run before each paint, or the previous figure's
 * state is drawn.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;
import ch.dunes.diagram.FigureRenderer;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.workflow.WorkflowItemEnd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.event.CellEditorListener;

public class EndFigureRenderer extends JComponent 
	implements FigureRenderer, FigureEditor {
	
	private boolean selected;
	private boolean marked;
	private BufferedImage texture;
	private int mode;
	
	public Component getRendererComponent(Diagram diagram, Figure figure, boolean isSelected, boolean isMarked) {
		selected = isSelected;
		if (isMarked) {
			if (diagram.getMarkColor() != null)
				setBackground(diagram.getMarkColor());
			else 
				setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
		}
		else
			setBackground(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
		// This cast throws ClassCastException unless the figure is an EndFigure holding a
		// WorkflowItemEnd.
		WorkflowItemEnd wiEnd = (WorkflowItemEnd)(( (EndFigure)figure).getWorkflowItem());
		mode = wiEnd.getEndMode();
		return this;
	}
	
	public Rectangle2D getDecoratedBounds(Diagram diagram, Figure figure, Rectangle2D rcBounds) {
		double expansion = getExpansion();
		
		rcBounds = figure.getBounds2D(rcBounds);
		// Grows the bounds by the expansion on every side. With the zero returned here the
		// figure's own bounds come back unchanged, and subclasses can override getExpansion to
		// widen them.
		rcBounds.setFrame(rcBounds.getX()- expansion, rcBounds.getY()-expansion, rcBounds.getWidth() + 2*expansion, rcBounds.getHeight() + 2*expansion);
		return rcBounds;
	}
	protected double getExpansion() {
		return 0;
	}
	
	public Component getFigureEditorComponent(Diagram diagram, Figure figure, boolean isSelected) {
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

	/**
	 * No event starts editing, so stopCellEditing, getCellEditorValue and the listener methods
	 * keep no state.
	 */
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
	
	private BufferedImage getTexture(){

		texture = new BufferedImage(6,6, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = texture.createGraphics();
		g.setColor(new Color(255,255,255));
		g.setColor(new Color(25,25,25));
		g.drawLine(0,0,6,6);
		g.dispose();
		return texture;
	}
	
	protected void paintComponent(Graphics g){
		int offset = 0;
		Stroke stroke = new BasicStroke(1.3f);
		((Graphics2D)g).setStroke(stroke);
		
		if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int px = 7;
		int py = 7;
		// The circle is set 7 pixels in from each side, which matches the radius EndFigure uses
		// for connections. A 40 by 40 component draws a 26-pixel circle at (7, 7).
		int width = getWidth()-14;
		int height= getHeight()-14;
		if (selected){
			// The 5-pixel ring is drawn before the fill, so the fill hides its inner half and only
			// a halo outside the circle shows.
			stroke = new BasicStroke(5);
			((Graphics2D)g).setStroke(stroke);
			g.setColor(WorkflowConstant.ITEM_SELECTION_COLOR);
			g.drawArc(px, py, width, height, 0, 360);
			stroke = new BasicStroke(1);
			((Graphics2D)g).setStroke(stroke);
		}
		g.setColor(getBackground());
		g.fillArc(px, py, width, height, 0, 360);
		// mode 0: normal end, drawn as a filled dot; otherwise a red cross
		if (mode == 0){
			g.setColor(UIUtils.dunesBlackColor);
			// In the 40 by 40 case the dot is 11 pixels wide, at (15, 15).
			g.fillArc(px+8, py+8, width-15, height-15, 0, 360);
		}
		else{
			stroke = new BasicStroke(5);
			((Graphics2D)g).setStroke(stroke);
			g.setColor(Color.red);
			g.drawLine(px+8, py+8, px+width-8, px+height-8);
			g.drawLine(px+width-8, py+8, px+8, px+height-8);
			stroke = new BasicStroke(1);
			((Graphics2D)g).setStroke(stroke);
		}
		// The outline is drawn last so it lies over the fill and the dot or cross. Its stroke is 1
		// after the selection ring or the cross, and otherwise stays at the starting 1.3.
		g.setColor(WorkflowConstant.NORMAL_ITEM_FORGROUND);
		g.drawArc(px, py, width, height, 0, 360);
	
		// The hint is reset only when the property turned it on, so antialiasing does not carry
		// over to later painting on the same Graphics.
		if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);	
	}
}
