/*
 * Exposes a WorkflowItemTask model object to scripts under JS_NAME. Besides name, description and
 * next item, it shows the task's script text and whether the task calls an action or starts a
 * workflow, decided from its scriptModuleName and workflowId fields. It can fetch the linked
 * workflow by id through the owning workflow's factory. It can also list the script modules
 * referenced in the script content, collected by PackageHelper into a PackageCaching.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Java class for @type JSWorkflowItem (@inherits of JSWorkflowItem)
 */

public class JSWorkflowItemTask extends JSWorkflowItem implements org.mozilla.javascript.Scriptable
{
	public static final String JS_NAME = "WorkflowTaskItem";
	
	/**
	 * Creating the wrapper object for accessing a workflow task item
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
			// Wraps every construction failure as an EvaluatorException carrying the cause text.
			throw new EvaluatorException("Cannot create WorkflowTaskItem object : " + ex);
		}

		return (JSObject) scriptable;
	}
	
	private WorkflowItemTask getWorkflowItemTask()
	{
		return (WorkflowItemTask) m_dbObject;
	}
	
	public String jsGet_name()
	{
		return getWorkflowItemTask().getDisplayName();
	}
	
	public String jsGet_description()
	{
		return getWorkflowItemTask().getDescription();
	}
	
	public JSWorkflowItem jsGet_nextItem()
	{
		return (JSWorkflowItem) Definitions.newScriptableObject(this, getWorkflowItemTask().getOutItem());
	}
	
	public String jsGet_script()
	{
		return getWorkflowItemTask().getScriptContent();
	}
	
	//*********************************************** Other methods ***********************************************
	

	/**
	 * @see org.mozilla.javascript.Scriptable#getClassName()
	 */
	
	public String getClassName()
	{ 
		return JS_NAME; 
	}
	
	public boolean jsGet_isActionCall()
	{
		// This is true whenever scriptModuleName is set. The check is independent of workflowId,
		// so both flags can be true at the same time.
		return (getWorkflowItemTask().scriptModuleName != null);
	}
	
	public boolean jsGet_isStartWorkflowCall()
	{
		return (getWorkflowItemTask().workflowId != null);
	}
	
	public JSWorkflow jsGet_linkedWorkflow()
	{
		// With no workflowId the property is null. Otherwise the workflow is fetched by id, and
		// any fetch error becomes an EvaluatorException.
		if (getWorkflowItemTask().workflowId != null)
		{
			IVSOFactory factory = (IVSOFactory) getWorkflowItemTask().getWorkflow().getFactory();
			try
			{
				return (JSWorkflow) Definitions.newScriptableObject(this, factory.getWorkflowForId(getWorkflowItemTask().workflowId));
			}
			catch (Exception e)
			{
				throw new EvaluatorException("Cannot fetch linked workflow");
			}
		}
		return null;
	}
	
	/**
	 * Gets the actions used by the script of this task.
	 * @return JSScriptModule
	 */
	public JSScriptModule[] jsGet_usedActions()
	{
		// Collect the used actions
		PackageHelper.PackageCaching packages = new PackageHelper.PackageCaching();
		IVSOFactory factory = (IVSOFactory) getWorkflowItemTask().getWorkflow().getFactory();
		try
		{
			// Scans the task's script content and adds each referenced script module to packages.
			PackageHelper.fillUsedScriptModulesInScript(packages, factory, getWorkflowItemTask().getScriptContent());
		}
		catch (InterruptedException ex)
		{
			// Interruption is reported to the script as an EvaluatorException.
			throw new EvaluatorException("Interrupted");
		}
		
		// Return
		JSScriptModule[] mods = new JSScriptModule[packages.size()];
		int i = 0;
		for (Iterator itor = packages.getElements().iterator(); itor.hasNext(); i++)
			mods[i] = (JSScriptModule) Definitions.newScriptableObject(this, (ScriptModule) itor.next());
		
		return mods;		
	}
}
