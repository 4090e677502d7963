package ch.dunes.gui.editor;

import ch.dunes.model.client.IVSOFactoryClient;

/**
 * An editor that needs the server factory to do its work (to look objects up, load choices or
 * transfer content). Whoever creates the editor hands the factory in before use.
 */
public interface FactoryEditor extends Editor {
    public void setFactory(IVSOFactoryClient factory);
}
