/*
 * Describes one scripting constructor as an ordered list of SDKParameter entries plus a
 * description. Callers add parameters one by one and read them back as a fresh array, or ask only
 * for the count.
 */
package ch.dunes.vso.sdk.scripting;

import java.util.List;
import java.util.Vector;

/**
 * This class describes a constructor used by a script to create a new pseudo-class instance:
 * its description and its list of parameters.
 */
public class SDKConstructor
{
	/**
	 * The list is raw-typed; getSKDParameters casts the elements to SDKParameter when it copies
	 * them into its array.
	 */
	private List m_parameters = new Vector() ;
	private String m_description ;

	/**
	 * Add a parameter to the list of parameter of this constructor
	 * @param desc SDKParameter to add.
	 */
	public void addSDKParameter(SDKParameter desc)
	{
		m_parameters.add(desc) ;
	}
	
	/**
	 * Get the list of parameters that must be defined to create this object (required or not)
	 * @return List of parameters defined for this constructor
	 */
	public SDKParameter[] getSKDParameters()
	{
		// A new array is built on every call, in the order the parameters were added, and it is
		// empty when none were added.
		SDKParameter[] params = new SDKParameter[m_parameters.size()] ;
		m_parameters.toArray(params) ;
		return params ;
	}
	
	/**
	 * String description of this constructor.
	 * @return Description of this constructor.
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * Set the descriptio of this constructor.
	 * @param description Description to set.
	 */
	public void setDescription(String description)
	{
		this.m_description = description;
	}

	/**
	 * Get the number of parameters defined for this constructor.
	 * @return Number of parameters, required or not.
	 */
	public int getSKDParameterCount()
	{
		return m_parameters.size() ;
	}
}
