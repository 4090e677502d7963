package ch.dunes.vso.attributes.editor;

import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;

import java.util.List;

/**
 * Owner of the attributes an AttributesView edits: gives the list, the factory, checks new names
 * and opens a linked configuration element.
 */
public interface AttributesViewDelegate {

	public List<? extends Attribute> getAttributes(AttributesView view);

	public IVSOFactoryClient getFactory(AttributesView view);

	public boolean isAttributeNameValid(IParameter original, String newName);

	public boolean navigateConfigurationElement(AttributesView view, ConfigurationElement element, String key);
}
