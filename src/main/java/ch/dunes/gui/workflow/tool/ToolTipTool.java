/*
 * Shows a workflow item's tooltip while the mouse moves over a diagram. Installing registers one
 * handler for mouse and motion events. On each move, the handler records the diagram the event
 * came from, finds the figure under the pointer, and sets or clears that diagram's tooltip text.
 * Leaving the diagram clears the text and forgets the diagram.
 */
package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.gui.workflow.WorkflowItemFigure;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.event.MouseInputAdapter;

public class ToolTipTool extends AbstractTool {

    private MouseHandler mouseHandler = new MouseHandler();

    /**
     * This is the diagram the last event came from. It is null while the pointer is outside, and
     * then reset and initFigure do nothing.
     */
    private Diagram diagram;

    private Figure overFigure;

    private Point2D _loc = new Point2D.Double();

    public void install(Diagram diagram) {
        diagram.addMouseListener(mouseHandler);
        diagram.addMouseMotionListener(mouseHandler);
    }

    public void uninstall(Diagram diagram) {
        diagram.removeMouseListener(mouseHandler);
        diagram.removeMouseMotionListener(mouseHandler);
    }

    public void reset() {
        if (diagram != null) {
            diagram.setToolTipText(null);
        }
    }

    /**
     * Figures other than workflow items leave the current tooltip text unchanged.
     */
    public void initFigure(Figure f, Point2D point, MouseEvent e) {
        String txt = null;
        if (diagram != null) {
            if (f instanceof WorkflowItemFigure) {
                txt = ((WorkflowItemFigure)f).getToolTip();
                diagram.setToolTipText(txt);
            }
        }

    }

    protected class MouseHandler extends MouseInputAdapter {

        public void mouseEntered(MouseEvent e) {
            diagram = (Diagram)e.getSource();
        }

        public void mouseMoved(MouseEvent e) {
            // The diagram is taken from every move event, so the tool follows whichever installed
            // diagram the pointer is over.
            diagram = (Diagram)e.getSource();

            Point2D pt = e.getPoint();
            Figure node = diagram.findFigure(e.getPoint());
            if (node != null) {
                initFigure(node, pt, e);
            } else {
                reset();
            }
        }

        public void mouseExited(MouseEvent e) {
            reset();
            // The diagram is forgotten only after reset, so reset can still clear the tooltip of
            // the diagram being left.
            diagram = null;
        }
    }
}
