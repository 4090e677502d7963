/*
 * Models a waiting item that pauses until a date, which is given as an in binding under a reserved
 * name. createDefaultInputs adds that Date-typed binding, and getTimerDateBindingElement finds it
 * by name. The clone copies the bindings and exception handling into an instance with no parent
 * workflow.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

public class WorkflowItemWaitingTimer extends WorkflowItemWaiting
{
	private static final long serialVersionUID = 1 ;

	/**
	 * Binding element name defining date value to wait. This Binding name should
	 * be used as 'direct input' Date type
	 */
	public final static String TIMER_DATE_BINDING_NAME = "timer.date" ;

	/*************************************************************************************
	 * Runtime attribute. Get binding element containing the timer date.
	 */
	public BindingElement getTimerDateBindingElement()
	{
		// Scans in binding order and the first match wins. Null means either there are no in
		// bindings or there is no timer date entry yet, for example before createDefaultInputs has
		// run.
		if (getInBinding() != null)
		{
			for (BindingElement element : getInBinding())
			{
				if (element.getBindName().equals(TIMER_DATE_BINDING_NAME))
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
		WorkflowItemWaitingTimer item = new WorkflowItemWaitingTimer() ;

		// Common params
		item.setDescription(getDescription()) ;
		item.setDisplayName(getDisplayName()) ;
		item.setName(getName()) ;
		item.setLocation(getGraphX(), getGraphY()) ;
		item.setOutName(null) ;

		// Interactive
		item.setInBinding(CollectionCopyHelper.deepCopy(getInBinding())) ;
		item.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding())) ;

		// Parent setup
		item.setWorkflow(null) ;

		// Content mode and exception binding name are copied unchanged; only the workflow and the
		// out name are reset.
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
		// TIMER DATE
		BindingElement timerInput = new BindingElement(TIMER_DATE_BINDING_NAME, null, "Date") ;
		timerInput.setDescription("This timer item will wait until date and will continue workflow execution.") ;
		addInBinding(timerInput) ;
	}

}
