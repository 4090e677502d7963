/*
 * Hands every call on to the iterator it wraps; subclasses such as FilteredIterator change what
 * is handed out.
 */
package ch.dunes.diagram.util;

import java.util.Iterator;

public class WrappedIterator implements Iterator {

    private Iterator iterator;
    private boolean reusable;

    public WrappedIterator(Iterator iterator, boolean reusable){
        this.iterator = iterator;
        this.reusable = reusable;
    }

    public boolean hasNext(){
        return iterator.hasNext();
    }

    public Object next(){
        return iterator.next();
    }

    public void remove(){
        iterator.remove();
    }

}
