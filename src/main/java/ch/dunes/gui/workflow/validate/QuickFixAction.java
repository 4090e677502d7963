package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.awt.event.ActionEvent;

/**
 * Abstract class that represent a quickFix
 */
public abstract class QuickFixAction {
    /**
     * Possible return values of execute. ButtonEditor compares the result with ==, so a combined
     * value such as 5 matches no branch and behaves like NOTHING.
     */
    public static final int EXECUTION_RESULT_NOTHING = 0;

    /**
     * The caller removes the selected row from the list and from the validator's counts.
     */
    public static final int EXECUTION_RESULT_REMOVE = 1;

    /**
     * The caller hides the dialog that holds the result list.
     */
    public static final int EXECUTION_RESULT_DISPOSE = 2;

    /**
     * The caller restarts the whole validation.
     */
    public static final int EXECUTION_RESULT_REVALIDATE = 4;

    private WorkflowEditorPanel workflowEditorPanel;
    private Workflow workflow;
    private WorkflowItem workflowItem;

    /**
     * @return Returns the workflow.
     */
    public Workflow getWorkflow() {
        return workflow;
    }

    /**
     * @return Returns the workflow editor panel.
     */
    public WorkflowEditorPanel getWorkflowEditorPanel() {
        return workflowEditorPanel;
    }

    /**
     * @return Returns the workflow item.
     */
    public WorkflowItem getWorkflowItem() {
        return workflowItem;
    }

    private String fixTitle;

    /**
     * Constructor
     * 
     * @param name
     *            The title of the fix
     * @param workflowEditorPanel
     *            The editor panel showing the workflow
     * @param workflow
     *            The workflow to edit
     * @param item
     *            The workflow item concerned
     */
    public QuickFixAction(String name, WorkflowEditorPanel workflowEditorPanel,
        Workflow workflow, WorkflowItem item) {
        this.fixTitle = name;
        this.workflowEditorPanel = workflowEditorPanel;
        this.workflow = workflow;
        this.workflowItem = item;
    }

    /**
     * Simple accessor
     * 
     * @return the fixTitle
     */
    public String getFixTitle() {
        return fixTitle;
    }

    /**
     * The main method of a quickfix .. make its modifications
     * 
     * @param event
     *            an action event, from the button, but may be null !
     * @return one of the EXECUTION_RESULT_* values
     * @throws QuickFixException,
     *             if a problem occurs, precise that to the end user in the
     *             Exception message
     */
    public abstract int execute(ActionEvent event) throws QuickFixException;

    /**
     * Is this quickfix enabled ? override this to change this
     * 
     * @return true if the editor panel exists and is editable
     */
    public boolean isEnabled() {
        // Without an editor panel there is nothing to modify, so the fix stays disabled.
        if (workflowEditorPanel == null) {
            return false;
        }
        return workflowEditorPanel.isEditable();
    }
}
