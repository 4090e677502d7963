/*
 * Base for diagram figures that draw a WorkflowItem as a rectangle whose position mirrors the
 * item's stored location. The constructor and each move (setBounds, translate, snapTo) clamp x and
 * y to zero or more, then write the location back to the item through updateItem. The size always
 * comes from the subclass's preferred width and height. It also builds the title and the marked-up
 * tooltip from the item, resolves the fill color, and keeps a transient rollover state that
 * rollover derives from the pointer position and modifier keys.
 */
package ch.dunes.gui.workflow;

import ch.dunes.diagram.Figure;
import ch.dunes.gui.ColorHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemLink;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public abstract class WorkflowItemFigure extends Rectangle2D.Double implements Cloneable, Figure, Serializable,
        SnapableFigure, IRolloverable {
    /**
     * the understandable width of a figure when layouting
     */
    public static final double LAYOUT_WIDTH = 120;

    // this figure has no rollover behavior
    public static final int ROLLOVER_NONE = 0;

    // rollover true
    public static final int ROLLOVER_TRUE = 1;

    // rollover false
    public static final int ROLLOVER_FALSE = 2;

    // rollover on catch
    public static final int ROLLOVER_CATCH = 3;

    /**
     * The model item whose location every move writes back to.
     */
    private WorkflowItem workflowItem;

    /**
     * Transient, so a deserialized figure starts at 0, which is ROLLOVER_NONE.
     */
    private transient int rolloverPosition;

    /**
     * Reads the location from the item's graph coordinates. Because setBounds calls
     * getPreferedWidth and getPreferedHeight from this constructor, subclass overrides run before
     * the subclass's own fields are initialized.
     */
    public WorkflowItemFigure(WorkflowItem wi) {
        workflowItem = wi;
        setBounds(wi.getGraphX(), wi.getGraphY(), 0, 0);
    }

    public abstract double getPreferedWidth();

    public abstract double getPreferedHeight();

    public synchronized void setBounds(double x, double y, double w, double h) {
        // the size always comes from the preferred size, w and h are ignored
        this.x = x;
        this.y = y;
        width = getPreferedWidth();
        height = getPreferedHeight();
        // Clamping runs before updateItem, so the item never receives a negative coordinate.
        checkBounds();
        updateItem();
    }

    /**
     * Offsets are relative. For example, x = 10 translated by -25 gives -15, which is clamped to 0
     * before the item is updated.
     */
    public synchronized void translate(double x, double y) {
        this.x += x;
        this.y += y;
        checkBounds();
        updateItem();
    }

    protected void checkBounds() {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
    }

    /**
     * Rounds each coordinate to the nearest grid line. With grid 20, x = 47 gives mod 7, which
     * rounds down to 40, and x = 53 gives mod 13, which rounds up to 60. A remainder of exactly
     * half the grid rounds down.
     */
    public void snapTo(double grid) {
        double mod = x % grid;
        if (mod != 0) {
            if (mod > grid / 2) {
                x = x + (grid - mod);
            }
            else {
                x = x - mod;
            }
        }
        mod = y % grid;
        if (mod != 0) {
            if (mod > grid / 2) {
                y = y + (grid - mod);
            }
            else {
                y = y - mod;
            }
        }
        checkBounds();
        updateItem();
    }

    protected void updateItem() {
        if (workflowItem != null) {
            workflowItem.setLocation(x, y);
        }
    }

    public WorkflowItem getWorkflowItem() {
        return workflowItem;
    }

    /**
     * Prefers the display name and falls back to the item name. Returns null when there is no
     * item.
     */
    public String getTitle() {
        String title = null;
        if (getWorkflowItem() != null) {
            title = getWorkflowItem().getDisplayName();
            if (title == null) {
                title = getWorkflowItem().getName();
            }
        }

        return title;
    }

    /**
     * Builds the tooltip markup: the bold display name, then " - [name]", then for a
     * WorkflowItemLink the linked workflow's name and category or a missing-link note, and finally
     * the description or "No description". Returns null when there is no item.
     */
    public String getToolTip() {
        String title = null;
        if (getWorkflowItem() != null) {
            StringBuffer buffer = new StringBuffer();
            String boxName = getWorkflowItem().getDisplayName();
            String scriptName = getWorkflowItem().getName();
            String desc = getWorkflowItem().getDescription();
            if (boxName != null) {
                buffer.append("<b>" + boxName + "</b>");
            }
            if (scriptName != null) {
                buffer.append(" - [" + scriptName + "]");
            }

            if (getWorkflowItem() instanceof WorkflowItemLink) {
                Workflow workflow = ((WorkflowItemLink) getWorkflowItem()).getLinkedWorkflow();

                if (workflow != null) {
                    String cat = workflow.getCategoryPath();
                    String name = workflow.getName();
                    buffer.append("<l><i>Workflow : </i><b>" + name + "</b>");
                    buffer.append("<p><i>Category : </i><b>" + cat + "</b>");
                }
                else {
                    String name = "Missing linked workflow";
                    buffer.append("<l><e>" + name + "</e>");
                }

            }

            if (desc != null) {
                buffer.append("<l><i>" + desc + "</i>");
            }
            else {
                buffer.append("<l><i>" + "No description" + "</i>");
            }
            title = buffer.toString();
        }
        return title;
    }

    /**
     * The base class returns null. Subclasses such as WorkflowItemInputFigure override this to
     * return a real copy.
     */
    public Object clone() {
        return null;
    }

    /**
     * The item's own color string, converted by ColorHelper, takes precedence over the default
     * normal background.
     */
    public Color getColor() {
        if (workflowItem != null && workflowItem.getItemColor() != null) {
            return ColorHelper.toColor(workflowItem.getItemColor());
        }
        return WorkflowConstant.NORMAL_ITEM_BACKGROUND;
    }

    public void setRolloverPosition(int val) {
        rolloverPosition = val;
    }

    public int getRolloverPosition() {
        return rolloverPosition;
    }

    public void rollover(Point2D pt, InputEvent e, WorkflowView workflowView) {
        // True while the platform menu-shortcut modifier is held down.
        boolean displayArrows = (e.getModifiers() & Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()) > 0;

        // check display arrow property
        displayArrows = displayArrows || workflowView.isDirectConnectionEnabled();

        if (displayArrows) {
            // Compares pt.getX() with a threshold built only from the width. With width 120 the
            // threshold is 60 + 36.36 = 96.36, so an x past 96.36 gives ROLLOVER_CATCH and
            // anything less gives ROLLOVER_TRUE.
            if (((getWidth() / 2) + (getWidth() / 3.3) - pt.getX()) < 0) {
                setRolloverPosition(ROLLOVER_CATCH);
            }
            else {
                setRolloverPosition(ROLLOVER_TRUE);
            }
        }
        else {
            setRolloverPosition(ROLLOVER_NONE);
        }
    }

    public void endRollover() {
        setRolloverPosition(ROLLOVER_NONE);
    }
}
