/*
 * Adapts one PluginConfigurationElement to the ConfigurationElement contract by forwarding load,
 * save, revert and validate calls to that plugin's configuration adaptor. loadConfiguration,
 * saveToStream, loadFromStream and saveState first check isConfigurable and only log for plugins
 * that are not configurable, while validateConfiguration and revertState call the adaptor
 * unconditionally. Adaptor failures are caught as Throwable and logged. In validation they become
 * an error entry instead, and in saveState they turn the result to false. initialize must be
 * called before validation or applyChanges, since both use the stored entry.
 */
package ch.dunes.vso.configuration.web.commons.plugin.config;

import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.ldap.Config_Ldap;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConfigurationElement_Plugin implements
		ConfigurationElement {

	
	/** resource bundles */
	static Localizator _local =  new Localizator (Config_Ldap.class.getClassLoader(), "ch/dunes/vso/configuration/web/commons/resources/Configuration");
	// A logger
	private static Logger log = Logger.getLogger(ConfigurationElement_Plugin.class);

	
	/**
	 * The wrapped plugin, fixed at construction; each lifecycle method delegates to its
	 * configuration adaptor.
	 */
	private PluginConfigurationElement pluginElement;
	private ConfigurationEntry configEntry;
	
	public ConfigurationElement_Plugin(PluginConfigurationElement source) {
		pluginElement = source;
	}
	
	public void applyChanges() {
		this.configEntry.applyChanges();
	}

	
	/**
	 * Passes a null stream to the adaptor, and logs the full throwable on failure.
	 */
	public void loadConfiguration() {
		

		if(pluginElement.isConfigurable() ){
			log.info("Loading plugins configuration : " + pluginElement.getConfigurationName());
			try {
				pluginElement.getConfigurationAdaptor().loadConfiguration(null);
			}
			catch(Throwable e) {
				log.error(e);
			}
		}

	
	}
	
	/**
	 * The stream is handed to the adaptor unchanged. A failure is logged without its exception and
	 * is not rethrown, so the caller cannot tell that the export failed.
	 */
	public void saveToStream(OutputStream stream) {

		if(pluginElement.isConfigurable() ){
			log.info("Exporting plugins configuration : " + pluginElement.getConfigurationName());
			try {
				pluginElement.getConfigurationAdaptor().saveConfiguration(stream);
			} catch(Throwable ex) {
				log.error("Unable to save configuration for plugin : " + pluginElement.getConfigurationName());
			}
			
		}
		else {
			log.info("Plugin : " + pluginElement.getConfigurationName() + " is not configurable" );
		}
	}
	
	public void loadFromStream(InputStream stream) {
		
		if(pluginElement.isConfigurable() ){
			log.info("Loading plugins configuration : " + pluginElement.getConfigurationName());
			try {
				pluginElement.getConfigurationAdaptor().loadConfiguration(stream);	
			}
			catch(Throwable e) {
				log.error("Unable to loading configuration for plugin : " + pluginElement.getConfigurationName() );
			}
		}
		else {
			log.info("Plugin : " + pluginElement.getConfigurationName() + " is not configurable" );
		}

	}
	
	/**
	 * Only stores the entry; unlike Config_Plugin, nothing is loaded here.
	 */
	public void initialize(ConfigurationEntry entry) {
		this.configEntry = entry;

	}
	
	public List<ValidationElement> validateConfiguration(
			ConfigurationEntry entry) {
			
		Vector<ValidationElement> errors = new Vector<ValidationElement>();				
			
		try {
			Vector<ConfigurationError> configErrors = new Vector<ConfigurationError>();
			ConfigurationError[] retErrors = pluginElement.getConfigurationAdaptor().validateConfiguration();
			// A null array from the adaptor is treated the same as no errors.
			if(retErrors!=null) {
				Collections.addAll(configErrors, retErrors);
			}
		
			if(configErrors!=null && configErrors.size()>0) {
				for(ConfigurationError configError : configErrors) {
					ConfigurationError.Severity severity = configError.severity;
					String title;
					String description; 
					// Blank texts fall back to defaults. For example, an error with title "" and
					// description "Port missing" is reported under the plugin's display name with
					// "Port missing", while an empty description becomes the localized
					// PLUGIN_ERROR_DESC text.
					if(configError.title!=null && !configError.title.equals("")) {
						title=configError.title;
					} else {
						title=pluginElement.getDisplayName();
					}
					
					if(configError.description!=null && !configError.description.equals("")) {
						description=configError.description;
					} else {
						description=_local.getResourceString("PLUGIN_ERROR_DESC");
					}
					
					// A null severity is reported as info. A severity other than Info, Warning or
					// Error adds no entry.
					if(severity!=null) {
						if(severity==ConfigurationError.Severity.Info) {
							this.configEntry.createInfoValidationElement(errors, title,description);
						} else if(severity==ConfigurationError.Severity.Warning) {
							this.configEntry.createWarningValidationElement(errors, title,description);
						} else if(severity==ConfigurationError.Severity.Error) {
							this.configEntry.createErrorValidationElement(errors, title,description);
						}	
					} else {
						this.configEntry.createInfoValidationElement(errors, title,description);
					}	
				}
			}
			
		} catch (Throwable e ) {
			// Any throwable, including one from getConfigurationAdaptor, adds one error with the
			// localized PLUGIN_ERROR_TITLE and the exception message. Entries added before the
			// failure are kept.
			this.configEntry.createErrorValidationElement(errors, _local.getResourceString("PLUGIN_ERROR_TITLE") , e.getMessage());
		}
			
		return errors;
	}

	/**
	 * Save the plugin's configuration 
	 */
	public boolean saveState() {
		
		// A plugin that is not configurable reports true without saving anything.
		if(pluginElement.isConfigurable() ){
			log.info("Saving plugins configuration : " + pluginElement.getConfigurationName());
			try {
				pluginElement.getConfigurationAdaptor().saveConfiguration(null);
			} catch(Throwable ex) {
				log.error("Unable to save configuration for plugin : " + pluginElement.getConfigurationName(), ex);
				return false;
			}
		}
		else {
			log.info("Plugin : " + pluginElement.getConfigurationName() + " is not configurable" );
		}

		// A failed save is logged and reported as false.
		return true;					
	}

	/**
	 * Revert state by reloading the plugin's configuration
	 */
	public void revertState() {
		
		// Unlike loadFromStream, this skips the isConfigurable check, and any throwable is logged
		// and swallowed.
		log.info("Saving plugins configuration : " + pluginElement.getConfigurationName());
		try {
			pluginElement.getConfigurationAdaptor().loadConfiguration(null);
		} catch(Throwable ex) {
			log.error("Unable to save configuration for plugin : " + pluginElement.getConfigurationName());
		}
	}
	

	
	public void didSelectElement() {}
	public void didDeselectElement() {}
	public void willStartValidation() {}
	public void didEndValidation() {}

}
