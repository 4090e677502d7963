/*
 * Models a waiting item that pauses until a trigger fires, with the trigger supplied as an in
 * binding under a reserved name. createDefaultInputs adds that binding, getWatcherBindingElement
 * finds it again, and the clone copies the bindings into an instance with no parent workflow.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

public class WorkflowItemWaitingEvent extends WorkflowItemWaiting
{
	private static final long serialVersionUID = 1 ;

	/**
	 * Binding element name defining trigger ref to watch. This Binding name
	 * should be used as 'direct input' Trigger type
	 */
	public final static String TRIGGER_BINDING_NAME = "trigger.ref" ;

	/*************************************************************************************
	 * Runtime attribute. Get binding element containing the trigger watched.
	 */
	public BindingElement getWatcherBindingElement()
	{
		// Returns the first in binding whose bind name equals the reserved trigger name, or null
		// when the list is null or holds no such entry.
		if (getInBinding() != null)
		{
			for (BindingElement element : getInBinding())
			{
				if (element.getBindName().equals(TRIGGER_BINDING_NAME))
				{
					return element ;
				}
			}
		}

		// The element was not found
		return null ;
	}

	/*************************************************************************************
	 * DEEP CLONE to a separate instance.
	 */
	public Object clone()
	{
		WorkflowItemWaitingEvent item = new WorkflowItemWaitingEvent() ;

		// Common params
		item.setDescription(getDescription()) ;
		item.setDisplayName(getDisplayName()) ;
		item.setName(getName()) ;
		item.setLocation(getGraphX(), getGraphY()) ;
		// Out names are cleared so the copy starts without connections; the workflow is set to
		// null below for the same reason.
		item.setOutName(null) ;

		// Interactive
		item.setInBinding(CollectionCopyHelper.deepCopy(getInBinding())) ;
		item.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding())) ;

		// Parent setup
		item.setWorkflow(null) ;

		item.setContentMode(getContentMode()) ;

		// Exception management
		item.setExceptionBindingName(getExceptionBindingName()) ;

		return item ;
	}

	/*************************************************************************************
	 * Create default input elements.
	 */
	public void createDefaultInputs()
	{
		// TRIGGER REF
		BindingElement triggerRef = new BindingElement(TRIGGER_BINDING_NAME, null, "Trigger") ;
		triggerRef.setDescription("Trigger waiting until specified event before continuing workflow execution.") ;
		addInBinding(triggerRef) ;
	}

}
