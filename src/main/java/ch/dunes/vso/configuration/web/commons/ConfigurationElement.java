package ch.dunes.vso.configuration.web.commons;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * This interface define the method to implement in order to succeed more validation than 
 * the pre-configured validation.<br>
 * All the validation actions have to be implemented in the function validateConfiguration(ConfigurationEntry entry).<br>
 * This function understand a set of properties, when there is more than one input.<br>
 * And a set of resources for the validation display message.
 *  
 *	All properties represent an input name and use the same keyword.<br>
 *	All resources will be displayed only in ajax request.<br>
 *	In order to create a property in the form use the tag :<br>
 *      <input type="text" name="propertyName" /><br>
 *  In order to create a resource in the form use the tag :<br>
 *  	<li class="errorNotice">notice_content<span class="resourceMessage">resource content</span></li><br>
 */
public interface ConfigurationElement {

	/**
	 * Initialize the element with its configuration entry.
	 * @param entry
	 */
	void initialize(ConfigurationEntry entry);
	/**
	 * Write the configuration to the given stream.
	 * @param os
	 */
	void saveToStream(OutputStream os);
	
	/**
	 * Configuration entry with all properties is send thru the inputStream.
	 * Implementation will take care of all properties.
	 * @param is
	 */
	void loadFromStream(InputStream is);
	
	/**
	 * Validate the configuration of the given entry and return the validation results.
	 * @param entry
	 * @return
	 */
	List<ValidationElement> validateConfiguration(ConfigurationEntry entry);
	
	/**
	 * Return true or false to prevent or not the save function responds.
	 * @return
	 */
	boolean saveState();
	
	/**
	 * Called before the execution validation by the thread.
	 * Can be used to initialize some element. 
	 */
	void willStartValidation();
	
}
