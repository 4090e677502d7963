package ch.dunes.gui.presentation.editor;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationElement;

import java.util.Map;

/**
 * Supplies the editing context to PresentationQualifiersCellEditor. The editor rejects a null
 * delegate and queries this on every render and edit.
 */
public interface PresentationQualifiersCellDelegate {

    /**
     * Returns the factory used for this delegate.
     */
    public IVSOFactoryClient getFactory();

    /**
     * Returns <code>true</code> if the delegate supports a factory for TQValue editors creation.
     */
    public boolean useFactory();

    /**
     * Returns the presentation element being edited.
     */
    public PresentationElement getEditingPresentationElement();

    /**
     * Returns the presentation being edited.
     */
    public Presentation getEditingPresentation();

    /**
     * Returns the ognl map used for ognl variable values lookup.
     */
    public Map<String, ?> getOgnlMap();
}
