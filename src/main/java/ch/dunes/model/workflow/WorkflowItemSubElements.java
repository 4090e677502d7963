/*
 * Groups several sub workflow elements under one item and keeps each of them named and attached to
 * the same parent workflow. Setting the collection fills in missing names with generated ones that
 * are unique among the elements. Setting the workflow pushes it down to every element. The
 * collection may be null until an element is added or a workflow is set.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class WorkflowItemSubElements extends WorkflowItem implements Serializable
{
  private static final long serialVersionUID = 1 ;

	// Split workflow item collection
	private Collection<WorkflowItemSubElement> wfItemSubElements;

	/**
	 * Set the sub elements and give a new name to unnamed ones.
	 */
	public synchronized void setWfItemSubElements(Collection<WorkflowItemSubElement> wfItems)
	{
		this.wfItemSubElements = wfItems;

		// Check name validity.
		if (wfItemSubElements != null)
		{
			// Iterates a snapshot copy rather than the live collection. Names are assigned one at
			// a time, and each new name is checked against the names already present. So two
			// unnamed elements next to one named item0 become item1 and item2.
			for (WorkflowItemSubElement curItem : new Vector<WorkflowItemSubElement>(wfItemSubElements))
			{
				if ((curItem.getName() == null) || (curItem.getName().equals("")))
				{
					curItem.setName(getNewItemName()) ;
				}
			}
		}

	}

	public Collection<WorkflowItemSubElement> getWfItemSubElements()
	{
		return wfItemSubElements;
	}

	public void addWfItemSubElement(WorkflowItemSubElement subItem)
	{
		if (wfItemSubElements == null)
		{
			wfItemSubElements = new Vector<WorkflowItemSubElement>() ;
		}

		wfItemSubElements.add(subItem) ;
	}

	public void removeWfItemSubElements(WorkflowItemSubElement subItem)
	{
		if (wfItemSubElements != null)
		{
			wfItemSubElements.remove(subItem) ;
		}
	}
	
  
  /*************************************************************************************
   * DEEP CLONE to a separate instance.
   */
  public Object clone()
  {
  	WorkflowItemSubElements item = new WorkflowItemSubElements() ;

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
    
    item.setContentMode(getContentMode()) ;
    
     // Specifics
    item.setWfItemSubElements(CollectionCopyHelper.deepCopy(getWfItemSubElements())) ;
    
    return item ;
  }

  /*************************************************************************************
   * Generate a new item name not yet used by a sub element.
   */
  protected String getNewItemName()
  {
    // Counts up from 0 and returns the first unused name; with item0 and item1 taken, it returns
    // item2.
    int     index   = 0 ;
    String  newName = "item" + index ;

    // Change name until is not found.
    while(findItemWithName(newName) != null)
    {
      newName = "item" + ++index ;
    }

    // Return last found
    return newName ;
  }

  /*************************************************************************************
   * Find the item with specified name. Null if not found
   */
  public WorkflowItem findItemWithName(String name)
  {
    // Check name...
    if (name == null)
    {
      return null ;
    }

    // Check in controls
    for (Iterator<WorkflowItemSubElement> it = getWfItemSubElements().iterator();it.hasNext();)
    {
      // Reads the collection without a null check; setWfItemSubElements calls this only after
      // confirming the collection is non-null.
      WorkflowItemSubElement curItem = it.next();
      if ((curItem.getName() != null) && (curItem.getName().equals(name)))
      {
        return (WorkflowItem) curItem ;
      }
    }

    return null ;
  }

  @Override
  public void setWorkflow(Workflow workflow)
  {
    super.setWorkflow(workflow) ;
    // Set subItems
    if (wfItemSubElements == null)
    {
			// Creates an empty collection so the loop below always has something to iterate, and
			// the item never keeps a null collection after being attached.
			wfItemSubElements = new Vector<WorkflowItemSubElement>() ;
    }
    for (Iterator<WorkflowItemSubElement> it = getWfItemSubElements().iterator(); it.hasNext();)
    {
      WorkflowItemSubElement curItem = it.next();
      curItem.setWorkflow(workflow) ;
    }
  }
}
