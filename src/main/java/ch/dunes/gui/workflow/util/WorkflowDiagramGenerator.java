/*
 * Rebuilds a diagram's model from a workflow. fillDiagramWithWorkflow clears the diagram, walks
 * the item graph depth first from the root item, and then walks every item. It creates one figure
 * per item name and one ItemLink for each out, catch and alternative reference. figureTable is the
 * shared registry: it stops the walk at items already drawn and lets links be repainted at the
 * end. When layouting is on, figures without a stored position go to a moving cursor (currentX,
 * currentY). The start figure is added last and joined to the root item's figure; then registered
 * figures are damaged and link paths recomputed.
 */
package ch.dunes.gui.workflow.util;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.gui.workflow.CustomConditionFigure;
import ch.dunes.gui.workflow.EndFigure;
import ch.dunes.gui.workflow.GenericConditionFigure;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.StartFigure;
import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowItemInputFigure;
import ch.dunes.gui.workflow.WorkflowItemSubElementsFigure;
import ch.dunes.gui.workflow.WorkflowItemWaitingEventFigure;
import ch.dunes.gui.workflow.WorkflowItemWaitingTimerFigure;
import ch.dunes.gui.workflow.WorkflowLinkFigure;
import ch.dunes.gui.workflow.WorkflowNoteFigure;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.model.workflow.WorkflowNote;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Responsible for recreating a diagram from a given workflow.
 * 
 */
public class WorkflowDiagramGenerator
{
    /**
     * Target diagram; its data object, model, selection and mark models are cleared at the start
     * of every fill.
     */
    private Diagram		  diagram;
    /**
     * Maps item names to item figures and "link"+n keys to ItemLinks. Notes and the start figure
     * are added to the model but not registered here, so redrawDiagram does not touch them.
     */
    private Hashtable	figureTable	= new Hashtable();
    // no graph placement when opening, use stored graph config
    private boolean		layouting	= false;
    /**
     * Step, in diagram units, by which the placement cursor moves after each auto-placed figure;
     * also the top margin for the cursor.
     */
    private double		offset		= 40.0;
    private double		currentX	= offset;
    private double		currentY	= offset;
    /**
     * Source of the "link"+n registry keys; reset() does not clear it, so key numbers keep growing
     * across fills done by the same generator.
     */
    private int			  linkCount	= 0;

    /**
     * Creates a new workflow diagram generator.
     * 
     */
    public WorkflowDiagramGenerator(Diagram diag)
    {
        diagram = diag;
    }

    /**
     * Empties the diagram and the registry before a rebuild; the data object is unset here and set
     * again near the end of fillDiagramWithWorkflow.
     */
    private void reset()
    {
        diagram.setDataObject(null);
        figureTable.clear();
        diagram.getModel().clear();
        diagram.getSelectionModel().clear();
        diagram.getMarkModel().clear();
    }

    /**
     * Fills the assoicated diagram with the passed in workflow translated into
     * a graph representation.
     * 
     */
    public void fillDiagramWithWorkflow(Workflow workflow, boolean layout)
    {
        // Read by figureFromItem, which only auto-places figures while this flag is true.
        layouting = layout;
        reset();
        // Both cursors are reset here, so each fill starts Y at the top offset.
        currentX = 200.0;
        currentY = offset;

        if (workflow != null)
        {
            if (workflow.getWorkflowItems().size() > 0)
            {
                // walk the workflow from its root item - fill the diagram
                WorkflowItem currentItem = workflow.getRootWorkflowItem();

                if (currentItem != null)
                {
                    // Filling from the root first gives the root's reachable path the earliest
                    // cursor positions; items not reachable from the root are picked up by the
                    // loop below.
                    fillWorkflowItem(workflow, currentItem);
                }
                // process all existiing workflow items, fill up diagram
                Collection col = workflow.getWorkflowItems();
                Iterator iter = col.iterator();
                while (iter.hasNext())
                {
                    WorkflowItem item = (WorkflowItem) iter.next();
                    // Items already added through the root walk are found by name and return their
                    // existing figure without new links, so each item's outgoing links are created
                    // once.
                    fillWorkflowItem(workflow, item);
                }
            }
            if (workflow.getWorkflowNotes().size() > 0)
            {
                Collection col = workflow.getWorkflowNotes();
                Iterator iter = col.iterator();
                while (iter.hasNext())
                {
                    WorkflowNote note = (WorkflowNote) iter.next();
                    // Notes are added after all items.
                    fillWorkflowNote(workflow, note);
                }
            }
        }
        // Set even when workflow is null, which leaves an empty diagram with a null data object.
        diagram.setDataObject(workflow);
        if (workflow != null)
        {
            // Runs after the items, so figureFromItem finds the root's registered figure instead
            // of creating a second one.
            placeStartElement(workflow);
        }
        redrawDiagram();
    }

    private void placeStartElement(Workflow workflow)
    {
        StartFigure sf = new StartFigure(workflow);
        // A start figure at exactly (0,0) is treated as unpositioned; with offset 40 it goes to
        // (180, 20).
        if (sf.getX() == 0.0 && sf.getY() == 0.0)
        {
            sf.setBounds(offset * 2.0 + 100, offset / 2.0, 0.0, 0.0);
        }
        diagram.getModel().add(sf);

        // Now connect it with rest of diagram
        WorkflowItem root = workflow.getRootWorkflowItem();
        if (root != null)
        {
            Figure target = figureFromItem(root);
            // This link is created with type 0, not with a type chosen as in fillWorkflowItem.
            connectFigures(sf, target, 0);
        }
    }

    private void redrawDiagram()
    {
        // Walks both item figures and links; only links get their path recomputed, here with true,
        // whereas connectFigures used false when each link was created.
        Enumeration myEnum = figureTable.keys();
        while (myEnum.hasMoreElements())
        {
            String k = (String) myEnum.nextElement();
            Figure f = (Figure) figureTable.get(k);
            diagram.getUI().damageFigure(f);
            if (f instanceof ItemLink)
            {
                ((ItemLink) f).updatePath(diagram, true);
            }
        }
    }

    protected Figure fillWorkflowNote(Workflow workflow, WorkflowNote note)
    {
        WorkflowNoteFigure result = new WorkflowNoteFigure(note);
        diagram.getModel().add(result);
        return result;
    }

    /**
     * Adds the figure for the item and, recursively, for the items following
     * it, and links them.
     * 
     * @param workflow
     * @param currentItem
     * @return the figure of the item
     */
    protected Figure fillWorkflowItem(Workflow workflow, WorkflowItem currentItem)
    {
        Figure result = null;

        // Recursion ends at an item whose name is already registered. figureFromItem registers the
        // current item before its successors are visited, so a loop back to it returns the
        // existing figure instead of recursing forever.
        if (!hasFigureWithName(currentItem.getName()))
        {
            Figure currentFigure = figureFromItem(currentItem);
            // first process continuation after this item
            WorkflowItem nextItem = currentItem.getOutItem();
            if (nextItem != null)
            {
                // The out branch is filled before the catch and alternative branches, so with
                // layouting on it takes the earlier cursor positions.
                Figure targetFigure = fillWorkflowItem(workflow, nextItem);
                int type = ItemLink.TYPE_NORMAL;

                // A condition's out link is drawn as its true branch; every other item's out link
                // is normal.
                if (currentItem instanceof WorkflowItemCondition)
                {
                    type = ItemLink.TYPE_TRUE;
                }
                connectFigures(currentFigure, targetFigure, type);
            }
            // process the catch item
            WorkflowItem catchItem = currentItem.getCatchItem();
            if (catchItem != null)
            {
                Figure targetFigure = fillWorkflowItem(workflow, catchItem);
                int type = ItemLink.TYPE_CATCH;
                connectFigures(currentFigure, targetFigure, type);
            }
            // process alternative path (= else statement )
            if (currentItem instanceof WorkflowItemCondition)
            {
                WorkflowItem altItem = ((WorkflowItemCondition) currentItem).getAltOutItem();
                if (altItem != null)
                {
                    Figure targetFigure = fillWorkflowItem(workflow, altItem);
                    connectFigures(currentFigure, targetFigure, ItemLink.TYPE_FALSE);
                }
            }

            result = currentFigure;
        }
        else
        { // already added
            // Returns the registered figure; no links are added, since they were created when this
            // item was first filled.
            result = figureFromItem(currentItem);
        }
        return result;
    }

    private void connectFigures(Figure currentFigure, Figure targetFigure, int type)
    {
        // Every link is drawn direct; its path is computed once now and again in redrawDiagram.
        ItemLink link = new ItemLink(currentFigure, targetFigure, type, ItemLink.DRAW_DIRECT);
        diagram.getModel().add(link);
        link.updatePath(diagram, false);
        linkCount++;
        String name = "link" + linkCount;
        figureTable.put(name, link);
    }

    protected boolean hasFigureWithName(String name)
    {
        return (figureTable.get(name) != null);
    }

    /**
     * An item counts as positioned when either coordinate is nonzero; only an item at exactly
     * (0,0) is auto-placed.
     */
    private static boolean hasLayout(WorkflowItem item)
    {
        return (item.getGraphX() != 0.0 || item.getGraphY() != 0.0);
    }

    protected Figure figureFromItem(WorkflowItem item)
    {
        Figure result = null;

        // Items are keyed by name, so two items with the same name share one figure.
        result = (Figure) figureTable.get(item.getName());
        if (result == null)
        { // not found - create new figure
            // Each branch below places an unpositioned figure at the cursor and then advances it;
            // the order of instanceof checks decides which figure class an item gets.
            if (item instanceof WorkflowItemTask)
            {
                result = new TaskFigure((WorkflowItemTask) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    // Tasks only move the cursor down by 40, so a chain of tasks stays in one
                    // column: from (200, 40) the next figure goes to (200, 80).
                    currentY += offset;
                }
            }
            else if (item instanceof WorkflowItemGenericCondition)
            {
                result = new GenericConditionFigure((WorkflowItemGenericCondition) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    // Other item types step diagonally, 40 right and 60 down: a condition placed
                    // at (200, 80) sends the next figure to (240, 140).
                    currentX += offset;
                    currentY += offset * 1.5;
                }
            }
            else if (item instanceof WorkflowItemCustomCondition)
            {
                result = new CustomConditionFigure((WorkflowItemCustomCondition) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    currentX += offset;
                    currentY += offset * 1.5;
                }
            }
            else if (item instanceof WorkflowItemLink)
            {
                result = new WorkflowLinkFigure((WorkflowItemLink) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    currentX += offset;
                    currentY += offset * 1.5;
                }
            }
            else if (item instanceof WorkflowItemSubElements)
            {
                result = new WorkflowItemSubElementsFigure((WorkflowItemSubElements) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    currentX += offset;
                    currentY += offset * 1.5;
                }
            }
            else if (item instanceof WorkflowItemInput)
            {
                result = new WorkflowItemInputFigure((WorkflowItemInput) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    currentX += offset;
                    currentY += offset * 1.5;
                }
            }

            else if (item instanceof WorkflowItemEnd)
            {
                result = new EndFigure((WorkflowItemEnd) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    currentX += offset;
                    currentY += offset * 1.5;
                }
            }
            else if (item instanceof WorkflowItemWaitingTimer)
            {
                result = new WorkflowItemWaitingTimerFigure((WorkflowItemWaitingTimer) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    currentX += offset;
                    currentY += offset * 1.5;
                }
            }
            else if (item instanceof WorkflowItemWaitingEvent)
            {
                result = new WorkflowItemWaitingEventFigure((WorkflowItemWaitingEvent) item);
                if (layouting && !(hasLayout(item)))
                {
                    result.setBounds(currentX, currentY, 0.0, 0.0);
                    currentX += offset;
                    currentY += offset * 1.5;
                }
            }

            else
            {
                // Thrown before anything is added, so the unsupported item gets no figure; the
                // exception leaves fillDiagramWithWorkflow partway, with earlier figures already
                // in the model.
                throw new IllegalArgumentException("Unable to process item class : " + item.getClass());
            }

            // Registered only after creation succeeds; fillWorkflowItem relies on this entry to
            // stop its recursion.
            diagram.getModel().add(result);
            figureTable.put(item.getName(), result);
        }
        return result;
    }
}
