/*
 * A found object, identified by a type and an id, plus a bag of string properties. The constructor
 * and setId mirror the id into the properties under "dunesId", so the properties always carry the
 * current id. Identity is the "type/id" string from getDunesId, which equals compares; getUri
 * builds the matching URI through URIGenerator. getDisplayName picks the first of the displayName
 * property, the name property, or the title-cased id.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.URIGenerator;
import ch.dunes.util.StringUtil;
import ch.dunes.util.URI;

import java.io.Serializable;
import java.util.Properties;

import org.jboss.logging.Logger;

public class FinderResult implements Serializable {
	private static final long	serialVersionUID	= 1L;
	public static final Logger log                = Logger.getLogger(FinderResult.class);

	public static final String DUNES_ID_PROPERTY = "dunesId";
	
	private String type;
	private String id;
	/**
	 * The "dunesId" entry is only kept in step with the id field through the constructor and
	 * setId; a direct put of that key leaves the field unchanged.
	 */
	private Properties properties = new Properties();

	public FinderResult(String type, String id) {
		this.type = type;
		this.id   = id;
		// Properties, being a Hashtable, rejects null values, so a null id removes the key instead
		// of storing it.
		if (id != null) {
			properties.put(DUNES_ID_PROPERTY, id);
		}
		else {
			properties.remove(DUNES_ID_PROPERTY);
		}
	}

	/**
	 * 
	 * @return returns the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id
	 * 
	 */
	public synchronized void setId(String id) {
		// The field and the mirrored property change together under this object's lock; getId and
		// the property accessors do not take that lock.
		this.id = id;
		if (id != null) {
			properties.put(DUNES_ID_PROPERTY, id);
		}
		else {
			properties.remove(DUNES_ID_PROPERTY);
		}
	}

	/**
	 * 
	 * @return Returns the type as string
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type
	 * 
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the live table, so changes made through it affect this object, including its
	 * "dunesId" entry.
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Returns the property for the given key
	 * 
	 * @param key
	 */
	public String get(String key) {
		return properties.getProperty(key);
	}
	
	/**
	 * Sets the given value for a key
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, String value) {
		// A null key or value makes Properties throw NullPointerException.
		properties.setProperty(key, value);
	}

	/**
	 *
	 * @return the dunes uri (VSO://Simulation/A4029289)
	 */
	public URI getUri() {
		return URIGenerator.toUri(getType(), getId());
	}

	/**
	 * 
	 * @return a unique identifier taken for the dunes objects (typesimulation/A4029289)
	 */
	public String getDunesId() {
		return toDunesId(getType(), getId());
	}

	/**
	 * Creates a unique identifier for the dunes objects
	 * 
	 * @param type
	 * @param id
	 * @return a String with the form typesimulation/A4029289
	 */
	public static String toDunesId(String type, String id) {
		// For type "Host" and id "42" the result is "Host/42"; a null part appears as the text
		// "null", as in "Host/null".
		return type + "/" + id;
	}

	/**
	 * 
	 * @return a nice name for the object (displayName || name || id)
	 */
	public String getDisplayName() {
		String displayName = get("displayName");
		if (displayName == null) {
			displayName = get("name");
		}
		if (displayName == null) {
			// Reached only when neither displayName nor name is set.
			displayName = StringUtil.toTitleCase(getId());
		}
		return displayName;
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (obj instanceof FinderResult == false) {
			return false;
		}
	    // Only type and id are compared; the property sets may differ. Two results with null type
	    // and id both give "null/null" and so are equal.
	    return getDunesId().equals (((FinderResult) obj).getDunesId());
	}

	public int hashCode() {
		return getDunesId().hashCode();
	}
}
