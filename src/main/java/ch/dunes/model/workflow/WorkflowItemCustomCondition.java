/*
 * Makes a condition item whose script is entered by hand rather than generated, and gives it a
 * clone that copies every setting into a new instance with no parent workflow.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

/*******************************************************************************
 * Custom user script condition.
 */
public class WorkflowItemCustomCondition extends WorkflowItemCondition
{
    private static final long serialVersionUID = 2;

  /*************************************************************************************
   * DEEP CLONE to a separate instance.
   */ 
  public Object clone()
  {
    WorkflowItemCustomCondition item = new WorkflowItemCustomCondition() ;
    
    // Common specs
    item.setDescription(getDescription()) ;
    item.setDisplayName(getDisplayName()) ;
    item.setName(getName()) ;
    item.setLocation(getGraphX(), getGraphY()) ;
    // Outgoing connections are not copied: both out names are cleared, here and again at the
    // alternate-out step, so the copy starts unlinked until it is wired into a graph.
    item.setOutName(null) ;

    // Runnable
    item.setScriptContent(getScriptContent()) ;
    item.setInBinding(CollectionCopyHelper.deepCopy(getInBinding())) ;
    item.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding())) ;
    item.setAltOutName(null) ;

    // Parent setup
    item.setWorkflow(null) ;
    
    item.setContentMode(getContentMode()) ;
    
    return item ;
  } 

}
