package ch.dunes.vso.app.workflow;

import ch.dunes.model.workflow.Workflow;

/**
 * Runs the command (start, schedule, edit) chosen in a WorkflowCommandPanel on its workflow.
 */
public interface WorkflowCommandPanelDelegate {

	public void performAction(WorkflowCommandPanel panel, String cmd, Workflow workflow);
}
