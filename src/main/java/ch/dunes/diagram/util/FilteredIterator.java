/*
 * Wraps an iterator and yields only the elements the filter accepts, meaning its compareTo returns
 * 0; passing a Class builds a ClassFilter for it. hasNext pulls from the wrapped iterator and
 * buffers an accepted element in nextValue. next hands that element out and clears the buffer, so
 * every next must follow a hasNext that returned true.
 */
package ch.dunes.diagram.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredIterator extends WrappedIterator {

    private Comparable filter;
    private Object nextValue = null;

    public FilteredIterator(Iterator iterator, Class clas){
        this(iterator, new ClassFilter(clas));
    }

    public FilteredIterator(Iterator iterator, Comparable filter){
        this(iterator, filter, true);
    }

    public FilteredIterator(Iterator iterator,
                            Comparable filter,
                            boolean reusable){
        super(iterator, reusable);
        this.filter = filter;
    }

    @Override
    public boolean hasNext(){
        if(nextValue != null){
            return true;
        }
        else{
            while(super.hasNext()){
                nextValue = super.next();
                if(filter.compareTo(nextValue) == 0){
                    return true;
                }
            }
            nextValue = null;
            return false;
        }
    }

    @Override
    public Object next(){
        // Without a buffered value from hasNext this throws, even when the wrapped iterator still
        // holds elements.
        if(nextValue == null){
            throw new NoSuchElementException();
        }
        Object value = nextValue;
        nextValue = null;
        return value;
    }

}
