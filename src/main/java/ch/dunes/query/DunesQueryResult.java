/*
 * Holds one set of query results: a list of serializable elements plus the total number of
 * matches. isPartialResult compares the two to tell whether more matched than were returned. The
 * list is created lazily as a Vector on the first addElement, so getElements can return null for a
 * result that was never filled.
 */
package ch.dunes.query;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DunesQueryResult implements Serializable {
    
    private static final long serialVersionUID = 2L;

    /**
     * The value -1 marks an unknown total, and isPartialResult treats it as partial.
     */
    private long totalCount;
    
    /**
     * The two-argument constructor and setElements store the caller's list itself, so later
     * changes to that list show up here.
     */
    private List elements;

    public DunesQueryResult() {
        super();
    }

    public DunesQueryResult(List elementsList, long totalCount) {
        super();
        
        this.elements = elementsList;
        this.totalCount = totalCount;
    }
    
    public void addElement(Serializable element) {
        if (elements == null) {
            elements = new Vector();
        }
        elements.add(element);
    }

    public void removeElement(Serializable element) {
        if (elements != null) {
            elements.remove(element);
        }
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List getElements() {
        return elements;
    }

    public void setElements(List elements) {
        this.elements = elements;
    }

    /**
     * Indicates if this result is a partial result (true) or the full result (false)
     * When returning partial result, an alert should be displayed. 
     * 
     * When totalCount == -1 then we return true, otherwize we return true only
     * when totalCount is greater than the number of elements.
     * 
     * @return true if the result is partial
     */
    public boolean isPartialResult() {
        if (totalCount == -1) {
            return true;
        }
        // A null list counts as zero elements, so any positive totalCount then reports a partial
        // result. For example, 51 total against 50 elements gives 51 > 50, which is partial.
        int size = 0;  
        
        // Get number of elements
        if (elements != null) {
            size = elements.size();
        }

        // 50 results, total count = 50 -> NO PARTIAL
        // 50 results, total count = 51 -> PARTIAL
        // 50 results, total count = 49 -> NO PARTIAL
        // 50 results, total count = 0 -> NO PARTIAL
        // 50 results, total count sup 50 -> PARTIAL

        return totalCount > size;
    }
    
    /**
     *  Override of Object.toString()
     */
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("<DunesQueryResult ");
    	buffer.append("results='");
    	
        if (elements != null) {
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
                Object element = iter.next();
                // Every element, including the last, is followed by ", ". totalCount is not part
                // of the output.
                buffer.append(element.toString() + ", ");
            }
        }
    	
    	buffer.append("' >");
    	return buffer.toString();
    }
}
