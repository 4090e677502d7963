/*
 * Keeps workflows on an id stack by id only and reloads each Workflow through the supplied factory
 * whenever one is popped, peeked or listed. Every public method is synchronized on the stack
 * instance, so a push and a pop on the same stack cannot interleave.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class WorkflowStack extends IdStack {

	/**
	 * Create a new workflow stack
	 */
	public WorkflowStack(String stackName) {
		super(stackName);
	}

	/**
	 * Add a workflow to this stack
	 * 
	 * @param wf The {@link Workflow} to add to this stack
	 */
	public synchronized void pushWorkflow(Workflow wf) {
		// A null workflow is ignored, so no empty id is ever pushed.
		if (wf != null) {
			pushId(wf.getId());
		}
	}

	/**
	 * Pop the last pushed workflow from this stack. Returns it and removes it from the stack
	 * 
	 * @param factory the {@link IWorkflowFactory} allowing to load the {@link Workflow}
	 * @return The last Workflow pushed, or null if there was no workflow in the stack
	 */
	public synchronized Workflow popWorkflow(IWorkflowFactory factory) throws RemoteException, DunesServerException {
		// Removes the id before loading, so if the factory call throws, the id is already gone
		// from the stack.
		String id = popId();
		if (id != null) {
			return factory.getWorkflowForId(id);
		} else {
			return null;
		}
	}

	/**
	 * Converts this IdStack into a list of {@link Workflow}s and return it.
	 * 
	 * @param factory the {@link IWorkflowFactory} allowing to load the {@link Workflow}
	 * @return a list of Workflows
	 */
	public synchronized List getStackAsWorkflowList(IWorkflowFactory factory) throws RemoteException, DunesServerException {
		List wfList = new Vector();
		if (this.hasMoreElement()) {
			// The stack string separates ids with "/", and the list follows their order in that
			// string: "id1/id2" yields the workflows for id1 then id2. Empty tokens are skipped,
			// and whatever the factory returns, null included, is added.
			StringTokenizer elems = new StringTokenizer(this.getStack(), "/");
			while (elems.hasMoreTokens()) {
				String id = elems.nextToken();
				if (id != null && id.length() > 0) {
					Workflow wfToLoad = factory.getWorkflowForId(id);
					wfList.add(wfToLoad);
				}
			}
		}
		return wfList;
	}

	/**
	 * Return the last pushed Workflow on this Stack
	 * 
	 * @param factory The {@link IWorkflowFactory} allowing to load the workflow
	 * @return The last pushed Workflow, or null if no workflows were in the stack
	 */
	public synchronized Workflow getLastWorkflow(IWorkflowFactory factory) throws RemoteException, DunesServerException {
		// Reads the top id without removing it, unlike popWorkflow.
		String id = getLastStackId();
		if (id != null) {
			return factory.getWorkflowForId(id);
		} else {
			return null;
		}
	}
}
