/*
 * Exposes a WorkflowItemSubElements model object, a multiple-call item, to scripts under JS_NAME.
 * It is created the same way as the other item wrappers, through createInstance and the current
 * Context. jsGet_linkedWorkflows walks the item's sub-elements and resolves each local
 * sub-element's linked workflow id through the factory of the owning workflow. Resolved workflows
 * are wrapped with Definitions.newScriptableObject.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowItemSubElements extends JSWorkflowItem implements Scriptable
{
	/**
	 * The script name differs from the Java class name, and createInstance and getClassName both
	 * depend on it.
	 */
	public static final String JS_NAME = "WorkflowMultipleCallItem";
	
	/**
	 * Creating the wrapper object for accessing a workflow multiple call item
	 */
	public static JSObject createInstance(Scriptable scope, Object m_dbObject) throws EvaluatorException
	{
		Object[] args;

		if (m_dbObject == null)
			return null;

		// get the current context

		Context ctx = Context.getCurrentContext();
		Scriptable scriptable = null;

		try
		{
			args  = new Object[] {m_dbObject};			
			scriptable = (JSObject) ctx.newObject(scope, JS_NAME, args);			
			((JSObject)scriptable).setModelObject(m_dbObject);
		}

		catch (Exception ex)
		{
			// Construction errors are reported with their cause text appended.
			throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + ex);
		}

		return (JSObject) scriptable;
	}
	
	private WorkflowItemSubElements getWorkflowItemSubElement()
	{
		return (WorkflowItemSubElements) m_dbObject;
	}
	
	public String jsGet_name()
	{
		return getWorkflowItemSubElement().getDisplayName();
	}
	
	public String jsGet_description()
	{
		return getWorkflowItemSubElement().getDescription();
	}
	
	public JSWorkflowItem jsGet_nextItem()
	{
		return (JSWorkflowItem) Definitions.newScriptableObject(this, getWorkflowItemSubElement().getOutItem());
	}
	
	/**
	 * @see org.mozilla.javascript.Scriptable#getClassName()
	 */
	public String getClassName()
	{ 
		return JS_NAME; 
	}
	
	/**
	 * Gets the linked workflows; entries for remote sub elements stay null.
	 * @return Workflow
	 */
	public JSWorkflow[] jsGet_linkedWorkflows()
	{
		// Prepare
		WorkflowItemSubElements wf = getWorkflowItemSubElement();		
		Collection subItems = wf.getWfItemSubElements();
		// The array has one slot per sub-element, filled in the collection's iteration order.
		JSWorkflow[] linkedWorkflows = new JSWorkflow[subItems.size()];
		int i = 0;
		
		// Store
		for (Iterator itor = subItems.iterator(); itor.hasNext(); i++)
		{
			WorkflowItemSubElement sub = (WorkflowItemSubElement) itor.next();
			String linkedId = sub.getLinkedWorkflowId();
			
			if (!sub.isRemote())
				linkedWorkflows[i] = (JSWorkflow) Definitions.newScriptableObject(this, findWorkflowForId(linkedId));
		}
		
		// Return
		return linkedWorkflows;
	}
	
	private Workflow findWorkflowForId(String id) throws EvaluatorException
	{
		// The factory comes from the workflow that owns this item and is cast to
		// IVSOFactoryClient.
		IVSOFactoryClient factory = (IVSOFactoryClient) this.getWorkflowItemSubElement().getWorkflow().getFactory();
		try
		{
			return factory.getWorkflowForId(id);
		}
		catch (Exception ex)
		{
			// Any lookup failure becomes an EvaluatorException, and the original cause is not
			// kept.
			throw new EvaluatorException("Server error, cannot find workflow");
		}
	}
}
