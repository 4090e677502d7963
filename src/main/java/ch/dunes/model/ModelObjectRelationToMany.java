/*
 * Holds the children of a to-many relation in a Vector guarded by the instance lock. The list is
 * transient, so after deserialization readResolve supplies an empty Vector while the inherited
 * flag reads not loaded. setElements must therefore run before getElements or iterator. A main
 * method round-trips a small Test object through serialization and prints its fields.
 */
package ch.dunes.model;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jboss.mx.util.SerializationHelper;

/**
 * Specific implementation of ModelObjectRelation in the sense
 * that many child nodes allowed
 *
 * IMPORTANT: The Sub-classes of the class has itself to be declared
 * 		SERIALIZABLE otherwise the client can't transfer the objects
 * 		over the network
 *
 *
 */
@SuppressWarnings("unchecked")
public class ModelObjectRelationToMany<T> extends ModelObjectRelation<T>
{

	/**
	 * Not used, but avoids a warning
	 */
	private static final long serialVersionUID = 1L;

	private transient List<T> elements;


	public ModelObjectRelationToMany()
	{
		elements = new Vector<T>();
	}

	/**
	 * Returns the child nodes. They must already be loaded,
	 * otherwise a RuntimeException is thrown.
	 *
	 * The getter has to be synchronized !!!
	 *
	 */
	public synchronized List<T> getElements() {
		// Returns the internal Vector itself, not a copy; changes made through it bypass the
		// loaded checks in insertElement and removeElement.
		assertLoaded();
		return elements;
	}

	/**
	 * Always synchronize the setElement and all the above methods (e.g. insert,remove)
	 */
	public synchronized void setElements(List<T> elements) {
		// Copies the given contents into the existing Vector rather than keeping the caller's
		// list, then marks the relation loaded.
		this.elements.clear();
		this.elements.addAll(elements);
		this.markLoaded();
	}

	/**
	 * insert the new element WITHOUT reloading the whole.
	 * insert is only done when the children are already loaded
	 */
	public synchronized void insertElement(T el) {

		// Before loading, an insert is silently dropped. After loading, an element equal to one
		// already present is not added again.
		if (isLoaded() && !elements.contains(el)) {
			elements.add(el);
		}
	}

	public synchronized void removeElement(T el) {
		if (isLoaded())
			elements.remove(el);
	}

	/**
	 * This method is called after the recreation of the object over the network
	 * @throws ObjectStreamException
	 */
	public java.lang.Object readResolve() throws ObjectStreamException {
		// Deserialization leaves the transient field null, so an empty Vector is assigned before
		// the object is handed back.
		this.elements = new Vector<T>();
		return this;
	}
	
	public static void main(String[] args)
	{
		try {
			Test t1 = new Test();
			t1.val = 11;
			System.out.println("t1.v = "+t1.v);
			System.out.println("t1.val = "+t1.val);
			System.out.println("t1.test = "+t1.test);
			
			// After the round trip, v is an empty Vector from Test.readResolve, val still prints
			// 11 and test prints hello.
			Test t2 = (Test)SerializationHelper.deserialize(SerializationHelper.serialize(t1));
			System.out.println("t2.v = "+t2.v);
			System.out.println("t2.val = "+t2.val);
			System.out.println("t2.test = "+t2.test);
			
		}
		 catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
	}
	
	private static class Test implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private transient Vector<?> v = new Vector<Object>();
		private final String test = "hello";
		private int val;
		
		public java.lang.Object readResolve() throws ObjectStreamException {
			this.v = new Vector<Object>();
			return this;
		}
		
	}
	public Iterator<T> iterator() {
		return getElements().iterator();
	}
}
