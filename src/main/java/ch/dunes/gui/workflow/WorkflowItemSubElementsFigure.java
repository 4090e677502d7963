package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItemSubElements;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Figure of a workflow item with sub elements, with a single output.
 */
public class WorkflowItemSubElementsFigure extends WorkflowItemFigure
                implements ISingleOutputFigure {

    public WorkflowItemSubElementsFigure(WorkflowItemSubElements wis) {
        super(wis);
    }

    @Override
    public double getPreferedWidth() {
        // The figure has a fixed preferred size of 120x20.
        return 120;
    }

    @Override
    public double getPreferedHeight() {
        return 20;
    }

    /**
	 * Returns the bound of our WorkflowItemSubElementsFigure.
	 *
	 */
    @Override
    public Rectangle2D getBounds2D(Rectangle2D rc) {
        // A null rectangle falls back to the no-argument getBounds2D. A given rectangle
        // gets the current width and height.
        if (rc == null) {
            return getBounds2D();
        }
        rc.setRect(x, y, width, height);
        return rc;
    }


    /**
	 * Return our graphical center.
	 *
	 */
    @Override
    public Point2D getCenter(Point2D pt) {
        if (pt == null) {
            return new Point2D.Double(getCenterX(), getCenterY());
        }
        pt.setLocation(getCenterX(), getCenterY());
        return pt;
    }

    @Override
    public Point2D getConnection(Point2D ptFrom, Point2D pt) {

        // A source point inside the figure is returned unchanged as the connection point.
        if (contains(ptFrom)) {
            if (pt == null) {
                pt = new Point2D.Double();
            }
            pt.setLocation(ptFrom);
            return pt;
        }

        // The ray from the centre towards ptFrom is clipped by the nearer border, using width and
        // height, not the preferred size. With x=0, width=120, centre (60,10) and ptFrom (260,10):
        // s=(119-60)/200=0.295 and t is infinite, so the hit is (119,10).
        double right = x + width - 1.;
        double bottom = y + height - 1.;
        double centerX = getCenterX();
        double centerY = getCenterY();
        double dx = ptFrom.getX() - centerX;
        double dy = ptFrom.getY() - centerY;

        // s and t are the scale factors from the center to the vertical and
        // horizontal borders; the smaller one gives the point on the border.
        double s;
        if (dx > 0) {

            s = (right - centerX) / dx;

        } else if (dx < 0) {
            s = (x - centerX) / dx;
        } else {

            // With no horizontal offset the vertical borders are never reached, so t decides.
            s = java.lang.Double.POSITIVE_INFINITY;
        }

        double t;
        if (dy < 0) {

            t = (y - centerY) / dy;

        } else if (dy > 0) {

            t = (bottom - centerY) / dy;
        } else {

            t = java.lang.Double.POSITIVE_INFINITY;
        }

        double hitX = (s < t) ? centerX + s * dx : centerX + t * dx;
        double hitY = (s < t) ? centerY + s * dy : centerY + t * dy;

        if (null == pt) {

            return new Point2D.Double(hitX, hitY);
        } else {

            pt.setLocation(hitX, hitY);
            return pt;
        }
    }

    public Point2D getAnchor(Point2D pt) {
        if (pt == null) {
            return new Point2D.Double(getCenterX(), getCenterY());
        }
        pt.setLocation(getCenterX(), getCenterY());
        return pt;
    }

    /**
     * Local method to generate different hash for different instance of the
     * WorkflowItemSubElementsFigure.
     *
     * This allows different result when used in a map as key.
     */
    private static int generateLocalHash() {

        Class c = WorkflowItemSubElementsFigure.class;
        // The counter is static and grows once per instance, so each figure gets a distinct hash.
        return c.hashCode() + (figureId++);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the per-instance hash is compared, no information from the
        // data model.
        return obj instanceof WorkflowItemSubElementsFigure && hashCode() == obj.hashCode();
    }

    private static int figureId = 0;
    /**
     * This runs for every new instance, including those made by clone(), so a clone never equals
     * its original.
     */
    private int hash = generateLocalHash();

    /**
     * Over-ride the Object method. A figure is not the same as a graph node -
     * there can be many figures for one graph node. So the node hash is not
     * used here, but a hash generated per instance.
     */
    @Override
    public int hashCode() {
        return hash;
    }

    /**
	 * Sets the display name of the workflow item, if any.
	 */
    public void setTitle(String value) {
        // Without a workflow item the title is silently dropped.
        if (getWorkflowItem() != null) {
            getWorkflowItem().setDisplayName(value);
        }
    }

    /**
	 * Clones the workflow item and wraps the copy in a new figure.
	 */
    public Object clone() {

        // Only the workflow item is copied here. The new figure is built from the copy and gets a
        // fresh hash.
        WorkflowItemSubElements item = (WorkflowItemSubElements) getWorkflowItem();
        WorkflowItemSubElements newWI = (WorkflowItemSubElements) item.clone();
        return new WorkflowItemSubElementsFigure(newWI);
    }
}
