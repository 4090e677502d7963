/*
 * Turns a SAX-parsed configuration file into ConfigurationEntry objects. A config-entry start
 * element creates the entry, nested depends elements add dependency names to it, and the matching
 * end element appends it to the list. currentEntry carries the entry under construction between
 * those callbacks. The title and description attribute values are used as keys into the localized
 * resources. getEnries hands out a copy of everything collected.
 */
package ch.dunes.vso.configuration.web.commons.xml;

import ch.dunes.util.Localizator;
import ch.dunes.util.xml.BasicXmlReader;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationPanel;
import ch.dunes.vso.configuration.web.commons.ldap.Config_Ldap;

import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * BasicXmlReader's implementation for configuration files
 * 
 * 
 */
public class XmlConfigurationReader extends BasicXmlReader {
	/**
	 * Resources that map title and description keys to localized text; they are loaded through
	 * Config_Ldap's class loader.
	 */
	static Localizator _local = new Localizator(Config_Ldap.class.getClassLoader(),
	"ch/dunes/vso/configuration/web/commons/resources/Configuration");
	
	public XmlConfigurationReader(ConfigurationPanel panel) {
		super();
		// Every entry created while parsing is attached to this panel.
		configPanel = panel;
	}
	
	/**
	 * Never cleared, so parsing a second file with the same reader appends to the first file's
	 * entries.
	 */
	private Vector<ConfigurationEntry> entries = new Vector<ConfigurationEntry>();
	
	/**
	 * Entry under construction between a config-entry start and its end; null outside one.
	 */
	private ConfigurationEntry currentEntry;
	private String currentEntryName;
	private ConfigurationPanel configPanel;
	

	/**
	 * @see BasicXmlReader#processEndElement(java.lang.String)
	 */
	protected void processEndElement(String elm) throws SAXException {
		// Closing a config-entry files the finished entry and resets the current state so the next
		// entry starts clean.
		if ("config-entry".equals(elm)) {										
			 entries.add(currentEntry);			 
			 currentEntry = null;
			 currentEntryName = null;			 
		}
		
	}

	/**
	 * @see BasicXmlReader#processStartElement(java.lang.String,
	 *      org.xml.sax.Attributes)
	 */
	protected void processStartElement(String elm, Attributes att)
			throws SAXException {
	
		// name, title and java-class are required and raise SAXException when missing;
		// description, validation and scrollable are optional.
		if ("config-entry".equals(elm)) {
			currentEntryName = att.getValue("name");
			
			if (currentEntryName == null)
				throw new SAXException("name cannot be null for a 'config-entry' ");			
			
			String title = att.getValue("title");
			
			if (title == null)
				throw new SAXException("title cannot be null for a 'config-entry' ");
			
			title = _local.getResourceString(title);
			
			String desc = att.getValue("description");
			desc=_local.getResourceString(desc);
			
			String javaClass = att.getValue("java-class");
			
			
			if (javaClass == null)
				throw new SAXException("javaClass cannot be null for a 'config-entry' ");
			
			
			String validate = att.getValue("validation");
			
			String scrollable = att.getValue("scrollable");
			
			
			currentEntry = new ConfigurationEntry(configPanel, title);
			currentEntry.setName(currentEntryName);
			currentEntry.setElementClassName(javaClass);
			currentEntry.setTooltip(desc);
			currentEntry.setValidationModeString(validate);
			
			// Without the attribute the entry keeps its default. parseBoolean gives true only for
			// "true" in any letter case, so scrollable="yes" sets false.
			if (scrollable != null)
				currentEntry.setScrollable(Boolean.parseBoolean(scrollable));
			
		} else if ("depends".equals(elm)) {													
			String name = att.getValue("name");
			
			if (name == null)
				throw new SAXException("name cannot be null for a 'depends' ");
			
			// A depends element must sit inside a config-entry; outside one, currentEntry is null
			// and this call throws NullPointerException.
			currentEntry.addDependency(name);			
		}
	}

	/**
	 * @see BasicXmlReader#preProcessDocument()
	 */
	protected void preProcessDocument() throws SAXException {
		
	}

	/**
	 * @see BasicXmlReader#postProcessDocument()
	 */
	protected void postProcessDocument() throws SAXException {
		
	}
	
	public List<ConfigurationEntry> getEnries() {
		
		// A copy, so changing the returned list does not change the reader's entries.
		return new Vector<ConfigurationEntry>(entries);
		
	}

}
