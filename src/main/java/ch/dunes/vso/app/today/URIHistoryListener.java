package ch.dunes.vso.app.today;

import ch.dunes.model.IModelObject;

/**
 * Told when a URIHistory gains or loses an object and when it has loaded its list.
 */
public interface URIHistoryListener {

	public void objectInserted(URIHistory history, int index, IModelObject object);

	public void objectRemoved(URIHistory history, int index, IModelObject object);

	public void listLoaded(URIHistory history);
}
