package ch.dunes.vso.attributes.editor;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;

/**
 * Gives the attributes cell editor its factory and handles navigation from a linked cell.
 */
public interface AttributesCellDelegate {

	/**
	 * The factory used to get the ConfigurationElement when 
	 * using linked parameter
	 */
	public IVSOFactoryClient getFactory();

	
	/**
	 * Not all attribute use the factory
	 */
	public boolean useFactory();
	
	/**
	 * Show the designated configuration element
	 * in this delegate's context
	 * 
	 * @param ce
	 * @param key
	 */
	public void navigateConfigurationElement(ConfigurationElement ce, String key);

}
