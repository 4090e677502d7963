/*
 * Contract for id-bearing objects whose VersionHistory is either set directly or loaded through a
 * supplied IObjectFactory.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.IDHolder;

/**
 * Interface for all DunesObject's, which can be versioned
 */

public interface IVersionable extends IDHolder {
	public VersionHistory getVersionHistory();

	public void setVersionHistory(VersionHistory vh);

	public void loadVersionHistory(IObjectFactory rof);
}
