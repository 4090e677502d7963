/*
 * Describes one member of a scripting pseudo-class, tagged as TYPE_ATTRIBUTE or TYPE_METHOD. It
 * links the name used by scripts to the Java member name, which defaults to the scripting name. It
 * also carries an HTML description, a return type string, an ordered parameter list, a read-only
 * flag and a flag for showing the member in generated API pages. Apart from type and the two
 * names, every value is set through setters after construction.
 */
package ch.dunes.vso.sdk.scripting;

import java.util.List;
import java.util.Vector;

/**
 * <p>
 * This class represent a definition (mapping) of a method or attribute of a
 * pseudo-class, represented by the SDKObjectDescription class instance.
 * </p>
 * <p>It links the scripting name of the method or attribute to its java name, and holds its
 * description, return type, parameters, read only flag and API visibility.</p>
 */

public class SDKMapping
{
	/** Indicates that the followin mapping is a property */
	public static final int TYPE_ATTRIBUTE = 0 ;
	/** Indicates that the followin mapping is a method */
	public static final int TYPE_METHOD = 1 ;
	
	/**
	 * Both names are compared case-sensitively by their users; SDKObjectDescription looks mappings
	 * up by scripting name with equals.
	 */
	private String m_scriptName, m_javaName;
	private String m_description;
	private int m_type;
	/**
	 * showInApi defaults to true and readonly to false, so a mapping is listed in the API and
	 * writable unless told otherwise.
	 */
	private boolean m_showInApi = true, m_readonly;
	/**
	 * Parameters keep their insertion order, which getSKDParameters returns unchanged.
	 */
	private List m_parameters = new Vector() ;
	private String m_retType ;
	
	/**
	 * Constructor
	 * @param type Type of the mapping (TYPE_ATTRIBUTE or TYPE_METHOD)
	 * @param scriptName Name of the method used in scripting
	 */
	public SDKMapping(int type, String scriptName)
	{
		// With one name, the scripting and Java names are the same; for example, new
		// SDKMapping(TYPE_METHOD, "run") maps "run" to "run".
		this(type, scriptName, scriptName) ;
	}
	
	/**
	 * Constructor
	 * @param type Type of the mapping (TYPE_ATTRIBUTE or TYPE_METHOD)
	 * @param scriptName Name of the property used in scripting
	 * @param javaName Name of the property in the real java implementation
	 */
	public SDKMapping(int type, String scriptName, String javaName)
	{
		m_scriptName = scriptName;
		m_javaName = javaName;
		// The type is stored as given, without checking that it is one of the two constants.
		m_type = type;
	}

	/**
	 * Get the name of the javascript method or property (case sensitive)
	 * 
	 * @return Name of the javascript method or property
	 */
	public String getScriptingName()
	{
		return m_scriptName;
	}
 
	/**
	 * Get the name of the java method or property in implementation (case sensitive)
	 * 
	 * @return Name of the java method or property.
	 */
	public String getJavaName()
	{
		return m_javaName;
	}

	/**
	 * Set the description in html for this java object / javascript method or property
	 * @param description Description
	 */
	public void setDescription(String description)
	{
		this.m_description = description;
	}

	/**
	 * Gets the description in html
	 * @return Gets the description
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * Get the type of this description
	 * @return TYPE_ATTRIBUTE or TYPE_METHOD
	 */
	public int getType()
	{
		return m_type;
	}
	
	/**
	 * Indicate if this property or method is read only
	 * @return true if the access is read only
	 */
	public boolean isReadonly()
	{
		return m_readonly;
	}

	/**
	 * Set the read only access to this property or method
	 * @param readonly Indicate is the access is readonly (true) or not (false)
	 */
	public void setReadonly(boolean readonly)
	{
		this.m_readonly = readonly;
	}

	/**
	 * Add a parameter to the list of parameter of this method
	 * @param desc SDKParameter to add.
	 */
	public void addSDKParameter(SDKParameter desc)
	{
		m_parameters.add(desc) ;
	}
	
	/**
	 * Set the return type of this method.
	 * @param ret Return type as a String value
	 */
	public void setReturnType(String ret)
	{
		this.m_retType = ret ;
	}
	
	/**
	 * Get the return type as a String value
	 * @return Return type, or null if none is defined
	 */
	public String getReturnType()
	{
		return m_retType ;
	}
	
	/**
	 * Indicate to the VSO Javascript API Generator, if this property must be display or not in the generate
	 * API web pages
	 * @param show True to display in webpage, false otherwise
	 */
	public void setShowInApi(boolean show)
	{
		m_showInApi = show ;
	}
	
	/**
	 * Get if this property must be display or not in the generate API web pages. 
	 * By default the value is "true"
	 * @return True to display in webpage, false otherwise
	 */
	public boolean getShowInApi()
	{
		return m_showInApi ;
	}
	
	/**
	 * Get the list of parameters defined for this method (required or not)
	 * @return List of parameters defined for this method
	 */
	public SDKParameter[] getSKDParameters()
	{
		// Each call builds a new array in insertion order, and it is empty when no parameters were
		// added.
		SDKParameter[] params = new SDKParameter[m_parameters.size()] ;
		m_parameters.toArray(params) ;
		return params ;
	}
}
