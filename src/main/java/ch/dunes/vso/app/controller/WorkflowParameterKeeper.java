/*
 * Remembers, for each workflow id, the token attributes last used to start that workflow, in one
 * shared instance created on first request. Passing null removes the entry, so a stored value is
 * never null and a lookup that returns null simply means no entry exists.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Keeps the last workflow token were used to start a workflow 
 */
public class WorkflowParameterKeeper
{
	/**
	 * Hashtable rejects null keys and values, so workflow ids must not be null; null lists are
	 * sent to remove instead of put.
	 */
	private Hashtable<String, Collection<WorkflowTokenAttribute>> m_lastStartStack = new Hashtable<String, Collection<WorkflowTokenAttribute>>();

	private static WorkflowParameterKeeper s_shared;

	/**
	 * Returns the workflow parameter keeper singleton.
	 */
	public static WorkflowParameterKeeper getSharedKeeper()
	{
		// The instance is created on the first call, and every later call returns that same
		// instance.
		if (s_shared == null)
		{
			s_shared = new WorkflowParameterKeeper();
		}
		return s_shared;
	}

	/**
	 * Set the previous execution token for a given workflow id.
	 * 
	 * @param a_workflowId
	 * @param a_workflowTokenAttributeList
	 */
	public void setPreviousExecutionValues(String a_workflowId, Collection<WorkflowTokenAttribute> a_workflowTokenAttributeList)
	{
		if (a_workflowTokenAttributeList != null)
		{
			m_lastStartStack.put(a_workflowId, a_workflowTokenAttributeList);
		}
		else
		{
			m_lastStartStack.remove(a_workflowId);
		}
	}

	/**
	 * Return true if we got  a previous execution token for a given workflow id, false otherwise.
	 * 
	 * @param a_workflowId
	 */
	public boolean hasPreviousExecution(String a_workflowId)
	{
		return m_lastStartStack.get(a_workflowId) != null;
	}

	/**
	 * Return the tokens previously executed on this workflow.
	 * 
	 * @param a_workflowId
	 */
	public Collection<WorkflowTokenAttribute> getPreviousExecutionValues(String a_workflowId)
	{
		return m_lastStartStack.get(a_workflowId);
	}

	/**
	 * Clean the previous token list for this workflow.
	 * 
	 * @param a_workflowId
	 */
	public Collection<WorkflowTokenAttribute> clearPreviousExecutionValues(String a_workflowId)
	{
		// Returns the list that was removed, or null if none was stored.
		return m_lastStartStack.remove(a_workflowId);
	}
}
