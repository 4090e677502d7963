/*
 * Holds a named, typed parameter whose value is kept as a string and turned into an object on
 * demand through the shared TypeConverter. The converted object is cached in transient fields
 * until the string or the configuration reference changes. If a configuration element id is set,
 * the value is instead read on every call from the attribute with the matching key in that
 * element, found through the factory. toXmlElement and newFromXmlAttributes are the two halves of
 * the XML form that AttributeSelection uses to copy attributes to and from the clipboard.
 */
package ch.dunes.model;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;

/**
 * This class represents parameters that will be linked to a dunes object. An attribute originally consist of a simple
 * string value that has to be converted into a compatible java object at runtime.
 * 
 * @see ch.dunes.model.type.TypeConverter
 */
public class Attribute implements Serializable, IParameter, Cloneable {
    private static final long serialVersionUID = 2L;

    public static final String TYPE_STRING = "string";

    public static final String TYPE_DATE = "date";

    public static final String TYPE_NUMBER = "number";

    public static final String TYPE_BOOLEAN = "boolean";

    public static final String TYPE_SECURE_STRING = "SecureString";

    public static final String TYPE_ARRAY = "Array";

    public static final String TYPE_ARRAY2 = "Array/";

    public static final String TYPE_PATH = "path";

    public static final String TYPE_ANY = "any";
    
    public static final String Type_POJO = "pojo";

    /**
     * Written as the name XML attribute; getName and setName expose it as the key.
     */
    private String name;
    
    /**
     * Persisted form of the value and the source for every conversion when no configuration
     * reference is set.
     */
    private String stringValue;
    private String type;
    private String description;
    private boolean readOnly;

    /**
     * When non-null, getValue and fetchValue ignore stringValue and follow this id and
     * configurationElementKey to another Attribute, and setValue refuses to run.
     */
    private String configurationElementId;
    private String configurationElementKey;

    /*
     * Transient elements (not persisted)
     */

    /**
     * if loaded is false , the cached value has to be reloaded
     */
    private transient boolean loaded;
    /**
     * The cached value
     */
    private transient Object cachedValue;

    /**
     * Used only when getValue fails to convert the string.
     */
    private static final Logger log = Logger.getLogger(Attribute.class);

    /**
     * Used only by clone, which fills every field afterwards through setters.
     */
    private Attribute() {
    }

    public Attribute(String key, String type) {
        this(key, type, null);
    }

    public Attribute(String key, String type, String value) {
        TypeConverter typeConverter = TypeConverter.getSharedConverter();
        if (typeConverter.hasType(type)) {

        } else {

        }
        // The type is stored even if the converter does not know it, and loaded stays false, so
        // the first getValue converts value (null gives null).
        this.name = key;
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Set the given object for this attribute. The value is set as it is, without any conversion.
     * 
     * @param value
     * @throws ConvertorException
     *             if the parameter is referencing an external configuration element using an object factory
     */
    public synchronized void setValue(final Object value) throws ConvertorException {
        // A configuration-backed value can only be changed in the referenced configuration
        // element.
        if (this.configurationElementId != null) {
            throw new ConvertorException("Configuration value cannot be set");
        }
        try {
            // The object is cached and marked loaded before the string conversion, so if the type
            // has no converter the object is still returned by getValue while stringValue keeps
            // its previous text.
            this.cachedValue = value;
            this.loaded = true;
            
                // Keeping stringValue in step means toXmlElement and clone carry the new value.
                this.stringValue = TypeConverter.getSharedConverter().toString(this.type, value);
            
             } catch (UnsupportedTypeException e) {

        }
    }

    /**
     * Set the new internal value as a simple string representing an object. If this database is asked to return the
     * Object value using getValue , the new value will be converted before being sent.
     * 
     * @param newValue
     */
    public synchronized void setValueAsString(String newValue) {
        // Clearing the cache makes the next getValue convert newValue again.
        this.loaded = false;
        this.cachedValue = null;
        this.stringValue = newValue;
    }

    /**
     * Get the value for this attribute, from a referenced configuration element if any, or from directly the database.
     * @param factory
     *            the factory that may provide the Configuration Element reference
     * @return
     * @throws ConvertorException
     */
    public synchronized Object getValue(final IObjectFactory factory) throws ConvertorException {
        // The factory must also implement IConfigurationElementFactory; otherwise this cast throws
        // ClassCastException, which is not wrapped in a ConvertorException.
        if (this.configurationElementId != null) {
            try {
                IConfigurationElementFactory cef = (IConfigurationElementFactory)factory;
                ConfigurationElement ce = cef.getConfigurationElementForId(this.configurationElementId);
                if (ce == null) {
                    throw new ConvertorException("Configuration element missing in the system");
                }
                Attribute att = ce.getAttributeWithKey(this.configurationElementKey);
                if (att == null) {
                    throw new ConvertorException("Key '" + this.configurationElementKey + "' missing in the Configuration element : " + ce.getName());
                }
                // The referenced attribute may itself point to a configuration, so resolution
                // recurses until it reaches a plain string value. The result is fetched again on
                // every call.
                this.cachedValue = att.getValue(factory);
            } catch (RemoteException e) {
                throw new ConvertorException("Unable to get value from configuration, RMI error : " + e.getMessage());
            } catch (DunesServerException e) {
                throw new ConvertorException("Unable to get value from configuration, Dunes server error : "
                    + e.getMessage());
            }
        } else if (!this.loaded) {
            // Conversion runs at most once per string: the loaded flag set at the end stops
            // repeated conversions until setValueAsString or a reference change clears it.
            if (this.stringValue != null) {
                try {

                    this.cachedValue = TypeConverter.getSharedConverter().toObject(type, stringValue, factory);
                } catch (UnsupportedTypeException e) {
                    /*
                     * If the attribute has no known type, we just assume the Object to keep being a handlable by the
                     * runtime first but not being fetchable at insert time.
                     */
                    this.cachedValue = new NotFoundObject(this.type, this.stringValue);
                } catch (ConvertorException e) {
                    /*
                     * when a convertor exception occurs, we reset the value.
                     */
                	
                    log.info("Cannot convert strong to object "+stringValue,e);
                    // A failed conversion caches null and is marked loaded below, so later calls
                    // return null without retrying until the string is set again.
                    this.cachedValue = null;
                } catch (Exception e) {
                    /*
                     * We message the user about a parameter related error.
                     */
                    throw new ConvertorException("Error getting attribute value : " + e.getMessage());
                }
            } else {
                // A null string gives a null value, which is also cached.
                this.cachedValue = null;
            }
        }
        // Set on every path. The configuration path does not read the flag, so it still resolves
        // on each call.
        this.loaded = true;
        return cachedValue;
    }

    public String getTypeAsString() {
        return type;
    }

    public String getType() {
        return getTypeAsString();
    }

    /**
     * Changing the type does not clear the cache, so an object converted under the old type is
     * returned until setValueAsString is called.
     */
    public synchronized void setType(String type) {
        setTypeAsString(type);
    }

    public synchronized void setTypeAsString(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reads the name, type, str-val, conf-id, conf-key and read-only XML attributes. Any that are
     * missing leave the field at its default.
     */
    public static Attribute newFromXmlAttributes(Attributes xmlAttributes) throws UnsupportedTypeException {

        /*
         * Attributes inside a property XML description :
         */
        String key = xmlAttributes.getValue("name");
        String type = xmlAttributes.getValue("type");
        String value = xmlAttributes.getValue("str-val");
        String configId = xmlAttributes.getValue("conf-id");
        String configKey = xmlAttributes.getValue("conf-key");
        String readOnly = xmlAttributes.getValue("read-only");
        // Created without a value, so loaded is false and a str-val set below is converted lazily.
        Attribute p = new Attribute(key, type);
        if (value != null) {
            p.setValueAsString(value);
        }
        if (configId != null) {
            // configKey is null when conf-key is absent.
            p.setConfigurationReferenceId(configId, configKey);
        }
        if (readOnly != null) {
            try {
                // parseBoolean gives true only for "true" in any letter case; every other string
                // gives false.
                p.setReadOnly(Boolean.parseBoolean(readOnly));
            } catch (Exception e) {
                /*
                 * Non readOnly by default
                 */
                p.setReadOnly(false);
            }
        }
        return p;
    }

    /**
     * Builds the form read back by XmlAttributeReader: type, name, read-only and an optional
     * configuration reference as XML attributes, with description and value as CDATA child
     * elements. The value goes in a value child, not in str-val.
     */
    public String toXmlElement() {
        StringBuffer buffer = new StringBuffer("<attribute ");
        buffer.append("type=\"" + this.type + "\" ");
        buffer.append("name=\"" + this.name + "\" ");
        buffer.append("read-only=\"" + this.isReadOnly() + "\" ");
        // conf-key is written only together with conf-id, even if the key is null.
        if (this.configurationElementId != null) {
            buffer.append("conf-id=\"" + this.configurationElementId + "\" ");
            buffer.append("conf-key=\"" + this.configurationElementKey + "\" ");
        }
        buffer.append(">\n");
        /*
         * Parameter description
         */
        if (this.description != null && description.length() > 0) {
            buffer.append("<description>");
            buffer.append("<![CDATA[");
            buffer.append(this.getDescription());
            buffer.append("]]>");
            buffer.append("</description>\n");
        }
        /*
         * Parameter value
         */
        if (stringValue != null) {
            // An empty string writes no value element, so after a round trip through
            // XmlAttributeReader an empty value comes back as null.
            if (this.stringValue.length() > 0) {
                String encodedStringValue = this.getStringValue();
                boolean encoded = false;

                // When the value contains characters UnicodeHelper reports as special, it is
                // encoded and flagged encoded='y'; XmlAttributeReader uses the flag to decode it.
                if (UnicodeHelper.hasSpecialCharacters(encodedStringValue)) {
                    encoded = true;
                    encodedStringValue = UnicodeHelper.encodeString(encodedStringValue);
                }

                buffer.append("<value encoded='" + (encoded ? 'y' : 'n') + "'>");
                buffer.append("<![CDATA[");
                buffer.append(encodedStringValue);
                buffer.append("]]></value>\n");
            }
        }
        buffer.append("</attribute>");
        return buffer.toString();
    }

    /**
     * @return the key
     */
    public String getName() {
        return name;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setName(String key) {
        this.name = key;
    }

    /**
     * The string value should represent the object contained in this attribute. Its value may be used as a storage or
     * interchange string value. Its format is guaranteed to be compatible with the value for this
     * attribute(ですアイ)
     * 
     * @return The value as a string representation
     */
    public String getStringValue() {
        return stringValue;
    }

    /**
     * Copies name, type, string value, description and configuration reference into a new
     * instance. readOnly is not copied and stays false.
     */
    public Object clone() {
        Attribute att = new Attribute();
        att.setName(this.getName());
        att.setTypeAsString(this.getTypeAsString());
        att.setValueAsString(this.getStringValue());
        att.setDescription(this.getDescription());
        att.setConfigurationReferenceId(getConfigurationElementId(), this.getConfigurationElementKey());
        /* Copy transient parameters */
        att.loaded = this.loaded;
        // The clone shares the same cached object reference as the original.
        att.cachedValue = this.cachedValue;
        return att;
    }

    /**
     * Converts true and false to strings with the boolean converter and back again, printing each
     * result.
     */
    public static void main(String[] args) {

        try {
            String str = TypeConverter.getSharedConverter().toString(Attribute.TYPE_BOOLEAN, new Boolean(true));
            String str2 = TypeConverter.getSharedConverter().toString(Attribute.TYPE_BOOLEAN, new Boolean(false));
            System.out.println("Boolean(true) : " + TypeConverter.getSharedConverter().toObject(Attribute.TYPE_BOOLEAN, str,null));
            System.out.println("Boolean(false) : " + TypeConverter.getSharedConverter().toObject(Attribute.TYPE_BOOLEAN, str2,null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the readOnly
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * @param readOnly
     *            the readOnly to set
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isUsingConfigurationElement() {
        // True whenever an id is set, even if the key is null.
        return this.configurationElementId != null;
    }

    /**
     * Checks that the key exists in the element before storing its id and key, and clears the
     * cache so the next read goes through the configuration. A null element removes the reference.
     */
    public synchronized void setConfigurationReference(ConfigurationElement ce, String key)
        throws InvalidConfigurationException {
        if (ce != null) {
            /*
             * Check that this key is valid, ie the attribute is correctly found in the
             * configurationElement.
             */
            Attribute att = ce.getAttributeWithKey(key);
            if (att != null) {
                this.configurationElementId = ce.getId();
                this.configurationElementKey = key;
                this.loaded = false;
                this.cachedValue = null;
            } else {
                // The reference is left unchanged when the key is unknown.
                throw new InvalidConfigurationException("Key '" + key + "' not found");
            }
        } else {
            this.configurationElementId = null;
            this.configurationElementKey = null;
            this.loaded = false;
            this.cachedValue = null;
        }
    }

    /**
     * Stores the reference without any check. newFromXmlAttributes uses this when only the id and
     * key strings are known.
     */
    public synchronized void setConfigurationReferenceId(String newConfigId, String key) {
        this.configurationElementId = newConfigId;
        this.configurationElementKey = key;
        this.loaded = false;
        this.cachedValue = null;
    }

    public String getConfigurationElementId() {
        return configurationElementId;
    }

    public String getConfigurationElementKey() {
        return configurationElementKey;
    }


    public String toString() {
        return String.format("<Attribute @name='%s' @type='%s' @stringValue='%s'>", getName(), getType(),
            getStringValue());
    }
    
    
    
    /**
     * Works like getValue but never reads or writes the cache, and passes convertorContext to the
     * converter. A ConvertorException from conversion is rewrapped here instead of giving null.
     */
    public synchronized Object fetchValue(IObjectFactory factory,ConvertorContext convertorContext) throws ConvertorException {
        if (this.configurationElementId != null) {
            try {
                IConfigurationElementFactory cef = (IConfigurationElementFactory)factory;
                ConfigurationElement ce = cef.getConfigurationElementForId(this.configurationElementId);
                if (ce == null) {
                    throw new ConvertorException("Configuration element missing in the system");
                }
                Attribute att = ce.getAttributeWithKey(this.configurationElementKey);
                if (att == null) {
                    throw new ConvertorException("Key '" + this.configurationElementKey + "' missing in the Configuration element : " + ce.getName());
                }
                // Recurses with the same factory and context when the referenced attribute is
                // itself configuration-backed.
                return att.fetchValue(factory,convertorContext);
            } catch (RemoteException e) {
                throw new ConvertorException("Unable to get value from configuration, RMI error : " + e.getMessage());
            } catch (DunesServerException e) {
                throw new ConvertorException("Unable to get value from configuration, Dunes server error : "
                    + e.getMessage());
            }
        } 
        try {
            // stringValue may be null; it is passed to the converter unchanged.
            return TypeConverter.getSharedConverter().toObject(type, stringValue, factory,convertorContext);
        } catch (UnsupportedTypeException e) {
            /*
             * If the attribute has no known type, we just assume the Object to keep being a handlable by the
             * runtime first but not being fetchable at insert time.
             */
            return new NotFoundObject(this.type, this.stringValue);
        } catch (Exception e) {
            /*
             * We message the user about a parameter related error.
             */
            throw new ConvertorException("Error getting attribute value : " + e.getMessage());
        }
    }

   

}
