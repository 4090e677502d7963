/*
 * A raw Collection backed by a Vector that notifies registered listeners of elements added or
 * removed through add, remove, addAll and removeAll. Read operations go straight to the Vector.
 * Listeners are called synchronously on the calling thread, the most recently registered first.
 */
package ch.dunes.vso.app.finder;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class ReferenceCollection<E> implements Collection
{
	private Vector<E> delegate = new Vector<E>();

	private Vector<ReferenceCollectionListener> listeners = new Vector<ReferenceCollectionListener>();

	@Override
	public int size()
	{
		return delegate.size();
	}

	@Override
	public boolean isEmpty()
	{
		return delegate.isEmpty();
	}

	@Override
	public boolean contains(Object a_o)
	{
		return delegate.contains(a_o);
	}

	@Override
	public Iterator<E> iterator()
	{
		return delegate.iterator();
	}

	@Override
	public Object[] toArray()
	{
		return delegate.toArray();
	}

	@Override
	public Object[] toArray(Object[] a_a)
	{
		return delegate.toArray(a_a);
	}

	@Override
	public boolean add(Object a_e)
	{
		// The cast to E is erased and not checked at run time, so any object is accepted.
		boolean result = delegate.add((E)a_e);
		if(result)
		{
			fireObjectAdded(a_e);
		}
		return result;
	}

	@Override
	public boolean remove(Object a_o)
	{
		boolean result = delegate.remove(a_o);
		if(result)
		{
			fireObjectRemoved(a_o);
		}
		return result;
	}

	@Override
	public boolean containsAll(Collection a_c)
	{
		return delegate.containsAll(a_c);
	}

	@Override
	public boolean addAll(Collection a_c)
	{
		// Stores the whole batch first, then fires one added event per argument element, in the
		// argument's order.
		boolean result = delegate.addAll(a_c);
		if(result)
		{
			for(Object object : a_c)
			{
				fireObjectAdded(object);
			}
		}
		return result;
	}

	@Override
	public boolean removeAll(Collection a_c)
	{
		// The removed events fire only after the whole removal is done.
		Vector<Object> removed = new Vector<Object>();
		for(Object object : a_c)
		{
			if(delegate.contains(object) && !removed.contains(object))
			{
				removed.add(object);
			}
		}
		boolean result = delegate.removeAll(a_c);
		if(result)
		{
			for(Object object : removed)
			{
				fireObjectRemoved(object);
			}
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection a_c)
	{
		// retainAll and clear do not fire listener events, and neither do changes made through the
		// iterator.
		return delegate.retainAll(a_c);
	}

	@Override
	public void clear()
	{
		delegate.clear();
	}

	private void fireObjectAdded(Object a_object)
	{
		// Walking from the end lets a listener remove itself during its callback without another
		// listener being skipped.
		for(int i = (listeners.size() - 1); i >= 0; i--)
		{
			listeners.get(i).didAddElement(this, a_object);
		}
	}

	private void fireObjectRemoved(Object a_object)
	{
		for(int i = (listeners.size() - 1); i >= 0; i--)
		{
			listeners.get(i).didRemoveElement(this, a_object);
		}
	}

	public void addReferenceCollectionListener(ReferenceCollectionListener a_li)
	{
		// The same listener added twice is notified twice.
		listeners.add(a_li);
	}

	public void removeReferenceCollectionListener(ReferenceCollectionListener a_li)
	{
		listeners.remove(a_li);
	}

}
