package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.util.ITerminate;
import ch.dunes.util.DunesServerException;

/**
 * Runs a sub-workflow of a WorkflowItemSubElement in its own thread (locally or on a remote
 * server), waits for its end and fills the out bindings of the item.
 */
public interface ISubWorkflowHandler extends Runnable, ITerminate {

    public boolean isCompleted();

    public void start();

    public void execute() throws DunesServerException;
}
