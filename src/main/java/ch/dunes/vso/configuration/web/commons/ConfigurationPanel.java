package ch.dunes.vso.configuration.web.commons;

import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ldap.Config_Ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class is a base for all configuration panel used in the configuration process in the VSO Web Tools
 * 
 * <p>The panel hold a collection of ConfigurationEntry documented in the full application configuration.
 * 
 *  @see ch.dunes.vso.configuration.web.commons.ConfigurationEntry
 * 
 */
public class ConfigurationPanel {

	static Localizator _local = new Localizator(Config_Ldap.class.getClassLoader(), "ch/dunes/vso/configuration/web/commons/resources/Configuration") ;
	/**
	 * The ConfigurationEntry collection
	 */
	private Vector<ConfigurationEntry> configurationEntries = new Vector<ConfigurationEntry>() ;
	/**
	 * The validation errors.
	 */
	private ArrayList<ValidationElement> validationErrors =  new ArrayList<ValidationElement> () ;
	
	public void addConfigurationEntry(ConfigurationEntry entry) {
		// An entry already registered under the same name is replaced; if there is none,
		// remove(null) leaves the vector unchanged.
		configurationEntries.remove(getConfigurationEntry(entry.getName()));
		configurationEntries.add(entry);
		// Entries are initialized here, not in their constructor, so the entry must already have a
		// ConfigurationElement.
		entry.getConfigElement().initialize(entry);
	}

	public void validateAll() {
		for (ConfigurationEntry entry : configurationEntries) {
			// Resetting first makes doValidation start a new run rather than only setting the
			// revalidate flag.
			entry.resetValidation();
			entry.doValidation();
		}
	}
	
	public void validatePlugins() {
		for (ConfigurationEntry entry : configurationEntries) {
			if(entry.isPlugin()) {
				entry.resetValidation();
				entry.doValidation();
			}
		}
	}


	public void revalidateEntry(ConfigurationEntry entry) {
		// Dependents are collected before the entry is reset. Once the entry is back in
		// STATE_TESTING, their dependency validation waits for its new result.
		List<ConfigurationEntry> depends =  getDependentEntries(entry) ;
		entry.resetValidation();
		entry.doValidation() ;
		
		for (ConfigurationEntry dep : depends) {
			dep.resetValidation();
			dep.doValidation() ;
		}
		
	}
	
	public List<ConfigurationEntry> getDependentEntries(ConfigurationEntry entry) {
		Vector<ConfigurationEntry> back = new Vector<ConfigurationEntry>() ;
		for (ConfigurationEntry ce : configurationEntries) {
			List<ConfigurationEntry> depends =  ce.getDependencyEntries() ;			
			for (ConfigurationEntry entry2 : depends) {
				// An entry is added once for each matching dependency, so it can appear more than
				// once.
				if(entry2.equals(entry))
					back.add(ce) ;
			}
		}
		return back ;
	}
	
	public void addErrors(List<ValidationElement> elements) {
		validationErrors.addAll(elements);
	}
	
	public void startup() {
		validateAll();
	}
	

	/**
	 * Used to assist the possibility to "cancel" the browser or to close the application without saving changes but for the time
	 * null is always returned (We do not provide the ability to dialog on the closing behavior).
	 * @return null
	 */
	public String getDoNotCloseReason() {
		return null ;	
		
	}

	/**
	 * Return a way to iterate on entries.
	 * @return an iterator on the ConfiguartionEntry managed by this panel
	 */
	public Iterator<ConfigurationEntry> entriesIterator() {
		return configurationEntries.iterator() ;
	}
	
	public ConfigurationEntry getConfigurationEntry(String entryName) {
		for (ConfigurationEntry entry : configurationEntries) {
			// The match is exact and case-sensitive, and the first entry found wins. Every
			// registered entry needs a non-null name.
			if(entry.getName().equals(entryName)) return entry ;
		}
		return null ;
	}

	public int getStatus() {
		
		return ConfigurationEntry.STATE_TESTING_OK ;
	}

	public void saveAll() {
		for (ConfigurationEntry entry : configurationEntries) {
			// Each enabled entry already revalidates itself and its dependents inside
			// applyChanges; validateAll then revalidates everything again.
			entry.applyChanges();
		}
		validateAll() ;
	}
	
	public void appendPluginConfigurationEntry(Vector<ConfigurationEntry> entries) {
		for (ConfigurationEntry entry : configurationEntries) {
			// Entries already in the list are not added a second time.
			if(entry.isPlugin() && ! entries.contains(entry))
				entries.add(entry);
		}
	}
	
	public void removePluginElements() {
		ConfigurationEntry pluginsEntry = getConfigurationEntry("server");
		Iterator<ConfigurationEntry> iter = configurationEntries.iterator();
		while (iter.hasNext()) {
			ConfigurationEntry ce = iter.next();
			// Every entry's name is removed from the dependencies of "server", whether or not the
			// entry is a plugin.
			pluginsEntry.removeDenpendency(ce.getName());
			if(ce.isPlugin()) {
				// Removal goes through the iterator so the loop can drop entries while walking the
				// vector.
				iter.remove();
			}
		}
	}
	
	/**
	 * Disable validation for all entries of the panel.
	 */
	public void setNoValidation() {
		for (ConfigurationEntry entry : configurationEntries) {
			// After this, doValidation returns early for every entry, apart from refreshing the
			// enabled flag of plugins.
			entry.setValidationMode(ConfigurationEntry.MODE_NONE);
		}
	}
}
