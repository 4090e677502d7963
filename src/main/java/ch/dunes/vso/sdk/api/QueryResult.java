/*
 * Holds one batch of query results together with the total number of matches the query reported,
 * which can exceed the batch size or be -1 when unknown. The elements and totalCount fields are
 * independent: adding or removing elements never changes totalCount, and only the single-list
 * constructor derives the count from the list. isPartialResult compares the two to tell whether
 * more results exist than are held here.
 */
package ch.dunes.vso.sdk.api;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * A special data container for plug-in query results.
 *
 *
 */
public class QueryResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** the resource elements contained in this item */
    private List elements;

    /** the total number of elements that the query found.<br>
     * this number may be larger than the number of elements contained in this container. */
    private long totalCount;

    /**
     * Leaves elements null and totalCount 0, so isPartialResult returns false until either is set;
     * addElement creates the list on first use.
     */
    public QueryResult()
    {
    }

    /**
     * Stores the given list itself, not a copy, so later addElement calls change the caller's
     * list; totalCount is taken as given and may be larger than the list or -1.
     */
    public QueryResult(List elements, long totalCount)
    {
        this.elements = elements;
        this.totalCount = totalCount;
    }

    /**
     * Derives the total from the list, so a 20-element list gives totalCount 20 and a null list
     * gives 0; either way the result starts out as not partial.
     */
    public QueryResult(List elements)
    {
        setElements(elements);
        if (elements != null)
            totalCount = elements.size();
        else
            totalCount = 0;
    }

    /**
     * add a single element to the query result.
     * @param element the element to add
     */
    public void addElement(Object element)
    {
        // Creates the backing list on first use, so adding works after the no-argument constructor
        // or after setElements(null).
        if (elements == null)
            elements = new Vector();
        
        elements.add(element);
    }
    
    /**
     * remove a single element from the query result.
     * @param element the element to remove
     */
    public void removeElement(Object element)
    {
    	// A null list is left untouched; otherwise List.remove(Object) removes only the first
    	// equal element, and totalCount stays as it was.
    	if (elements != null)
    		elements.remove(element);
    }

    /**
     * add all elements from the given list into this query-result.
     * @param elements the elements to add.
     */
    public void addElements(List elements)
    {
        // Each element goes through addElement, so a null stored list is created first; a null
        // argument throws NullPointerException from the for-each loop.
        for (Object element : elements)
            addElement(element);
    }

    /**
     * Indicates the total number of elements that the query found.<br>
     * This number may be larger than the number of elements contained in this container.
     * @return the total element count
     */
    public long getTotalCount()
    {
        return totalCount;
    }

    /**
     * Sets the total number of elements that the query found.<br>
     * This number may be larger than the number of elements contained in this container.
     * @param totalCount the totalCount to set
     */
    public void setTotalCount(long totalCount)
    {
        this.totalCount = totalCount;
    }

    /**
     * Returns the List of found elements contains within this result.
     * @return this query-result elements
     */
    public List getElements()
    {
        return elements;
    }

    /**
     * Sets the List of elements for this result set.
     * @param elements elements to set.
     */
    public void setElements(List elements)
    {
        this.elements = elements;
    }

    /**
     * Return true in case the {@link #getElements()} result is only a partial resulting set. This may happen if the
     * plug-in returned less results than availible within the external system, such as returning only one page of a
     * search result (pagability), or if the total count is unknown (-1).
     * @return true if the result is a partial result set, false otherwise
     */
    public boolean isPartialResult()
    {
        // -1 marks an unknown total and always counts as partial, whatever the list holds.
        if (totalCount == -1)
        {
            return true; // completely unknown
        }
        else
        {
            // A null list counts as 0 held elements; for example totalCount 50 with 20 elements
            // gives true, while totalCount 20 with 20 elements gives false.
            int current = (elements != null ? elements.size() : 0);
            return (totalCount > current); 
        }
    }
}
