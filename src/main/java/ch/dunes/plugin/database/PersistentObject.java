package ch.dunes.plugin.database;

import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;

import java.util.HashMap;
import java.util.Hashtable;

import org.hibernate.MappingException;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * A class representing a persistent object.
 * It is useful when we don't have an existing object to persist the data with.
 * It is similar to a Map except it is bound with hibernate's PersistentClass.
 */
public class PersistentObject extends HashMap implements IPropertyBean {

	private static final long serialVersionUID = 1L;

	protected String sdkType;
	protected PersistentClass persistentClass;

	public PersistentObject(PersistentClass persistentClass, String sdkType) {
		super();
		this.persistentClass = persistentClass;
		this.sdkType = sdkType;
	}

	public PersistentClass getPersistentClass() {
		return persistentClass;
	}

	public String getType() {
		return sdkType;
	}

	/**
	 * Casts a numeric value to int or long if the mapped property is of that type
	 */
	protected Object castNumberIfNecessary(String propertyName, Object value) {
		Property property = null;
		try {
			// A MappingException means the name is not an ordinary property, so the identifier is
			// checked separately.
			property = persistentClass.getProperty(propertyName);
		} catch (MappingException e) {
			// Check to see if that's a request for identifier property
			if (persistentClass.hasIdentifierProperty()) {
				Property idProperty = persistentClass.getIdentifierProperty();
				if (idProperty.getName().equals(propertyName)) {
					property = idProperty;
				}
			}
		}
		if (property == null || value == null) { // give up
			return value;
		}
		// Compares Hibernate type names. A non-Number value for such a property throws
		// here.
		if (property.getType().getName().equals("integer")) {
			return ((Number) value).intValue();
		} else if (property.getType().getName().equals("long")) {
			return ((Number) value).longValue();
		} else {
			return value;
		}
	}

	/**
	 * Null when the class has no identifier property.
	 */
	protected String getIdPropertyName() {
		String idPropertyName = null;
		if (persistentClass.hasIdentifierProperty()) {
			idPropertyName = persistentClass.getIdentifierProperty().getName();
		}
		return idPropertyName;
	}

	/**
	 * True for mapped properties and for the identifier, false for null or unknown names.
	 */
	protected boolean checkProperty(String sProperty) {
		if (sProperty != null) {
			try {
				persistentClass.getProperty(sProperty);
				return true;
			} catch (MappingException e) {
				// Check to see if that's a request for identifier property
				String idPropertyName = getIdPropertyName();
				if (idPropertyName != null && idPropertyName.equals(sProperty)) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	public Object getId() {
		try {
			// With no identifier the name is null, checkProperty rejects it, and the
			// RuntimeException below is thrown.
			return getProperty(getIdPropertyName());
		} catch (NoSuchPropertyException e) {
			throw new RuntimeException("getId() --> Unable to retrieve id, property name '" + getIdPropertyName() + "'");
		}
	}

	// Implements interface IPropertyBean
	public Object getProperty(String sProperty) throws NoSuchPropertyException {
		if (checkProperty(sProperty)) {
			// A known property that was never set reads as null.
			return this.get(sProperty);
		} else {
			throw new NoSuchPropertyException();
		}
	}

	// Implements interface IPropertyBean
	public void setProperty(String sProperty, Object oValue) throws NoSuchPropertyException {
		if (checkProperty(sProperty)) {
			// attempt to cast, just in case we know how to do it
			this.put(sProperty, castNumberIfNecessary(sProperty, oValue));
		} else {
			throw new NoSuchPropertyException();
		}
	}

	// Implements interface IPropertyBean
	public HashMap<String, Object> getProperties() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		for (Object iProperty : this.keySet()) {
			String sProperty = iProperty.toString();
			result.put(sProperty, this.get(sProperty));
		}
		return result;
	}

	/**
	 * Null values are skipped because Hashtable does not accept them.
	 */
	public Hashtable toProperties() {
		Hashtable result = new Hashtable();
		for (Object iProperty : this.keySet()) {
			String sProperty = iProperty.toString();
			if (this.get(sProperty) != null) {
				result.put(sProperty, this.get(sProperty));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// Uses getId(), so an object whose class has no identifier throws here.
		return getPersistentClass().getEntityName() + "[" + getId() + "]";
	}

	@Override
	public int hashCode() {
		// Built from entity name plus id only. An unassigned id adds nothing. A missing class or
		// identifier property throws, and the error is rethrown with both in the message.
		int hashCode = 0;
		try {
			hashCode += getPersistentClass().getEntityName().hashCode();
			Object id = getId();
			if (id != null) {
				hashCode += id.hashCode();
			}
		} catch (Exception e) {
			if (getPersistentClass() == null) {
				throw new RuntimeException("hashCode() --> Unable to generate hashCode, entityName : 'persistentClass is null'" + ", id : '" + getId() + "'");
			} else {
				throw new RuntimeException("hashCode() --> Unable to generate hashCode, entityName : '" + getPersistentClass().getEntityName() + "', id : '" + getId() + "'");
			}
		}
		return hashCode;
	}
}
