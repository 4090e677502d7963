package ch.dunes.model;

/**
 * Specific implementation of ModelObjectRelation holding a single related object. The object is
 * transient like the loaded flag, so after deserialization the relation reads not loaded and is
 * fetched again through setObject.
 */
public class ModelObjectRelationToOne<T> extends ModelObjectRelation<T> {

	private static final long serialVersionUID = 1L;

	private transient T object;

	/**
	 * Returns the related object, or null while it is not loaded.
	 */
	public synchronized T getObject() {
		return object;
	}

	/**
	 * Sets the related object (null included) and marks the relation loaded.
	 */
	public synchronized void setObject(T object) {
		this.object = object;
		markLoaded();
	}

	@Override
	public synchronized void invalidate() {
		super.invalidate();
		this.object = null;
	}
}
