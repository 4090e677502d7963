package ch.dunes.gui.presentation.editor;

import ch.dunes.model.client.IVSOFactoryClient;

/**
 * Gives a {@link PresentationQualifiersView} the server connection its editors use.
 */
public interface PresentationQualifiersViewDelegate {

	IVSOFactoryClient getFactory(PresentationQualifiersView view);
}
