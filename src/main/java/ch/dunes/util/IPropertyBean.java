package ch.dunes.util;

import java.util.HashMap;

/**
 * An object of a dynamic type whose values are read and written by property name.
 */
public interface IPropertyBean {

	public String getType();

	public Object getProperty(String name) throws NoSuchPropertyException;

	public void setProperty(String name, Object value) throws NoSuchPropertyException;

	public HashMap<String, Object> getProperties();
}
