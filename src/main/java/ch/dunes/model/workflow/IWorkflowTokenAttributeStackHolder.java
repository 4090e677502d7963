package ch.dunes.model.workflow;

import java.util.Collection;
import java.util.List;

/**
 * A token (workflow token or sub-workflow token) that keeps a stack of attribute collections, one
 * per workflow level being run.
 */
public interface IWorkflowTokenAttributeStackHolder {

	/**
	 * All the attribute stacks, the current one last.
	 */
	public List getAttributeStacks();

	/**
	 * The attributes (WorkflowTokenAttribute) of the current stack.
	 */
	public Collection getCurrentAttributeStack();
}
