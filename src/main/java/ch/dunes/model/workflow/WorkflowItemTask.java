/*
 * Models a scripted task whose script is either written by the user or driven by a named script
 * module or a launched workflow id. An interaction string records whether the task reads, writes
 * or logs. The clone copies the script, the source ids, the interaction, the color and the
 * exception binding into an instance with no parent workflow.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

public class WorkflowItemTask extends WorkflowItemRunnable
{
	private static final long serialVersionUID = 1 ;

	// Interaction patterns
	public static final String INTERACTION_NONE = "" ;

	/**
	 * The interaction field defaults to null, not to the empty INTERACTION_NONE, so a null value
	 * and an INTERACTION_NONE value are distinct states.
	 */
	public static final String INTERACTION_IN = "i" ;

	public static final String INTERACTION_OUT = "o" ;

	public static final String INTERACTION_IN_OUT = "io" ;

	public static final String INTERACTION_LOG = "l" ;

	/**
	 * These fields are public, so code may bypass the setters; the getters and setters read and
	 * write these same fields.
	 */
	public String scriptModuleName = null ;

	/** Interaction pattern (one of the INTERACTION_ constants) */
	public String interaction = null ;

	/** Workflow Id to be launched */
	public String workflowId = null ;

  	public String getScriptModuleName()
  	{
		return scriptModuleName;
	}

	public void setScriptModuleName(String scriptModuleName)
	{
		this.scriptModuleName = scriptModuleName;
	}

	/*************************************************************************************
	 * DEEP CLONE to a separate instance.
	 */
	public Object clone()
	{
		WorkflowItemTask item = new WorkflowItemTask() ;
		item.setDescription(getDescription()) ;
		item.setDisplayName(getDisplayName()) ;
		item.setName(getName()) ;
		item.setLocation(getGraphX(), getGraphY()) ;
		item.setOutName(null) ;
		item.setScriptContent(getScriptContent()) ;
		item.setScriptModuleName(getScriptModuleName()) ;
		item.setLaunchedWorkflowId(getLaunchedWorkflowId()) ;

		item.setInBinding(CollectionCopyHelper.deepCopy(getInBinding())) ;
		item.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding())) ;

		// Parent setup
		item.setWorkflow(null) ;

		// Interactive part
		item.setInteraction(getInteraction()) ;
		item.setContentMode(getContentMode()) ;

		item.setItemColor(getItemColor()) ;

		// Exception management
		item.setExceptionBindingName(getExceptionBindingName()) ;		

		return item ;
	}

	public String getInteraction()
	{
		return interaction;
	}

	public void setInteraction(String i)
	{
		interaction = i;
	}

	public String getLaunchedWorkflowId()
	{
		return workflowId;
	}

	public void setLaunchedWorkflowId(String i)
	{
		workflowId = i;
	}

	/*************************************************************************************
	 * Return TRUE when script can be edited by user, i.e. it is driven neither by a
	 * script module nor by a launched workflow.
	 */
	public boolean isScriptEditable()
	{
		// Either source makes the script read-only. For example, a null module name with a
		// workflow id set gives false.
		return ((scriptModuleName == null) && (workflowId == null)) ;
	}

}
