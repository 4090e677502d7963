/*
 * Exposes a WorkflowItemWaitingTimer model object to scripts under JS_NAME, with read-only name,
 * description and next item. createInstance builds the script object through the current Context
 * and attaches the model object. The getters cast the inherited m_dbObject back to the
 * waiting-timer type.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItemWaitingTimer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Java class for @type JSWorkflowItem (@inherits of JSWorkflowItem)
 */

public class JSWorkflowItemWaitingTimer extends JSWorkflowItem implements org.mozilla.javascript.Scriptable
{
	public static final String JS_NAME = "WorkflowItemWaitingTimer";

	/**
	 * Creating the wrapper object for accessing a workflow waiting timer item
	 */
	public static JSObject createInstance(Scriptable scope, Object m_dbObject) throws EvaluatorException
	{
		Object[] args;

		// A null model object gives a null wrapper.
		if (m_dbObject == null)
			return null;

		// get the current context

		Context ctx = Context.getCurrentContext();
		Scriptable scriptable = null;

		try
		{
			args  = new Object[] {m_dbObject};			
			// Requires a constructor defined in scope under JS_NAME.
			scriptable = (JSObject) ctx.newObject(scope, JS_NAME, args);			
			((JSObject)scriptable).setModelObject(m_dbObject);
		}
		catch (Exception ex)
		{
			// Any failure, including a bad cast, is reported as an EvaluatorException.
			throw new EvaluatorException("Cannot create WorkflowItemWaitingTimer object : " + ex);
		}

		return (JSObject) scriptable;
	}
	
	private WorkflowItemWaitingTimer getWorkflowItemWaitingTimer()
	{
		// This cast is valid only while m_dbObject holds a WorkflowItemWaitingTimer.
		return (WorkflowItemWaitingTimer) m_dbObject;
	}
	
	public String jsGet_name()
	{
		return getWorkflowItemWaitingTimer().getDisplayName();
	}
	
	public String jsGet_description()
	{
		return getWorkflowItemWaitingTimer().getDescription();
	}
	
	public JSWorkflowItem jsGet_nextItem()
	{
		// The next item is wrapped by Definitions.newScriptableObject, which chooses the wrapper
		// for whatever item type follows.
		return (JSWorkflowItem) Definitions.newScriptableObject(this, getWorkflowItemWaitingTimer().getOutItem());
	}

	//*********************************************** Other methods ***********************************************
	

	/**
	 * @see org.mozilla.javascript.Scriptable#getClassName()
	 */
	
	public String getClassName()
	{ 
		// Must stay equal to the name createInstance passes to newObject.
		return JS_NAME; 
	}
}
