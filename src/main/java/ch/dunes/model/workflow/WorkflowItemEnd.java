/*
 * Models the final item of a workflow, which ends either normally or with an exception according
 * to an integer mode. It has no out bindings and a display name that is always empty. Its clone
 * copies the mode, the in binding and the exception binding name into an instance with no parent
 * workflow.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

import java.util.Collection;

public class WorkflowItemEnd extends WorkflowItemRunnable
{
	private static final long serialVersionUID = 2;
	
	// Constants...
	/** Normal end. */
	public final static int END_MODE_NORMAL = 0 ;
	/** End with an exception. */
	public final static int END_MODE_EXCEPTION = 1 ;
	
	/**
	 * Defaults to 0, which is END_MODE_NORMAL, until it is set; no range check is made.
	 */
	private int endMode ;
	
	/*************************************************************************************
	 * DEEP CLONE to a separate instance.
	 */ 
	public Object clone()
	{
		WorkflowItemEnd item = new WorkflowItemEnd() ;
		item.setDescription(getDescription()) ;
		item.setDisplayName(getDisplayName()) ;
		item.setName(getName()) ;
		item.setLocation(getGraphX(), getGraphY()) ;
		item.setOutName(null) ;
		item.setWorkflow(null) ;
		item.setContentMode(getContentMode()) ;
		item.setEndMode(getEndMode()) ;
		item.setInBinding(CollectionCopyHelper.deepCopy(getInBinding())) ;
		item.setExceptionBindingName(getExceptionBindingName()) ;
		return item ;
	}

	/*************************************************************************************
	 * Override.
	 */ 
	public Collection<BindingElement> getOutBinding()
	{
		return null ;
	}

	/*************************************************************************************
	 * Override.
	 */ 
	public String getDisplayName()
	{
		// Fixed empty value, whatever was set before, so clone also passes an empty string to the
		// copy.
		return "" ;
	}

	public int getEndMode()
	{
		return endMode;
	}

	public void setEndMode(int i)
	{
		endMode = i;
	}

}
