/*
 * Repositions workflow figures in a tree below a chosen root, then nudges figures sideways until
 * they stop overlapping each other or crossing links. layoutFigure walks the item graph from the
 * root and places each level's children at grid offsets below their parent. layoutedFigurePass
 * records per figure both that the walk reached it and how often it was shifted. checkOverlapping
 * and redrawConnections hand collisions to relayout, which shifts figures in growing alternating
 * steps and calls both checks again. Only the final resize and repaint are queued on the Swing
 * event thread.
 */
package ch.dunes.gui.workflow.util;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramModel;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.Link;
import ch.dunes.gui.workflow.ConditionFigure;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.SnapableFigure;
import ch.dunes.gui.workflow.StartFigure;
import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowLinkFigure;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class WorkflowLayouter
{
    private static final boolean	DEBUG						= false;
    private static boolean			  _layouting			= false;
    public static final int			  LAYOUT_TREE		= 0;
    /**
     * Grid spacing used for snapping and for the vertical gaps between levels: 40 below start,
     * task and link figures, 60 below conditions.
     */
    public static final double		GRID					= 20.0;			// grid size
    private Diagram					    m_diagram;
    /**
     * Figure to count map. Absent means count 0, not yet reached by layoutFigure; the walk sets it
     * to 1, and each relayout shift adds one. Nothing here clears it, so counts carry over between
     * doLayout calls on the same instance.
     */
    private Hashtable					  layoutedFigurePass	= new Hashtable();

    public WorkflowLayouter(Diagram diagram)
    {
        m_diagram = diagram;
    }

    private int getLayoutCount(Figure fig)
    {
        Number n = (Number) layoutedFigurePass.get(fig);
        if (n == null)
            return 0;
        return n.intValue();
    }

    /**
     * True when any element of figures is also in list, compared by equals.
     */
    private static boolean containsAny(List list, List figures)
    {
        Iterator it = figures.iterator();
        while (it.hasNext())
        {
            if (list.contains(it.next()))
                return true;
        }
        return false;
    }

    private void incrementLayouting(Figure fig)
    {
        Number n = (Number) layoutedFigurePass.get(fig);
        int cnt = 1;
        if (n != null)
            cnt = n.intValue() + 1;
        layoutedFigurePass.put(fig, new Integer(cnt));
    }

    /**
     * Counts never drop below zero: an entry reaching zero is removed, and an absent entry is left
     * alone.
     */
    private void decrementLayouting(Figure fig)
    {
        Number n = (Number) layoutedFigurePass.get(fig);
        int cnt = 0;
        if (n != null)
        {
            cnt = n.intValue() - 1;
            if (cnt > 0)
                layoutedFigurePass.put(fig, new Integer(cnt));
            else
                layoutedFigurePass.remove(fig);
        }
    }

    private void placeFigure(Figure figure, Point2D point)
    {
        DiagramUI ui = m_diagram.getUI();
        figure.setBounds(point.getX(), point.getY(), 0.0, 0.0);
        // Snapped to GRID only when the figure implements SnapableFigure; other figures keep the
        // exact point.
        if (figure instanceof SnapableFigure)
        {
            ((SnapableFigure) figure).snapTo(GRID);
        }
    }

    private void updateLink(ItemLink link)
    {
        DiagramUI ui = m_diagram.getUI();
        // Damaged before the path is recomputed, with the same flag as the generator's final
        // redraw.
        ui.damageFigure(link);
        link.updatePath(m_diagram, true);
    }

    public void doLayout(Figure root, int mode)
    {
        _doLayout(root, mode);
    }

    private void _doLayout(Figure root, int mode)
    {
        try
        {
            double width = m_diagram.getWidth();
            // position of first element
            double currentX = (width / 2.0) - (GRID * 3);
            double currentY = GRID;
            // snap to grid
            currentX -= currentX % (GRID / 2);

            // The root keeps its current position; only figures reached from it are moved.
            Point2D position = new Point2D.Double(root.getBounds2D().getX(), root.getBounds2D().getY());
            layoutFigure(root, position);

            // Both checks run over the whole model; each may call relayout, which starts further
            // rounds.
            checkOverlapping(null);
            redrawConnections(null);
        }
        catch (Exception ex)
        {
            // Any exception, such as a failed cast in layoutFigure, stops the layout where it is;
            // figures already moved stay where they are.
            ex.printStackTrace();
        }
        // Resize and repaint are queued on the event thread and run even after a failure.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                m_diagram.resizeAsNeeed();
                m_diagram.repaint();
            }
        });
    }

    private void relayout(List figures)
    {
        boolean recheck = false;
        Iterator iter = figures.iterator();
        while (iter.hasNext())
        {
            Figure fig = (Figure) iter.next();
            int pass = getLayoutCount(fig);
            // Figures whose count has passed 5 stay put. This bound, together with the increment
            // below, is what ends the mutual recursion with checkOverlapping and
            // redrawConnections.
            if (pass > 5)
                continue;
            // Shift in units of 80, alternating sides and growing: count 1 gives +1, 2 gives -1, 3
            // gives +2, 4 gives -2, 5 gives +3 (Math.round rounds 0.5 up). Count 0, as for the
            // root, gives 0 and only raises the count. Shifts add to the current x, so after
            // counts 1 and 2 a figure is back where it started.
            double offset = Math.round((double) pass / 2.0) * (pass % 2 == 0 ? -1.0 : 1.0);
            ItemLink parentLink = getParentLink(m_diagram, fig);
            // A figure entered by a true-branch link is pushed the opposite way from one entered
            // by any other link.
            if (parentLink != null && parentLink.getType() == ItemLink.TYPE_TRUE)
            {
                offset *= -1.0;
            }
            double decisionDelta = 80.0;
            double newX = fig.getBounds2D().getX() + (decisionDelta * offset);
            double newY = fig.getBounds2D().getY();

            Point2D position = new Point2D.Double(newX, newY);

            incrementLayouting(fig);
            placeFigure(fig, position);
            recheck = true;
        }
        // Any move, even a zero-length one, triggers a recheck of the whole model.
        if (recheck)
        {
            checkOverlapping(null);
            redrawConnections(null);
        }
    }

    /**
     * Checks if figures are overlapped and relayouts them.
     * 
     * @param source
     */
    private void checkOverlapping(Figure source)
    {
        Iterator iter = null;
        if (source == null)
        {
            iter = m_diagram.getModel().iterator();
        }
        else
        {
            iter = getRelatedFigures(m_diagram, source).iterator();
        }
        DiagramUI ui = m_diagram.getUI();
        Vector list = new Vector();
        while (iter.hasNext())
        {
            Figure figure = (Figure) iter.next();
            List intersect = getIntersectiongFigures(m_diagram, figure);
            double offset = 1.0;
            // Only one figure of an overlapping group is moved, so the group can separate.
            if (intersect.size() > 0 && !containsAny(list, intersect))
            {
                list.add(figure);
            }
        }
        if (list.size() > 0)
        {
            relayout(list);
        }
    }

    /**
     * Redraw connections
     * 
     * @param source
     */
    private void redrawConnections(Figure source)
    {
        Iterator iter = null;
        if (source == null)
        {
            iter = m_diagram.getModel().iterator();
        }
        else
        {
            iter = getRelatedFigures(m_diagram, source).iterator();
        }
        DiagramUI ui = m_diagram.getUI();
        while (iter.hasNext())
        {
            Figure figure = (Figure) iter.next();
            if (figure instanceof ItemLink)
            {
                ItemLink link = (ItemLink) figure;
                // The path is recomputed before the crossing test, so the test uses the link's
                // current route.
                updateLink(link);
                List intersect = getIntersectiongFigures(m_diagram, link);
                if (intersect.size() > 0)
                {
                    // Figures crossing the link, except its ends, are shifted; relayout rechecks
                    // the whole model, so this loop can run inside nested rounds.
                    relayout(intersect);
                }
            }
        }
    }

    /**
     * Check if link is intersected by something.
     * 
     * @param diagram
     * @param link
     * @return true if any figure intersects the link
     */
    public static boolean isLinkIntersectiongFigures(Diagram diagram, Figure link)
    {
        return getIntersectiongFigures(diagram, link).size() != 0;
    }

    /**
     * Returns list of all figures intersecting with figure
     * 
     * @param sourceFigure
     * @return list of intersecting figures
     */
    public static List getIntersectiongFigures(Diagram diagram, Figure sourceFigure)
    {
        List result = new Vector();
        Iterator iter = diagram.getModel().iterator();
        while (iter.hasNext())
        {
            Figure fig = (Figure) iter.next();
            // skip source and all other links
            if (sourceFigure.equals(fig) || fig instanceof Link)
            {
                continue;
            }
            // A link source is tested with its own shape; its source and sink are skipped, since
            // the link reaches them.
            if (sourceFigure instanceof ItemLink)
            {
                ItemLink link = (ItemLink) sourceFigure;
                // skip link source and sink
                if (link.getSource() != null && link.getSource().equals(fig) || link.getSink() != null
                        && link.getSink().equals(fig))
                {
                    continue;
                }
                if (link.intersects(fig.getBounds2D()))
                {
                    result.add(fig);
                }
            }
            else if (sourceFigure instanceof WorkflowItemFigure)
            {
                if (sourceFigure.intersects(fig.getBounds2D()))
                {
                    result.add(fig);
                }
            }
        }
        return result;
    }

    private void layoutFigure(Figure figure, Point2D position)
    {
        // analyze figure and get correct position for next figures
        List nextLevelLayout = new Vector();
        double decisionDelta = 80.0;

        // Only start, condition, task and workflow-link figures get children placed; for other
        // figure types the walk stops here, and catch items are never followed.
        if (figure instanceof StartFigure)
        {
            // place first item below start
            Point2D nextPos = new Point2D.Double(position.getX(), position.getY() + (GRID * 2));
            WorkflowItem item = ((StartFigure) figure).getWorkflow().getRootWorkflowItem();
            if (item != null)
            {
                Figure nextFigure = getfigureForWorkflowItem(m_diagram, item);
                if (getLayoutCount(nextFigure) == 0)
                {
                    nextLevelLayout.add(new PlacementItem(nextFigure, nextPos));
                }
            }
        }
        else if (figure instanceof ConditionFigure)
        {
            // With both branches present, out goes 80 left and alt 80 right, 60 below; with one
            // missing, xOffset is 0 and the remaining branch sits straight below.
            double xOffset = decisionDelta;
            // Casts assume every ConditionFigure is a WorkflowItemFigure holding a
            // WorkflowItemCondition; otherwise the ClassCastException ends the layout in
            // _doLayout.
            WorkflowItem itemOut = ((WorkflowItemFigure) figure).getWorkflowItem().getOutItem();
            WorkflowItem itemAlt = ((WorkflowItemCondition) ((WorkflowItemFigure) figure).getWorkflowItem())
                    .getAltOutItem();
            if (itemOut == null || itemAlt == null)
                xOffset = 0;

            // 1 - The normal item
            Point2D outNormPos = new Point2D.Double(position.getX() - xOffset, position.getY() + (3 * GRID));
            List tmpList = new Vector();
            if (itemOut != null)
            {
                Figure nextFigure = getfigureForWorkflowItem(m_diagram, itemOut);
                // Children already reached keep their place, so a loop or a merge into a visited
                // item does not move it again.
                if (getLayoutCount(nextFigure) == 0)
                {
                    nextLevelLayout.add(new PlacementItem(nextFigure, outNormPos));
                }
            }
            // 2 - The alternate item
            Point2D outAltPos = new Point2D.Double(position.getX() + xOffset, position.getY() + (3 * GRID));
            if (itemAlt != null)
            {
                Figure nextFigure = getfigureForWorkflowItem(m_diagram, itemAlt);
                if (getLayoutCount(nextFigure) == 0)
                {
                    nextLevelLayout.add(new PlacementItem(nextFigure, outAltPos));
                }
            }
        }
        else if (figure instanceof TaskFigure)
        {
            // place only one item
            Point2D nextPos = new Point2D.Double(position.getX(), position.getY() + (GRID * 2));
            WorkflowItem item = ((TaskFigure) figure).getWorkflowItem().getOutItem();
            if (item != null)
            {
                Figure nextFigure = getfigureForWorkflowItem(m_diagram, item);
                if (getLayoutCount(nextFigure) == 0)
                {
                    nextLevelLayout.add(new PlacementItem(nextFigure, nextPos));
                }
            }
        }
        else if (figure instanceof WorkflowLinkFigure)
        {
            // place only one item
            Point2D nextPos = new Point2D.Double(position.getX(), position.getY() + (GRID * 2));
            WorkflowItem item = ((WorkflowLinkFigure) figure).getWorkflowItem().getOutItem();
            if (item != null)
            {
                Figure nextFigure = getfigureForWorkflowItem(m_diagram, item);
                if (getLayoutCount(nextFigure) == 0)
                {
                    nextLevelLayout.add(new PlacementItem(nextFigure, nextPos));
                }
            }
        }
        // now quickly place all items on the knows sublevel
        Iterator iter = nextLevelLayout.iterator();
        while (iter.hasNext())
        {
            PlacementItem item = (PlacementItem) iter.next();
            placeFigure(item.figure, item.location);
        }
        // go for layouting of each item
        Iterator iter1 = nextLevelLayout.iterator();
        while (iter1.hasNext())
        {
            PlacementItem item = (PlacementItem) iter1.next();
            // Rechecked because an earlier sibling's subtree may already have reached and
            // re-placed this figure; that deeper placement then stands.
            if (getLayoutCount(item.figure) == 0)
            {
                // Marked before recursing, so cycles in the item graph terminate.
                incrementLayouting(item.figure);
                layoutFigure(item.figure, item.location);
            }
        }
    }

    // UTIL METHODS ------------------------------------------------------------
    /**
     * Returns list of all figures related (connected) to defined figure
     * 
     * @param figure
     * @return list of connected figures
     */
    protected static List getRelatedFigures(Diagram diagram, Figure figure)
    {
        ArrayList relatedList = new ArrayList();
        Figure cache[] = new Figure[4];

        DiagramUI ui = diagram.getUI();
        // The four-slot array is passed in and the returned array is used; entries are collected
        // up to the first null.
        cache = ui.getConnected(figure, cache);

        for (int j = 0; j < cache.length && cache[j] != null; j++)
        {
            relatedList.add(cache[j]);
        }
        return relatedList;
    }

    /**
     * Return parent link of following figure
     * 
     * @param figure
     * @return the link ending at the figure, or null
     */
    public static ItemLink getParentLink(Diagram diagram, Figure figure)
    {
        List related = getRelatedFigures(diagram, figure);
        Iterator iter = related.iterator();
        while (iter.hasNext())
        {
            Figure rFigure = (Figure) iter.next();
            if (rFigure instanceof ItemLink)
            {
                ItemLink link = (ItemLink) rFigure;
                // Returns the first incoming link in the order given by getConnected; any other
                // incoming links are ignored.
                if (link.getSink().equals(figure))
                {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Returns figure with associated workflow item.
     * 
     * @param diag
     * @param searchItem
     * @return the figure, or null if none
     */
    public static Figure getfigureForWorkflowItem(Diagram diag, WorkflowItem searchItem)
    {
        DiagramModel model = diag.getModel();
        Iterator iter = model.iterator();
        Figure foundFigure = null;
        // Linear scan matching the item by equals; null when no WorkflowItemFigure holds it.
        while (iter.hasNext())
        {
            Figure figure = (Figure) iter.next();
            if (figure instanceof WorkflowItemFigure)
            {
                if (((WorkflowItemFigure) figure).getWorkflowItem().equals(searchItem))
                {
                    foundFigure = figure;
                    break;
                }
            }
        }
        return foundFigure;
    }

    /**
     * Method returns start figure in diagram.
     * 
     * @param diag
     * @return the start figure, or null if none
     */
    public static Figure getStartFigure(Diagram diag)
    {
        DiagramModel model = diag.getModel();
        Iterator iter = model.iterator();
        Figure foundFigure = null;
        while (iter.hasNext())
        {
            Figure figure = (Figure) iter.next();
            // First StartFigure in model order; null if the model has none.
            if (figure instanceof StartFigure)
            {
                foundFigure = figure;
                break;
            }
        }
        return foundFigure;
    }

    // INNER CLASS =============================================================== //
    protected class PlacementItem
    {
        /**
         * Figure and the location chosen for it in layoutFigure's first phase, reused in its
         * second phase.
         */
        public Figure	figure;
        public Point2D	location;

        public PlacementItem(Figure f, Point2D p)
        {
            figure = f;
            location = p;
        }
    }
    // ========================================================================= //
}
