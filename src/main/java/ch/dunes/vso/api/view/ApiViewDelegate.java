package ch.dunes.vso.api.view;

import ch.dunes.scripting.api.BrowsableDescription;

/**
 * Told when the user double clicks a description in an ApiView.
 */
public interface ApiViewDelegate {

	public void doubleClick(ApiView view, BrowsableDescription desc);
}
