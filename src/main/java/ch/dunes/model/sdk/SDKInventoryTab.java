/*
 * A tab described by a type string and a set of string properties. The type is not checked against
 * TYPE_QUERY or TYPE_RELATION. setProperty with a null value removes the key, and clone copies the
 * type and copies the properties into a new, independent table.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;
import java.util.Properties;

public class SDKInventoryTab implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	// Valid types
	public static final String TYPE_QUERY    = "query";
	public static final String TYPE_RELATION = "relation";
	
	private String type;
	private Properties properties = new Properties();
	
	public SDKInventoryTab()
	{
	}

	/**
	 * @return Returns the type.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @param type
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value)
	{
		// Properties rejects null values, so null means removal here.
		if (value == null) {
			properties.remove(key);
		}
		else {
			properties.setProperty(key, value);
		}
	}

	/**
	 * @param key
	 */
	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}
	
	/* 
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		SDKInventoryTab t = new SDKInventoryTab();
		t.setType(getType());
		// Copy the entries so the clone and the original can change independently.
		t.properties = new Properties();
		t.properties.putAll(this.properties);
		return t;
	}

}
