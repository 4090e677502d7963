package ch.dunes.vso.list;

import ch.dunes.model.client.IVSOFactoryClient;

/**
 * A list panel that loads its own elements through the factory client it is given.
 */
public interface ListPanelWithFactory {

	public void setVSOFactory(IVSOFactoryClient factory);

	public IVSOFactoryClient getVSOFactory();
}
