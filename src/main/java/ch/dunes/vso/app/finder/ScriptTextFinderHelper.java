/*
 * Text search over the scripts held by workflows, script modules and generic policies.
 * searchScriptInCollection picks a search for each element by its type. That search runs search on
 * every script the element holds and reports the holder of each matching script to the finder
 * context: a workflow task, the module itself, or a policy event descriptor. The loop sleeps
 * between elements so that a cancel from the finder can stop it.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class provide the analyse of a script associated with an object to know
 * if the passed text is used by the main script associated to the object.
 *
 * 
 */
public class ScriptTextFinderHelper
{

	/**
	 * Search the specified script for the given text in a colelciton
	 *
	 * @param a_factory the finder context notified of found elements
	 * @param a_col the elements to search
	 * @param a_searchedText the text to search
	 * @param a_matchCase a boolean indicating if the search should match case
	 * @throws InterruptedException if the search thread is interrupted
	 */
	public static void searchScriptInCollection( FinderContext a_factory, Collection a_col, String a_searchedText, boolean a_matchCase) throws InterruptedException
	{
		// A null collection is a no-op; elements of any other type are skipped.
		if(a_col == null)
		{
			return;
		}

		try
		{
			for(Object object : a_col)
			{
				if(object instanceof Workflow)
				{
					searchScriptForWorkflow( a_factory, (Workflow) object, a_searchedText, a_matchCase);
				}
				else if(object instanceof ScriptModule)
				{
					searchScriptForScriptModule( a_factory, (ScriptModule) object, a_searchedText, a_matchCase);
				}
				else if(object instanceof PolicyGeneric)
				{
					searchScriptForPolicyGeneric( a_factory, (PolicyGeneric) object, a_searchedText, a_matchCase);
				}
				// Sleeping one millisecond per element makes an interrupt from cancelSearch raise
				// InterruptedException here, so even a long search over many elements can be
				// stopped.
				Thread.sleep(1L);
			}
		}
		catch(InterruptedException ex)
		{
			// The exception is rethrown so the finder context marks the run as cancelled.
			throw ex;
		}
		finally
		{
			// Garbage collection is requested on every exit, whether the loop finished, was
			// cancelled or failed.
			System.gc();
		}
	}

	/**
	 * Search the specified script for the given text in a workflow
	 * 
	 * @param a_factory
	 * @param a_workflow : The workflow whose task scripts are searched
	 * @param a_searchedText 
	 * @param a_matchCase
	 */
	public static void searchScriptForWorkflow( FinderContext a_factory, Workflow a_workflow, String a_searchedText, boolean a_matchCase)
	{
		Vector workflowItems = a_workflow.getWorkflowItems();

		for(Object item : workflowItems)
		{
			// Only WorkflowItemTask items carry a script; other items are skipped.
			if(item instanceof WorkflowItemTask)
			{
				// Get the script of the workflowTask
				String script = ((WorkflowItemTask) item).getScriptContent();
				int offset = search(script, a_searchedText, a_matchCase);
				// Each matching task is reported once, however many times the text occurs in its
				// script.
				if(offset != -1)
				{
					// The searched text is found in this script
					a_factory.elementFound(item);
				}
			}
		}
	}

	/**
	 * Search the specified script for the given text in a ScriptModule
	 * 
	 * @param a_factory
	 * @param a_scriptModule 
	 * @param a_searchedText
	 * @param a_matchCase
	 */
	public static void searchScriptForScriptModule( FinderContext a_factory, ScriptModule a_scriptModule, String a_searchedText, boolean a_matchCase)
	{
		String script = a_scriptModule.getScriptModuleContent().getScript();
		int offset = search(script, a_searchedText, a_matchCase);
		// The module itself is reported, not its content object.
		if(offset != -1)
		{
			// The searched text is found in this script
			a_factory.elementFound(a_scriptModule);
		}
	}


	/**
	 * Search the specified script for the given text in a PolicyGeneric
	 * 
	 * @param a_factory
	 * @param a_policyGeneric 
	 * @param a_searchedText
	 * @param a_matchCase
	 */
	public static void searchScriptForPolicyGeneric( FinderContext a_factory, PolicyGeneric a_policyGeneric, String a_searchedText, boolean a_matchCase)
	{
		// Search in all the policy items
		Iterator policyItemIterator = a_policyGeneric.getPolicyItems().iterator();
		// Scripts are checked in two groups: first the events of each policy item, then the
		// policy's own events. Every matching descriptor is reported separately.
		while(policyItemIterator.hasNext())
		{
			PolicyItem policyItem = (PolicyItem) policyItemIterator.next();
			for(PolicyEventDescriptor eventDescriptor : (Collection<PolicyEventDescriptor>) (Collection) policyItem.getEvents())
			{
				// Get the script of the event descriptor
				String script = eventDescriptor.getScript();
				int offset = search(script, a_searchedText, a_matchCase);

				if(offset != -1)
				{
					// The searched text is found in this script
					a_factory.elementFound(eventDescriptor);
				}
			}
		}

		//Now search in the event list of the policy container
		for(PolicyEventDescriptor eventDescriptor : (Collection<PolicyEventDescriptor>) a_policyGeneric.getEvents())
		{
			// Get the script of the event descriptor
			String script = eventDescriptor.getScript();
			int offset = search(script, a_searchedText, a_matchCase);

			if(offset != -1)
			{
				// The searched text is found in this script
				a_factory.elementFound(eventDescriptor);
			}
		}
	}

	/**
	 * Search the specified script for the given text.
	 * 
	 *
	 * @param a_matchCase true if the search should match case
	 * @return the index of the text in the script, or -1 if not found
	 */
	public static int search(String a_script, String a_searchedText, boolean a_matchCase)
	{
		// A null script counts as no match.
		if(a_script == null)
		{
			return -1;
		}

		String searchString = a_searchedText;
		String scriptText = a_script;

		// Without match case, both strings are lowercased with the default locale; for example,
		// searching Foo in "x = foo()" gives 4, and with match case gives -1.
		if(a_matchCase == false)
		{
			searchString = searchString.toLowerCase();
			scriptText = scriptText.toLowerCase();
		}

		// An empty search text matches at offset 0 in any script that is not null.
		return scriptText.indexOf(searchString);
	}
}
