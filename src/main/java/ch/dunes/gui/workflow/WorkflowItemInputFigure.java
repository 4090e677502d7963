/*
 * Concrete 120x20 figure for a WorkflowItemInput. It reports its bounds, center and anchor, and
 * computes where a connection line from an outside point meets its border. Each instance gets a
 * hash that stays fixed after construction, and clone builds a new figure around a clone of the
 * item.
 */
package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemInput;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class WorkflowItemInputFigure extends WorkflowItemFigure implements ISingleOutputFigure {

    public WorkflowItemInputFigure(WorkflowItem wi) {
        super(wi);
    }

    public double getPreferedHeight() {
        return 20;
    }

    public double getPreferedWidth() {
        return 120;
    }

    /**
     * Fills rc using the preferred size rather than the width and height fields. The two agree
     * after setBounds.
     */
    public Rectangle2D getBounds2D(Rectangle2D rc) {
        if (rc == null) {
            return getBounds2D();
        }
        else {
            rc.setRect(x, y, getPreferedWidth(), getPreferedHeight());
            return rc;
        }
    }

    public Point2D getCenter(Point2D pt) {
        if (pt == null) {
            return new Point2D.Double(getCenterX(), getCenterY());
        }
        else {
            pt.setLocation(getCenterX(), getCenterY());
            return pt;
        }
    }

    /**
     * A point inside the figure is returned as is. Otherwise s and t are the fractions of the
     * vector from the center to ptFrom needed to reach a vertical or horizontal edge, and the
     * smaller one picks the edge that is hit first. For a figure at (0,0), center (60,10), and
     * ptFrom (260,10): s = 59/200 = 0.295 and t is infinite, giving (119,10).
     */
    public Point2D getConnection(Point2D ptFrom, Point2D pt) {
        if (contains(ptFrom)) {
            if (pt == null) {
                pt = new Point2D.Double();
            }
            pt.setLocation(ptFrom);
            return pt;
        }
        else {
            double right = x + width - 1;
            double bottom = y + height - 1;
            double centerX = getCenterX();
            double centerY = getCenterY();
            double dx = ptFrom.getX() - centerX;
            double dy = ptFrom.getY() - centerY;

            // Determine the intersection parameter
            double s;
            if (dx > 0) {
                s = (right - centerX) / dx;
            }
            else {
                if (dx < 0) {
                    s = (x - centerX) / dx;
                }
                else {
                    // An infinite fraction means that axis is never chosen as the edge that is
                    // hit.
                    s = java.lang.Double.POSITIVE_INFINITY;
                }
            }
            double t;
            if (dy < 0) {
                t = (y - centerY) / dy;
            }
            else {
                if (dy > 0) {
                    t = (bottom - centerY) / dy;
                }
                else {
                    t = java.lang.Double.POSITIVE_INFINITY;
                }
            }

            double A;
            double B;
            A = s < t ? centerX + s * dx : centerX + t * dx;
            B = s < t ? centerY + s * dy : centerY + t * dy;

            if (pt == null) {
                return new Point2D.Double(A, B);
            }
            else {
                pt.setLocation(A, B);
                return pt;
            }
        }
    }

    public Point2D getAnchor(Point2D pt) {
        if (pt == null) {
            return new Point2D.Double(getCenterX(), getCenterY());
        }
        else {
            pt.setLocation(getCenterX(), getCenterY());
            return pt;
        }
    }

    /**
     * Combines the class hash with a static counter that increases on every construction, so each
     * instance's hash differs from earlier ones.
     */
    private static int generateLocalHash() {
        Class c = WorkflowItemInputFigure.class;
        return c.hashCode() + figureId++;
    }

    private static int figureId = 0;

    /**
     * Assigned once at construction, so the hash does not follow the rectangle's coordinates when
     * the figure moves.
     */
    private int hash = generateLocalHash();

    public int hashCode() {
        return hash;
    }

    /**
     * Writes the display name, which getTitle reads before the item name.
     */
    public void setTitle(String value) {
        if (getWorkflowItem() != null) {
            getWorkflowItem().setDisplayName(value);
        }
    }

    /**
     * Clones the item and wraps the copy in a new figure. The new figure takes its position from
     * the cloned item and gets its own hash.
     */
    public Object clone() {
        WorkflowItemInput item = (WorkflowItemInput) getWorkflowItem();
        WorkflowItemInput newWI = (WorkflowItemInput) item.clone();
        return new WorkflowItemInputFigure(newWI);
    }
}
