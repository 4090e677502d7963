package ch.dunes.model.workflow;

/**
 * Base of the items that suspend a workflow until something happens (a date, a trigger). The
 * awaited thing is given as an in binding that createDefaultInputs adds.
 */
public abstract class WorkflowItemWaiting extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds the in bindings the waiting item needs.
	 */
	public abstract void createDefaultInputs();
}
