/*
 * Exposes a WorkflowItemWaitingEvent model object to scripts under JS_NAME, with read-only name,
 * description and next item. createInstance builds the script object through the current Context
 * and attaches the model object. The getters cast the inherited m_dbObject back to the
 * waiting-event type.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItemWaitingEvent;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Java class for @type JSWorkflowItem (@inherits of JSWorkflowItem)
 */

public class JSWorkflowItemWaitingEvent extends JSWorkflowItem implements org.mozilla.javascript.Scriptable
{
	public static final String JS_NAME = "WorkflowItemWaitingEvent";

	/**
	 * Creating the wrapper object for accessing a workflow waiting event item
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
			throw new EvaluatorException("Cannot create WorkflowItemWaitingEvent object : " + ex);
		}

		return (JSObject) scriptable;
	}
	
	private WorkflowItemWaitingEvent getWorkflowItemWaitingEvent()
	{
		// This cast is valid only while m_dbObject holds a WorkflowItemWaitingEvent.
		return (WorkflowItemWaitingEvent) m_dbObject;
	}
	
	public String jsGet_name()
	{
		return getWorkflowItemWaitingEvent().getDisplayName();
	}
	
	public String jsGet_description()
	{
		return getWorkflowItemWaitingEvent().getDescription();
	}
	
	public JSWorkflowItem jsGet_nextItem()
	{
		// The next item is wrapped by Definitions.newScriptableObject, which chooses the wrapper
		// for whatever item type follows.
		return (JSWorkflowItem) Definitions.newScriptableObject(this, getWorkflowItemWaitingEvent().getOutItem());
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
