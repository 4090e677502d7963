/*
 * Sorts token state strings into running (running, waiting, waiting-signal) and finished
 * (completed, failed, canceled).
 */
package ch.dunes.model.workflow;

public class WorkflowTokenHelper 
{
	public static boolean isRunning(WorkflowToken workflowToken)
	{
		// A null global state throws here, while the string checks below return false for null.
		return (workflowToken.getGlobalState().equals("running") ||
				workflowToken.getGlobalState().equals("waiting") ||
				workflowToken.getGlobalState().equals("waiting-signal"));
	}
	
	public static boolean isStateFinished(String tokenState)
	{
		return ("completed".equals(tokenState) ||
				"failed".equals(tokenState) ||
				"canceled".equals(tokenState));
	}
	
	public static boolean isStateRunning(String tokenState)
	{
		return ("running".equals(tokenState) ||
				"waiting".equals(tokenState) ||
			    "waiting-signal".equals(tokenState));		
	}
}
