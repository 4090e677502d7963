/*
 * Gives scripts a read-only view of a WorkflowCategory tree as WorkflowCategory: its name,
 * description and path, its direct workflows and subcategories, its parent, and every workflow
 * beneath it. Each collection getter copies the model objects into a typed Java array, wraps each
 * element, and then wraps the array through Definitions, so scripts receive JavaScript arrays of
 * wrapped objects.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWorkflowCategory extends JSObject
{
	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "WorkflowCategory";

	/**
	 * A null model gives null. Any creation failure is rethrown as an EvaluatorException carrying
	 * the cause's text.
	 */
	public static JSObject createInstance(Scriptable scope, Object databaseObject) throws EvaluatorException
	{
		if(databaseObject == null)
		{
			return null;
		}

		Context ctx = Context.getCurrentContext();
		final Object[] args = null;
		try
		{
			JSObject rval = (JSObject)ctx.newObject(scope, JS_NAME, new Object[]{ databaseObject });
			rval.setModelObject(databaseObject);

			return rval;
		}
		catch(Exception e)
		{
			throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
		}
	}

	private WorkflowCategory getWorkflowCategory()
	{
		return (WorkflowCategory) m_dbObject;
	}

	public String jsGet_name()
	{
		return getWorkflowCategory().getName();
	}

	public String jsGet_description()
	{
		return getWorkflowCategory().getDescription();
	}

	public String jsGet_path()
	{
		return getWorkflowCategory().getPath();
	}

	public Object jsGet_workflows()
	{
		Collection workflows = getWorkflowCategory().getWorkflows();

		// The array is sized from the collection first, and the loop's update step advances i
		// together with the iterator, so the two stay in step.
		JSWorkflow[] res = new JSWorkflow[workflows.size()];

		int i = 0;
		for(Iterator iterator = workflows.iterator(); iterator.hasNext(); i++)
		{
			res[i] = (JSWorkflow)Definitions.newScriptableObject(this, (Workflow)iterator.next());
		}

		return Definitions.newScriptableObject(this, res);
	}

	/**
	 * recursively looks for all workflows in a category and its sub categories
	 * @return all workflows of a workflow category and its sub categories
	 */
	public Object jsGet_allWorkflows()
	{
		// A Vector keeps insertion order and duplicates, so workflows appear in the order
		// fillWorkflows visits them.
		Collection<Workflow> workflows = new Vector<Workflow>();
		fillWorkflows(workflows, getWorkflowCategory());


		JSWorkflow[] res = new JSWorkflow[workflows.size()];
		int i = 0;
		for(Iterator iterator = workflows.iterator(); iterator.hasNext(); i++)
		{
			res[i] = (JSWorkflow)Definitions.newScriptableObject(this, (Workflow)iterator.next());
		}

		return Definitions.newScriptableObject(this, res);
	}

	/**
	 * helper method for jsGet_allWorkflows()
	 */
	@SuppressWarnings("unchecked")
	private void fillWorkflows(Collection<Workflow> workflows, WorkflowCategory category) 
	{
		// The walk is depth first: a category's own workflows are added before it descends into
		// each subcategory. For category A holding w1, with child B holding w2 and w3, the result
		// is w1, w2, w3.
		workflows.addAll(category.getWorkflows());
		// The double cast only changes the static element type of the raw collection, so the
		// enhanced for loop can iterate it.
		for(WorkflowCategory subCategory : (Collection<WorkflowCategory>)(Collection)category.getWorkflowCategorys())
		{
			fillWorkflows(workflows, subCategory);
		}
	}

	public Object jsGet_subCategories()
	{
		Collection workflowCategorys = getWorkflowCategory().getWorkflowCategorys();

		// The array is sized and filled the same way as in jsGet_workflows, and each element is
		// cast to JSWorkflowCategory after wrapping.
		JSWorkflowCategory[] res = new JSWorkflowCategory[workflowCategorys.size()];

		int i = 0;
		for(Iterator iterator = workflowCategorys.iterator(); iterator.hasNext(); i++)
		{
			res[i] = (JSWorkflowCategory)Definitions.newScriptableObject(this, (WorkflowCategory)iterator.next());
		}

		return Definitions.newScriptableObject(this, res);
	}

	public JSWorkflowCategory jsGet_parent()
	{
		return (JSWorkflowCategory)Definitions.newScriptableObject(this, getWorkflowCategory().getParentWorkflowCategory());
	}

	public String getClassName()
	{
		return JS_NAME;
	}
}
