/*
 * Typed read access to a Properties set. Each getter looks a key up and falls back to a caller
 * default when the key is missing or, for ints, unparsable. The Properties object is held and
 * returned as is, so later changes made by the caller or through getProperties are seen by every
 * getter.
 */
package ch.dunes.scripting.jsmodel;

import java.util.Iterator;
import java.util.Properties;

/**
 * Base class for classes that need to translate properties into subclass
 * specific configurations and classes.
 */
public class BaseCreation {
  private Properties m_properties;

  public BaseCreation(Properties props) {
    m_properties = props;
    // A null argument gives an empty set, so the getters never need a null check.
    if (m_properties == null)
      m_properties = new Properties();
  }

  /***
   * Get a String property, return null if not found, not defaultvalue
   **/
  public String getStringProperty(String strName) {
    return m_properties.getProperty(strName);
  }

  /***
   * Get a String property or defaultvalue if not found
   **/
  public String getStringProperty(String strName, String strDefaultValue) {
    String strValue = strDefaultValue;
    String strValueTmp = m_properties.getProperty(strName);
    if (strValueTmp != null) {
      strValue = strValueTmp;
    }
    return strValue;
  }

  public boolean hasProperty(String strName) {
    return m_properties.getProperty(strName) != null;
  }

  /***
   * Get a int property or defaultvalue if not found or not a number
   **/
  public int getIntProperty(String strName, int iDefaultValue) {
    int iValue = iDefaultValue;

    String strValue = m_properties.getProperty(strName);
    if (strValue != null) {
      try {
        // Parsing as double and then truncating accepts decimals: "3.9" gives 3 and "-2.5" gives
        // -2. "1e10" clamps to Integer.MAX_VALUE, and "NaN" gives 0.
        iValue = (int) Double.parseDouble(strValue);
      }
      catch (NumberFormatException e) {
        iValue = iDefaultValue;
      }
    }

    return iValue;
  }

  /***
   * Get a boolean property or defaultvalue if not found
   **/
  public boolean getBooleanProperty(String strName, boolean bDefaultValue) {
    boolean bValue = bDefaultValue;

    String strValue = m_properties.getProperty(strName);
    if (strValue != null) {
      try {
        // Boolean.valueOf does not throw: "TRUE" gives true, but any other present value, such as
        // "yes", gives false rather than the default.
        bValue = Boolean.valueOf(strValue).booleanValue();
      }
      catch (Exception e) {
        bValue = bDefaultValue;
      }
    }
    return bValue;
  }

  public Properties subPropertiesStartingWith(String prefix) {
    Properties subprops = new Properties();
    Iterator it = m_properties.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      if (key.startsWith(prefix)) {
        // The prefix is stripped: with prefix "db.", key "db.url" becomes "url". All keys must be
        // Strings for the cast above.
        subprops.put(key.substring(prefix.length()), m_properties.getProperty(key));
      }
    }
    return subprops;
  }

  public Properties getProperties() {
    return m_properties;
  }
}
