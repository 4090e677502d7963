/*
 * Models an item that refers to another workflow by id and loads that workflow lazily through the
 * parent workflow's factory. The id is the persisted state; the loaded workflow and any load error
 * are transient and held in memory. A fetched flag makes a successful lookup run at most once until
 * invalidate clears it. setLinkedWorkflow both sets the flag and keeps the id in step with the
 * given workflow.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.CollectionCopyHelper;

public class WorkflowItemLink extends WorkflowItem
{
	private static final long serialVersionUID = 1;

	/** Embedded, Lazy-load information of workflow... */
	private String m_linkedWorkflowId;

    private transient Workflow m_linkedWorkflow;
    /**
     * True once a lookup has succeeded or a workflow has been set directly. A failed lookup
     * leaves it unset, so the next call retries.
     */
    private boolean m_workflowFetched = false ;
    
    // Error status if exception occured.
    private transient Exception fetchError ;

    /*************************************************************************************
     * Runtime attribute.
     */
	public String getLinkedWorkflowId()
	{
		return m_linkedWorkflowId;
	}

	public void setLinkedWorkflowId(String wf)
	{
		m_linkedWorkflowId = wf;
	}

	/*************************************************************************************
	 * Runtime attribute.
	 */
	public void setLinkedWorkflow(Workflow wf)
	{
        // Setting the flag first stops getLinkedWorkflow from replacing this value with a factory
        // lookup.
        m_workflowFetched = true ;
		m_linkedWorkflow = wf;

		// On set persist the workflow Id
		if (m_linkedWorkflow != null)
		{
			m_linkedWorkflowId = m_linkedWorkflow.getId();
		}
		else
		{
			m_linkedWorkflowId = null;
		}
	}

    /**
     * Gets the linked workflow, fetching it through the factory if needed.
     */
    public Workflow getLinkedWorkflow()
    {
        fetchLinkedWorkflow() ;
        return m_linkedWorkflow;
    }

    private void fetchLinkedWorkflow()
    {
    	if (!m_workflowFetched)
    	{
	        fetchError = null ;
	        
	        // First check Id
	        if (m_linkedWorkflowId != null)
	        {
	            try
	            {
					// Needs the item to be attached to a workflow that has a factory. Any
					// exception, including the one thrown when no parent is set, is caught and
					// kept in fetchError, and the linked workflow keeps its previous value.
					m_linkedWorkflow = ((IVSOFactory) getWorkflow().getFactory()).getWorkflowForId(m_linkedWorkflowId) ;
	            }
	            catch(Exception e)
	            {
	                System.err.println("Cannot fetch Workflow item link : "+e);
	                fetchError = e ;
	                return ;
	            }
	        }
	        else
	        {
	        	m_linkedWorkflow=null;
	        }
    	}
        m_workflowFetched = true ;
    }
    
    /*************************************************************************************
     * Invalidated linked workflow. It will force next call for getLinkedWorkflow
     * to refresh its data.
     */
    public void invalidate()
    {
        m_workflowFetched = false ;
    }

	/*************************************************************************************
	 * DEEP CLONE to a separate instance.
	 */ 
	public Object clone()
	{
		WorkflowItemLink item = new WorkflowItemLink() ;
		
		// Common params
		item.setDescription(getDescription()) ;
		item.setDisplayName(getDisplayName()) ;
		item.setName(getName()) ;
		item.setLocation(getGraphX(), getGraphY()) ;
		item.setOutName(null) ;

		// Specific
		item.setLinkedWorkflowId(getLinkedWorkflowId()) ;
    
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


}
