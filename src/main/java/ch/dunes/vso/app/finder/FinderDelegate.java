package ch.dunes.vso.app.finder;

import ch.dunes.model.client.IVSOFactoryClient;

/**
 * Owner of a FinderDialog: gives the factory the searches run on and receives the element the
 * user chose to navigate to.
 */
public interface FinderDelegate {

	public void navigateSelection(FinderDialog finder, Object element);

	public IVSOFactoryClient getFinderFactory(FinderDialog finder);
}
