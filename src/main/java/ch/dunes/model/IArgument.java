/*
 * Declares the accessors for a named, typed argument whose value is stored and exchanged as a
 * string. Implementations supply name, type and string value through plain getter and setter
 * pairs.
 */
package ch.dunes.model;

public interface IArgument {

    /**
     * @param key the key to set
     */
    public void setName(String key);

    /**
     * @return the key
     */
    public String getName();

    /**
     * @return the type
     */
    public String getType();

    /**
     * @param type the type to set
     */
    public void setType(String type);

    /**
     * @param value the value to set as a String
     */
    public void setStringValue(String value);
    
    /**
     * The string value should represent the object contained in this
     * attribute. Its value may be used as a storage or interchange string value.
     * 
     * Its format is guaranteed to be compatible with the value for this
     * attribute(ですアイ)
     * 
     * @return The value as a string representation
     */
    public String getStringValue();
    
}
