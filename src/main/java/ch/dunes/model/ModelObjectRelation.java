/*
 * Base for lazily loaded relations, holding only a loaded flag. Subclasses set the flag through
 * markLoaded and callers clear it with invalidate.
 */
package ch.dunes.model;

import java.io.Serializable;

/**
 * Abstract class which enables a classs (Model Object) to know about
 * his relation. An aggregation relation means that a relation between the
 * parent and child has the meaning, that the child is dependant from the parent.
 *
 * IMPORTANT: The Sub-classes of the class have to be declared SERIALIZABLE otherwise
 * 		the client can't transfer the objects over the network..
 *
 *
 *
 */
public abstract class ModelObjectRelation<T> implements Serializable {

	/**
	 * Transient, so a deserialized relation always starts as not loaded and must be refilled
	 * before use.
	 */
	private transient boolean upToDate;

	/**
	 * This method returns true, if the collection/object
	 * has been loaded.
	 */
	public synchronized boolean isLoaded() {
		return upToDate;
	}

	public synchronized void invalidate() {
		this.upToDate = false;
	}

	protected void markLoaded() {
		this.upToDate = true;
	}

	public synchronized boolean needLoading() {
		return !this.upToDate;
	}
	
	public void assertLoaded()
	{
		// Throws an unchecked RuntimeException, so callers are not forced to declare or catch it.
		if (!upToDate) {
			throw new RuntimeException("ModelObjectRelation, not loaded when accessing ( get() )");
		}
	}
}
