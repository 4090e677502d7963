package ch.dunes.vso.sdk.xml.enumeration;

import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;

import java.util.HashMap;

/**
 * One value of an enumeration type (static in vso.xml, or read by a dynamic datasource): its id
 * and the named properties that the finder shows (name, description, or the datasource's
 * columns), handed on as a property bean. The id also answers to the id accessor that the
 * enumeration finders set ("getId()", "getId").
 */
public class SDKFinderEnumerationEntry implements IPropertyBean {

	private final String type;
	private final String id;
	private final HashMap<String, Object> properties = new HashMap<String, Object>();

	public SDKFinderEnumerationEntry(String type, String id) {
		this.type = type;
		this.id = id;
		properties.put("id", id);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return (String) properties.get("name");
	}

	public String getDescription() {
		return (String) properties.get("description");
	}

	public String getType() {
		return type;
	}

	public Object getProperty(String name) throws NoSuchPropertyException {
		if ("getId()".equals(name) || "getId".equals(name)) {
			return id;
		}
		if (!properties.containsKey(name)) {
			throw new NoSuchPropertyException("No property '" + name + "' in enumeration entry '" + id + "'");
		}
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public HashMap<String, Object> getProperties() {
		return properties;
	}

	public String toString() {
		return id;
	}
}
