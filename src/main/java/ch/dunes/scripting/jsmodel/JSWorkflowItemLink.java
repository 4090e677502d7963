/*
 * Exposes a WorkflowItemLink model object to scripts as a Rhino object under the script class name
 * JS_NAME. createInstance asks the current Context to construct that class in the given scope and
 * then attaches the model object. The jsGet_ getters cast the inherited m_dbObject field back to
 * the link type and read from it. Referenced model objects, the next item and the linked workflow,
 * come back wrapped through Definitions.newScriptableObject.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.WorkflowItemLink;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Java class for @type JSWorkflowItem (@inherits of JSWorkflowItem)
 */

public class JSWorkflowItemLink extends JSWorkflowItem implements org.mozilla.javascript.Scriptable
{
	public static final String JS_NAME = "WorkflowLinkItem";

	/**
	 * Creating the wrapper object for accessing a workflow link item
	 */
	public static JSObject createInstance(Scriptable scope, Object m_dbObject) throws EvaluatorException
	{
		Object[] args;

		// A null model object yields a null wrapper rather than an error.
		if (m_dbObject == null)
			return null;

		// get the current context

		Context ctx = Context.getCurrentContext();
		Scriptable scriptable = null;

		try
		{
			args  = new Object[] {m_dbObject};			
			// newObject finds the constructor that is registered in scope under JS_NAME, so the
			// class must already be defined there under that exact name.
			scriptable = (JSObject) ctx.newObject(scope, JS_NAME, args);			
			((JSObject)scriptable).setModelObject(m_dbObject);
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing constructor or a failed cast, is turned into an
			// EvaluatorException so that the script sees a script error.
			throw new EvaluatorException("Cannot create WorkflowLinkItem object : " + ex);
		}

		return (JSObject) scriptable;
	}
	
	private WorkflowItemLink getWorkflowItemLink()
	{
		// This cast is valid only while m_dbObject holds a WorkflowItemLink.
		return (WorkflowItemLink) m_dbObject;
	}
	
	public String jsGet_name()
	{
		return getWorkflowItemLink().getDisplayName();
	}
	
	public String jsGet_description()
	{
		return getWorkflowItemLink().getDescription();
	}
	
	public JSWorkflowItem jsGet_nextItem()
	{
		return (JSWorkflowItem) Definitions.newScriptableObject(this, getWorkflowItemLink().getOutItem());
	}

	//*********************************************** Other methods ***********************************************
	

	/**
	 * @see org.mozilla.javascript.Scriptable#getClassName()
	 */
	
	public String getClassName()
	{ 
		// Returns the same name that createInstance uses to look up the constructor.
		return JS_NAME; 
	}
	
	/**
	 * Gets the linkedWorkflow.
	 * @return Workflow
	 */
	public JSWorkflow jsGet_linkedWorkflow()
	{
		WorkflowItemLink link = getWorkflowItemLink();
		return (JSWorkflow) Definitions.newScriptableObject(this, link.getLinkedWorkflow());
	}
}
