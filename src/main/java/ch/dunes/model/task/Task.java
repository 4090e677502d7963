/*
 * Holds a scheduled job's persisted fields, such as workflow id, state, dates, recurrence
 * settings, running credentials and restart mode. It also holds transient links to its workflow
 * and tokens, which are fetched lazily through the object's factory. Parameters exist in two forms
 * that are kept in step by explicit calls: the persisted XML string xmlParameters and the
 * transient parameterStacks list. setXmlParameters parses XML into the list, while
 * setParameterStacks, setParameters and storeParameters write the list back to XML. Edits made
 * through getParameters or getParameterStacks reach the XML only after storeParameters. invalidate
 * drops every transient cache, so the next getter call reloads or reparses it.
 */
package ch.dunes.model.task;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.model.workflow.XmlWorkflowTokenAttributeReader;
import ch.dunes.model.workflow.XmlWorkflowTokenAttributeWriter;
import ch.dunes.util.ObjectCompare;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * A <b>Task</b> object encapsulates job parameters like start date and recurrence settings.
 *
 */
public class Task extends DunesObject
{
	/**
	 * Serialization version; streams written with a different value cannot be read back into this
	 * class.
	 */
	private static final long serialVersionUID = 3L;


	/**
	 * Values for the state field; the normal lifecycle uses 0 to 4.
	 */
	public static final int STATE_UNKNOWN	= 0;
	public static final int STATE_PENDING	= 1;
	public static final int STATE_RUNNING	= 2;
	public static final int STATE_FINISHED	= 3;
	public static final int STATE_SUSPENDED	= 4;
	
	/**
	 * Canceled and error are the only negative states.
	 */
	public static final int STATE_CANCELED	= -2;
	public static final int STATE_ERROR		= -1;
    
    /**
     * Values for restartMode; only MODE_RESTART_IN_THE_PAST makes shouldRestartInThePast() return
     * true.
     */
    public static final int MODE_NORMAL                 = 0;	 
    public static final int MODE_RESTART_IN_THE_PAST    = 1;
	

	// Database members
	public String workflowId=null;
	public String name=null, description=null;
	public int state = Task.STATE_UNKNOWN;
	public String xmlParameters = null;
	public Date executionDate = null;
	public String recurrencePattern = null;
	public String recurrenceCycle = null;
	public Date recurrenceEndDate = null;
	public Date lastExecutionDate = null;
	/**
	 * These fields are public, so the setters below are not the only way they change.
	 */
	public String runningUserName, runningPassword;
    public int restartMode = MODE_NORMAL;

	// Other members
	private transient Workflow workflow;
	/**
	 * Transient, so default serialization does not write it; after deserialization it starts null
	 * and is refetched on first access.
	 */
	private transient Collection<WorkflowToken> workflowTokens;

	// Computed member. This member will be filled as soon as getParameterStacks() is called
	public transient List<WorkflowTokenAttributeStack> parameterStacks;

	/**
	 * Constructs a Task on client side
	 */
	public Task(String _strId)
	{
		// No factory is passed here, unlike the two-argument constructor, yet the lazy getters
		// below depend on getFactory().
		super(_strId);
	}

	/**
	 * Constructs a Task bound to the given factory
	 */
	public Task(IObjectFactory _theFactory, String _strId)
	{
		super(_theFactory,_strId);
	}


	/**
	 * Set the Task name
	 */
	public void setName(String _strName)
	{
		this.name=_strName;
	}

	/**
	 * Get the Task name
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Set the Task's description
	 */
	public void setDescription(String _strDescription)
	{
		this.description=_strDescription;
	}

	/**
	 * Get the Task's description
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Set the Task's state
	 */
	public void setState(int _state)
	{
		this.state=_state;
	}

	/**
	 * Get the Task's state
	 */
	public int getState()
	{
		return this.state;
	}


	/**
	 * Sets the Task's execution date.
	 */
	public void setExecutionDate(Date _executionDate)
	{
		this.executionDate = _executionDate;
	}

	/**
	 * Get the Task's execution date
	 */
	public Date getExecutionDate()
	{
		return this.executionDate;
	}

	/**
	 * Set the Task's recurrencePattern
	 */
	public void setRecurrencePattern(String _recurrencePattern)
	{
		this.recurrencePattern = _recurrencePattern;
	}

	/**
	 * Get the Task's recurrencePattern
	 */
	public String getRecurrencePattern()
	{
		return this.recurrencePattern;
	}

	/**
	 * Set the Task's recurrenceCycle
	 */
	public void setRecurrenceCycle(String _recurrenceCycle)
	{
		this.recurrenceCycle = _recurrenceCycle;
	}

	/**
	 * Get the Task's recurrenceCycle
	 */
	public String getRecurrenceCycle()
	{
		return this.recurrenceCycle;
	}

	/**
	 * Set the Task's recurrence end date
	 */
	public void setRecurrenceEndDate(Date _recurrenceEndDate)
	{
		this.recurrenceEndDate = _recurrenceEndDate;
	}

	/**
	 * Get the Task's recurrence end date
	 */
	public Date getRecurrenceEndDate()
	{
		return this.recurrenceEndDate;
	}

	/**
	 * Set the Task's last execution date
	 */
	public void setLastExecutionDate(Date _lastExecutionDate)
	{
		this.lastExecutionDate = _lastExecutionDate;
	}

	/**
	 * Get the Task's last execution date
	 */
	public Date getLastExecutionDate()
	{
		return this.lastExecutionDate;
	}

	public String getRunningUserName() {
		return runningUserName;
	}

	public void setRunningUserName(String pRunningUserName) {
		// The assignment runs only when ObjectCompare.equals reports a difference.
		if ( ObjectCompare.equals ( this.runningUserName, pRunningUserName ) == false )
		{
			this.runningUserName = pRunningUserName;
		}
	}

	public String getRunningPassword() {
		return runningPassword;
	}

	public void setRunningPassword(String pRunningPassword) {
		if ( ObjectCompare.equals ( this.runningPassword, pRunningPassword ) == false )
		{
			this.runningPassword = pRunningPassword;
		}
	}
	
	/**
	 * Get the restart mode (MODE_NORMAL or MODE_RESTART_IN_THE_PAST)
	 */
	public int getRestartMode() {
		return restartMode;
	}

	public void setRestartMode(int pRestartMode) {
		this.restartMode = pRestartMode;
	}

	/**
	 * True only for MODE_RESTART_IN_THE_PAST; any other int, including unknown values, counts as
	 * normal.
	 */
	public boolean shouldRestartInThePast()
	{
		return (this.restartMode == MODE_RESTART_IN_THE_PAST);
	}

	
    public String getDunesObjectName() {
        return "Task";
    }

    /**
     * The superclass reset runs first, then the workflow, token and parameter caches are cleared.
     * xmlParameters is kept, so parameters are rebuilt from the last stored XML and any stack
     * edits not yet stored are lost.
     */
    public synchronized void invalidate() {
		super.invalidate();
		this.workflow = null;
		this.workflowTokens = null;
		this.parameterStacks = null;
	}


	/**
	 * Get the workflowId
	 */
	public String getWorkflowId ( ) { return this.workflowId; }
	
	/**
	 * Set the Workflow-Id
	 */
	public void setWorkflowId ( String _strWorkflowId )
	{
		this.workflowId=_strWorkflowId;
	}

	/**
	 * Retrieve the workflow-Object
	 */
	public Workflow getWorkflow ( )
	{
		// Fetches only once and only when workflowId is set; otherwise null is returned. Any
		// exception, including a failed cast of the factory, is printed and swallowed, which
		// leaves workflow null, so the next call tries again.
		if ( this.workflow == null && this.workflowId!=null )
		{
			try {
				this.workflow = ((IWorkflowFactory)getFactory ( )).getWorkflowForId(this.workflowId);
			}
			catch (Exception e)	{e.printStackTrace();}
		}
		return this.workflow;
	}
	
	/**
	 * Set the workflow-Object
	 */
	public void setWorkflow ( Workflow pWorkflow )
	{
		this.workflow = pWorkflow;
		// A null workflow clears the cached object but keeps the old workflowId, so a later
		// getWorkflow() reloads that workflow.
		if ( pWorkflow != null )
		{
			this.workflowId = pWorkflow.getId ( );
		}
	}
	
	public Collection getWorkflowTokens()
	{
		// Uses the same lazy pattern through ITaskFactory: on failure the error is printed, null
		// is returned, and the fetch is retried on the next call.
		if (this.workflowTokens==null)
		{
			try {
				this.workflowTokens = ((ITaskFactory)getFactory()).getWorkflowTokens(this);
			}
			catch (Exception e) {e.printStackTrace();}
		}
		return this.workflowTokens;
	}


	private void convertXmlToParameters()
	{
		
		// On the XML branch this method hands the task itself to the reader and does not assign
		// parameterStacks here.
		if ( this.xmlParameters != null )
		{
			XmlWorkflowTokenAttributeReader loader = new XmlWorkflowTokenAttributeReader ( );
			loader.loadFromXmlTaskContent ( this.xmlParameters, this);
		}
		else
		{
			// No XML gives an empty, mutable list, so getParameters can append a stack to it.
			this.parameterStacks = new Vector<WorkflowTokenAttributeStack>( );
		}
	}
	
	private void convertParametersToXml()
	{
		if ( this.parameterStacks != null )
		{
			XmlWorkflowTokenAttributeWriter saver = new XmlWorkflowTokenAttributeWriter ( );
			this.xmlParameters = saver.getXmlContentFromAttributeStacks(this.parameterStacks);
		}
		else
		{
			// Null stacks clear the stored XML.
			this.xmlParameters = null;
		}
	}

	/**
	 * Return the job's parameter XML stream
	 */
	public String getXmlParameters()
	{
		return this.xmlParameters;
	}
	
	/**
	 * Set the job's parameter XML stream
	 */
	public void setXmlParameters(String pXmlParameters)
	{
        this.xmlParameters=pXmlParameters;
        // Parsing runs immediately; with null XML the stacks become an empty list.
        convertXmlToParameters ( );
    }

	public List<WorkflowTokenAttributeStack> getParameterStacks()
	{
		// Parses only on first use. Later calls return the same list instance, so edits made
		// through it stay in memory until storeParameters writes them out.
		if ( this.parameterStacks == null )
		{
			convertXmlToParameters ( );
		}
		return this.parameterStacks;
	}
	
	public void setParameterStacks(List<WorkflowTokenAttributeStack> pParameterStacks)
	{
        this.parameterStacks=pParameterStacks;
        // The list is serialized at once, so xmlParameters reflects its contents at the time of
        // this call; later edits to the list need storeParameters.
        convertParametersToXml ( );
	}
	
	public void setParameters(final Collection<WorkflowTokenAttribute> pParameters)
	{
		// Replaces all stacks with a single stack that wraps the given collection, then serializes
		// it; e.g. three attributes produce one stack holding three attributes.
		WorkflowTokenAttributeStack stack = new WorkflowTokenAttributeStack();
		stack.setWorkflowAttributes(pParameters);
		this.parameterStacks = new Vector<WorkflowTokenAttributeStack>(1);
		this.parameterStacks.add ( stack );
        convertParametersToXml ( );
	}
	
	public Collection<WorkflowTokenAttribute> getParameters()
	{
		// Returns the first stack's attributes. If there are no stacks, an empty attribute list is
		// wrapped in a new stack and appended, so the caller can fill the returned collection; the
		// XML stays unchanged until storeParameters runs.
		Collection<WorkflowTokenAttribute> params = null;
		List<WorkflowTokenAttributeStack> stacks = getParameterStacks();
		if ( stacks.size() > 0 )
		{
			params = stacks.iterator().next().getWorkflowAttributes();
		}
		else
		{
			params = new Vector<WorkflowTokenAttribute> ( );
			WorkflowTokenAttributeStack stack = new WorkflowTokenAttributeStack ( );
			stack.setWorkflowAttributes(params);
			stacks.add(stack);
		}
		return params;
	}
	
	/**
	 * Call this after editing the objects returned by getParameters or getParameterStacks so the
	 * changes reach xmlParameters.
	 */
	public void storeParameters()
	{
		convertParametersToXml ( );
	}
	
	
	/**
	 * A null cycle counts as non-recurrent, and so does "one-time";
	 * TaskHelper.getNextExecutionDateFromNow makes the same split.
	 */
	public boolean isTaskRecurrent() {
		if (recurrenceCycle!=null)
			return !recurrenceCycle.equals("one-time"); // one-time is the only non-recurrent task
		else
			return false;
    }

    /**
     * Returns the later of the two dates, or whichever one is non-null, or null when both are
     * null. When the dates are equal, lastExecutionDate is chosen because after() is false.
     */
    public Date getComparisonDate() {
	    Date useDate;
	    if (executionDate!=null && lastExecutionDate!=null) {
	        if (executionDate.after(lastExecutionDate))
		        useDate = executionDate;
	        else
		        useDate = lastExecutionDate;
	    } else if (executionDate==null)
	        useDate = lastExecutionDate;
        else
		    useDate = executionDate;
	    return useDate;
    }
}
