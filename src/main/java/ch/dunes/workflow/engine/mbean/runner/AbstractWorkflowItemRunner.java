/*
 * Base class for runners that each execute one workflow item against a running workflow token. The
 * constructor reads the token, the logger and the factory from the handler once and keeps them in
 * protected fields, so subclasses use them directly. Each subclass implements execute to run its
 * item.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowLogger;

import java.rmi.RemoteException;

public abstract class AbstractWorkflowItemRunner {

    protected WorkflowHandler workflowHandler = null;
    protected WorkflowToken workflowToken = null;
    protected WorkflowLogger wfLogger = null;
    protected VSOFactoryClient factory;
    protected WorkflowItem item = null;
    protected boolean isSubWorkflow = false;

    /**
     * aHandler must not be null. The token field holds the token object the handler returned at
     * construction time.
     */
    public AbstractWorkflowItemRunner(WorkflowHandler aHandler, WorkflowItem anItem, boolean fromSubWorkflow) {
        workflowHandler = aHandler;
        workflowToken = aHandler.getWorkflowToken();
        wfLogger = aHandler.getWorkflowLogger();
        factory = aHandler.getVSOFactory();
        item = anItem;
        isSubWorkflow = fromSubWorkflow;
    }

    public abstract void execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException;

}
