/*
 * Writes workflow lifecycle events for one token to the server event log, tagged with the token's
 * URI, the user name and the first id of its execution stack. One method derives the severity from
 * the action text, the other takes it from the caller; both fall back to the action text as long
 * description and log write failures instead of throwing.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.util.invokers.LogEventWriterInvoker;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.WorkflowToken;

import org.jboss.logging.Logger;

public class WorkflowLogger
{

	/**
	 * Each constant is both the key compared by equals and the short description written to the
	 * log.
	 */
	public static final transient String ACTION_STARTED = "Workflow has started";
	public static final transient String ACTION_COMPLETED = "Workflow is completed";
	public static final transient String ACTION_FAILED = "Workflow has failed";

	public static final transient String ACTION_CANCELING = "Workflow is canceling";
	public static final transient String ACTION_CANCELED = "Workflow is canceled";

	public static final transient String ACTION_RESUMED = "Workflow is resumed";

	public static final transient String ACTION_WAITING = "Workflow is waiting on user input";
	public static final transient String ACTION_WAITING_DONE = "Workflow input has been answered";

	public static final transient String ACTION_BUSINESS_STATE_CHANGED = "Business status has changed";
	public static final transient String ACTION_PAUSED = "Workflow is paused";

	private Logger log = Logger.getLogger(WorkflowLogger.class.getName());


	private LogEventWriterInvoker logWriter = new LogEventWriterInvoker ();

	private WorkflowToken workflowToken = null;
	private String userName;

	public WorkflowLogger (WorkflowToken aToken, String anUserName)
	{
		workflowToken = aToken;
		userName = anUserName;
	}

	/**
	 * Severity comes from an exact match against the constants: ACTION_FAILED gives 2, either
	 * cancel action gives 1, and every other text, ACTION_PAUSED included, gives 0.
	 */
	public synchronized void logWorkflowAction (String action, String longDescription) {

		String shortDesc = action;
		String longDesc = shortDesc;
		if (longDescription != null)
		{
			longDesc = longDescription;
		}
		// severity: 0 = info, 1 = warning, 2 = error
		int severityInfo = 0;

		if (action.equals(ACTION_FAILED))
		{
			severityInfo = 2;
		} else if (action.equals(ACTION_CANCELING) || action.equals(ACTION_CANCELED))
		{
			severityInfo = 1;
		}

		try
		{
			// The URI and stack id are read from the token at write time, so they reflect its
			// current execution stack, not the one at construction.
			logWriter.insertLogEvent(severityInfo,  shortDesc, longDesc
					, URIGenerator.toUri(workflowToken).toString()
					, userName
					, new IdStack(workflowToken.getWfExecutionStack()).getFirstStackId());
		} catch (Exception ex)
		{
			log.warn("Unable to log action '" + action + "' for a workflow token", ex);
		}
	}

	/**
	 * Same write with a caller-supplied severity, so no mapping from the action text takes place.
	 */
	public synchronized void logWorkflowAction (int severity, String action, String longDescription) {

		String shortDesc = action;
		String longDesc = shortDesc;
		if (longDescription != null)
		{
			longDesc = longDescription;
		}

		try
		{			
			logWriter.insertLogEvent(severity,  shortDesc, longDesc
					, URIGenerator.toUri(workflowToken).toString()
					, userName
					, new IdStack(workflowToken.getWfExecutionStack()).getFirstStackId());
		} catch (Exception ex)
		{
			log.warn("Unable to log action '" + action + "' for a workflow token", ex);
		}
	}
}
