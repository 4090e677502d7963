/*
 * Describes a scriptable pseudo-class: its scripting name, its implementing Java class, its
 * mappings, its constructors and its singleton and external-link data. Mappings are added through
 * addMapping, which rejects a second mapping with the same scripting name. applyMapping later
 * pushes each mapping's scripting name, Java name and return type into a DynamicWrapper, then sets
 * the wrapper's strict flag. The singleton name, datasource and external URL are stored but not
 * read by any code in this class.
 */
package ch.dunes.vso.sdk.scripting;

import ch.dunes.vso.sdk.DynamicWrapper;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;

import java.util.Collection;
import java.util.Vector;

/**
 * <p>Describes a scriptable pseudo-class: its scripting name, the java class implementing it,
 * its mappings (methods and attributes), its constructors and singleton information.
 * The mappings can be applied to a {@link DynamicWrapper}.</p>
 */
public class SDKObjectDescription
{
	private String m_scriptingName ;
	private String m_javaClassName ;
	/**
	 * Keeps the order in which mappings were added, and no two entries share a scripting name when
	 * they are added through addMapping.
	 */
	private Vector<SDKMapping>m_mapping = new Vector<SDKMapping>() ;
	/**
	 * Constructors are appended without any duplicate check.
	 */
	private Vector<SDKConstructor>m_constructors = new Vector<SDKConstructor>() ;
	private String m_description ;
	/**
	 * Defaults to false; applyMapping copies it onto the wrapper after the mappings have been
	 * added.
	 */
	private boolean m_strict ;
	private String singletonName ;
	private String singletonDatasource ;	
	private String externalUrl ;
	
	/**
	 * Constructor
	 * @param scriptingName Name of the object used in scripting language
	 * @param javaClassName Name of the java class implementing this object
	 */
	public SDKObjectDescription(String scriptingName, String javaClassName)
	{
		m_scriptingName = scriptingName ;
		m_javaClassName = javaClassName ;
	}
	
	/**
	 * Gets the name of the object used in scripting language.
	 * @return Name of the object used in scripting language
	 */
	public String getScriptingName()
	{
		return m_scriptingName;
	}
	
	/**
	 * Gets the full name of the java class implementing this object
	 * @return Full name of the java class implementing this object
	 */
	public String getJavaClassName()
	{
		return m_javaClassName;
	}
		
	/**
	 * Apply the mapping defined in this object to a wrappedJavaClass.
	 * @param wrappedJavaClass Wrapped object to modif to add new attributes and methods
	 */
	public void applyMapping(DynamicWrapper wrappedJavaClass)
	{
		// Mappings are pushed in insertion order, passing only the names and return type;
		// description, parameters, read-only and showInApi flags are not given to the wrapper.
		for (SDKMapping map : m_mapping)
			wrappedJavaClass.addMapping(map.getScriptingName(),map.getJavaName(),map.getReturnType()) ;
		wrappedJavaClass.setStrict(isStrict()) ;
	}
	
	/**
	 * Add a mapping description to this object. 
	 * @param mapping SDKMapping to associate to this object
	 * @throws AlreadyExistsException If the scripting name of the given mapping is already mapped to another method
	 */
	public void addMapping(SDKMapping mapping) throws AlreadyExistsException
	{
		// Checking before adding keeps scripting names unique. Adding a second "name" mapping
		// throws AlreadyExistsException, even if its Java name differs.
		if (getMappingWithScriptName(mapping.getScriptingName()) == null)
			m_mapping.add(mapping) ;
		else
			throw new AlreadyExistsException(mapping.getScriptingName()) ;
	}
	
	/**
	 * Get the mapping object defined for the scripting method
	 * @param scriptingName scripting name of the method to lookup
	 * @return SDKMapping description or null if the name is unknown
	 */
	public SDKMapping getMappingWithScriptName(String scriptingName)
	{
		for (SDKMapping mapping : m_mapping)
		{
			// A linear, case-sensitive scan that returns the first match, so "Name" and "name"
			// count as different mappings.
			if (mapping.getScriptingName().equals(scriptingName))
				return mapping ;
		}
		return null ;
	}
	
	/**
	 * Set the string description of this object.
	 * @param description Description of this object.
	 */
	public void  setDescription(String description)
	{
		m_description = description ;
	}
	
	/**
	 * String description of this object.
	 * @return Description of this object.
	 */
	public String getDescription()
	{
		return m_description ;
	}
	
	/**
	 * Set the strict mode for this object definition or not.
	 * @param strict Active or desactive the strict mode
	 */
	public void setStrict(boolean strict)
	{
		m_strict = strict ;
	}
	
	/**
	 * Returns true if the strict mode is active of not
	 * @return Strict mode active or not 
	 */
	public boolean isStrict()
	{
		return m_strict;
	}
	
	/**
	 * Get the xml documentation describing this object. Not generated, always null.
	 * @return null
	 */
	public String getXmlDocumentation()
	{
		// Always returns null, whatever has been set on this object.
		return null ;
	}

	/**
	 * Get the collection of elements implementing this object 
	 * @return Collection of elements implementing this object
	 */
	public Collection getMapping()
	{
		// Returns the same Vector that addMapping fills, so it reflects later additions.
		return m_mapping ;
	}
	
	/**
	 * Get a collection of contructors for this object 
	 * @return Collections of SDKConstructor description objects
	 */
	public Collection<SDKConstructor> getConstructors()
	{
		// The live constructor list, in the order addConstructor was called.
		return m_constructors ;
	}
	
	/**
	 * Add a SDKConstructor object to the list of constructor
	 * @param cst Constructor to add.
	 */
	public void addConstructor(SDKConstructor cst)
	{
		m_constructors.add(cst) ;
	}

	/**
	 * Get the name of the singleton
	 * @return Name or null if not a singleton
	 */
	public String getSingletonName()
	{
		return singletonName;
	}

	/**
	 * Set the name of the singleton
	 * @param singletonName Name of the singleton
	 */
	public void setSingletonName(String singletonName)
	{
		this.singletonName = singletonName;
	}

	/**
	 * Get the data source name of the objet into the singleton context
	 * @return Data source into the singleton context
	 */
	public String getSingletonDatasource()
	{
		return singletonDatasource;
	}

	/**
	 * Set the data source name of the objet into the singleton context
	 * @param singletonDatasource Data source into the singleton context
	 */
	public void setSingletonDatasource(String singletonDatasource)
	{
		this.singletonDatasource = singletonDatasource;
	}

	/**
	 * Gets the external URL of this object
	 * @return External URL or null if none is defined
	 */
	public String getExternalUrl()
	{
		return externalUrl;
	}

	/**
	 * Sets the external URL of this object
	 * @param externalUrl External URL to be set or null if none is defined
	 */
	public void setExternalUrl(String externalUrl)
	{
		this.externalUrl = externalUrl;
	}
}
