package ch.dunes.gui.presentation.editor;

import ch.dunes.model.client.IVSOFactoryClient;

/**
 * Gives a {@link PresentationView} the server connection its choosers use.
 */
public interface PresentationViewDelegate {

	IVSOFactoryClient getFactory(PresentationView view);
}
