/*
 * Quick fix that gives a workflow item a new end item on one of its outputs. The end item is
 * always inserted into the workflow model first. With an editor panel, an end figure and a direct
 * link are placed next to the source item's figure and added to the view. Without a panel, the
 * item's normal or alternate output is set straight on the model. Either way the action asks for
 * revalidation.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.EndFigure;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;

import java.awt.event.ActionEvent;

/**
 * Quick action that creates an end workflow item
 * 
 */

public class CreateEndItemAction extends QuickFixAction {

    /**
     * Output selectors. NORMAL means the standard output, or the true branch of a condition item;
     * ALTERNATE means the false branch of a condition item.
     */
    public static final int OUTPUT_NORMAL = 0;

    public static final int OUTPUT_ALTERNATE = 1;

    private int output;

    /**
     * Class constructor specifying the worklfow item to connect the new end
     * item to.
     * 
     * @param workflowEditorPanel
     * @param workflowItem
     * @param pOutput
     *            output to be connected to the new end item.
     */
    public CreateEndItemAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, WorkflowItem workflowItem,
            int pOutput) {
        super("cmd.item.create-end", workflowEditorPanel, workflow, workflowItem);
        this.output = pOutput;
    }

    public int execute(ActionEvent e) throws QuickFixException {
        WorkflowItemEnd newItem = new WorkflowItemEnd();
        getWorkflow().insertWorkflowItem(newItem);
        if (getWorkflowEditorPanel() != null) {
            // The source figure is looked up by the item's name, so the item must already have a
            // figure in the view.
            WorkflowItemFigure fig = getWorkflowEditorPanel().getWorkflowView().getWorkflowItemFigureWithName(
                    getWorkflowItem().getName());
            EndFigure figure = new EndFigure(newItem);
            ItemLink link = null;
            // Placement offsets from the source figure: a condition item puts the end 40 below, at
            // x+0 for the true branch or x+80 for the false one, and any other item puts it 30
            // below and 40 to the right. For a condition figure at (100, 200) on the false branch,
            // the end lands at (180, 240).
            double y = fig.y;
            double x = fig.x + 40;
            if (getWorkflowItem() instanceof WorkflowItemCondition) {
                y = fig.y + 40;
                if (output == OUTPUT_NORMAL) {
                    x = fig.x + 0;
                    link = new ItemLink(fig, figure, ItemLink.TYPE_TRUE, ItemLink.DRAW_DIRECT);
                } else {
                    x = fig.x + 80;
                    link = new ItemLink(fig, figure, ItemLink.TYPE_FALSE, ItemLink.DRAW_DIRECT);
                }
            } else {
                y = fig.y + 30;
                link = new ItemLink(fig, figure, ItemLink.TYPE_NORMAL, ItemLink.DRAW_DIRECT);
            }

            // Width and height are zero; only the position is set here.
            figure.setBounds(x, y, 0, 0);
            // This branch calls neither setOutItem nor setAltOutItem; the link is connected
            // through connectModel instead.
            link.connectModel();

            this.getWorkflowEditorPanel().addNewFigure(figure);
            // The link goes into the view's model and is repainted at once.
            this.getWorkflowEditorPanel().getWorkflowView().getView().getModel().add(link);
            this.getWorkflowEditorPanel().getWorkflowView().getView().getUI().repaintFigure(link);
        } else {
            // ALTERNATE casts the item to WorkflowItemCondition, so it is valid only for condition
            // items.
            if (output == OUTPUT_NORMAL)
                getWorkflowItem().setOutItem(newItem);
            else
                ((WorkflowItemCondition) getWorkflowItem()).setAltOutItem(newItem);
        }
        return EXECUTION_RESULT_REVALIDATE;
    }

}
