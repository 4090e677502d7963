package ch.dunes.workflow.signal.userinteraction;

import java.io.Serializable;
import java.util.Date;

/**
 * This class represents a UserInteraction.</br>Each user interaction is uniquely identified by its workflowInputId and one
 * workflowTokenId.
 */
public class UserInteraction implements Serializable {

	/**
	 * Interactions are keyed by workflow token id, so a second one for the same token replaces the
	 * first.
	 */
	private static final long serialVersionUID = 1L;
	private final String workflowTokenId;
	private final String workflowInputId;
	/**
	 * A null timeout means the interaction never times out; the watcher skips it.
	 */
	private final Date   timeoutDate;

	/**
	 * @param workflowTokenId The token identifier of the related workflow
	 * @param workflowInputId The identifier of the user interaction inside the workflow engine
	 * @param timeoutDate The absolute date when the user interaction should be canceled<br/>May be null
	 */
	public UserInteraction(String workflowTokenId, String workflowInputId, Date timeoutDate) {
		this.workflowTokenId = workflowTokenId;
		this.workflowInputId = workflowInputId;
		this.timeoutDate = timeoutDate != null ? new Date(timeoutDate.getTime())	// Defensive copy
		                                      : null;
	}

	public String getWorkflowTokenId() {
		return workflowTokenId;
	}

	public String getWorkflowInputId() {
		return workflowInputId;
	}

	public Date getTimeoutDate() {
		return timeoutDate;
	}
}
