package ch.dunes.vso.app.finder;

/**
 * Told of every element added to or removed from a ReferenceCollection.
 */
public interface ReferenceCollectionListener {

	public void didAddElement(ReferenceCollection collection, Object element);

	public void didRemoveElement(ReferenceCollection collection, Object element);
}
