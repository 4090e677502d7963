/*
 * Runs a link item by executing another workflow as a nested run on the same token. Before the
 * run, it pushes a new frame onto the token's stacks: the linked workflow's attributes filled
 * through the item's in bindings, the workflow's id, and placeholder item names. After the run, it
 * routes the parent to the item's out item unless the handler is failed, canceled or waiting on a
 * signal. It then pops the frame, copying the child's attributes into the item's out bindings and
 * the token's exception text into the item's exception binding. While the handler waits on a
 * signal, the frame stays pushed.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;

import java.rmi.RemoteException;
import java.util.Collection;

import org.jboss.logging.Logger;

public class WorkflowItemLinkRunner extends AbstractWorkflowItemRunner {

    private Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Null until execute runs; it then holds the runner of the linked workflow.
     */
    private WorkflowRunner workflowRunner = null;
    /**
     * Held for callers through the accessors below; execute neither reads nor sets it.
     */
    private boolean hasCredentialChanged = false;

    public WorkflowItemLinkRunner(WorkflowHandler aHandler, WorkflowItemLink anItem, boolean fromSubWorkflow) {
        super(aHandler, anItem, fromSubWorkflow);
    }

    public WorkflowRunner getWorkflowRunner() {
        return workflowRunner;
    }

    @Override
    public void execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException {
        Workflow currWorkflow = factory.getWorkflowForId(((WorkflowItemLink) item).getLinkedWorkflowId());
        currWorkflow.getWorkflowItems(); // load the workflow items before running the linked workflow
        pushParametersAndWorkflow(currWorkflow);
        // The true flag runs the linked workflow as a sub-workflow. It shares the handler, so
        // failure, cancel and signal states set inside are seen here.
        workflowRunner = new WorkflowRunner(workflowHandler, currWorkflow, true);
        workflowRunner.execute();
        // Routing is skipped in any of these four states, which leaves the parent's current item
        // name as it is.
        if (!workflowHandler.isFailed() && !workflowHandler.isCanceled()
                && !workflowHandler.isWaitingOnSignalFailed() && !workflowHandler.isWaitingOnSignal()) {
            String outItemName = item.getOutName();
            if ((outItemName != null) && (!outItemName.equals(""))) {
                workflowToken.setCurrentItemName(outItemName);
                workflowToken.setCurrentItemStackForDisplay(outItemName);
                workflowToken.setCurrentItemState("running");
            } else {
                workflowToken.setCurrentItemName("__item-completed__");
                workflowToken.setCurrentItemStackForDisplay("__item-completed__");
                workflowToken.setCurrentItemState("completed");
            }
        }

        // keep the stack untouched while waiting on a signal
        if (!workflowHandler.isWaitingOnSignal()) {
            // The pop mirrors the push: five stacks are pushed and the same five are popped, so
            // the parent's item name and attributes become current again.
            popParametersAndWorkflow();
            workflowHandler.updateWorkflowToken();
        }
    }

    /**
     * populateInBindings runs before the push, while the parent's attributes are still the current
     * stack.
     */
    private void pushParametersAndWorkflow(Workflow workflow) {
        Collection<WorkflowTokenAttribute> tokenAttributes =
                WorkflowTokenStackHelper.createWorkflowTokenAttributes(workflow, null);
        WorkflowTokenStackHelper.populateInBindings(item, tokenAttributes, workflowToken, workflowHandler);
        workflowToken.pushAttributesInStack(tokenAttributes);
        workflowToken.pushExecutionWf(workflow.getId());
        workflowToken.pushItemName("__item-undefined__");
        workflowToken.pushItemStackForDisplay("__item-undefined__");
        workflowToken.pushItemDisplayName("");
        log.debug("[WorkflowItemLinkRunner(Push)] ItemNameStack : '" + workflowToken.getItemNameStack() + "'");
    }

    private void popParametersAndWorkflow() {
        // The popped collection is the child's attributes. After the pops, the current stack is
        // the parent's again, and both binding steps below write into it.
        Collection<WorkflowTokenAttribute> previousAttributes = workflowToken.popAttributesFromStack();
        workflowToken.popExecutionWf();
        workflowToken.popItemName();
        workflowToken.popItemStackForDisplay();
        workflowToken.popItemDisplayName();
        log.debug("[WorkflowItemLinkRunner(Pop-currentItem)] ItemNameStack : '" + workflowToken.getItemNameStack() + "'");

        // move the out bindings values from previous binding to the parameter stack's out binding
        WorkflowTokenStackHelper.populateOutBindings(item, previousAttributes, workflowToken, workflowHandler);
        populateExceptionBinding();
        // Serialised only after both bindings are written, so the stored content includes them.
        workflowToken.getWorkflowTokenContent().storeAsXml();
    }

    public boolean hasCredentialChanged() {
        return hasCredentialChanged;
    }

    public void setHasCredentialChanged(boolean hasCredentialChanged) {
        this.hasCredentialChanged = hasCredentialChanged;
    }

    /**
     * Writes the token's exception text into the attribute named by the item's exception binding,
     * and also updates the handler's cache. It does nothing when there is no exception text, no
     * binding name, or no attribute with that name. Only the first matching attribute is changed.
     */
    private void populateExceptionBinding() {
        // populate exception binding value
        if ((workflowToken.getException() != null) && (!"".equals(workflowToken.getException()))) {
            if (item.getExceptionBindingName() == null) {
                // there is no exception binding so ignore
                return;
            }

            // find the binding attribute in the current stack
            String exBindingName = item.getExceptionBindingName();
            Collection<WorkflowTokenAttribute> currAtts = workflowToken.getCurrentAttributeStack();
            for (WorkflowTokenAttribute att : currAtts) {
                if (exBindingName.equals(att.getName())) {
                    att.setValue(workflowToken.getException());
                    workflowHandler.setAttributeToCache(att.getName(), workflowToken.getException());
                    break;
                }
            }
        }
    }
}
