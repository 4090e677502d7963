/*
 * Parses names of the form base:key=value,...,* into a base name, a property table and an
 * exact-match flag, and tests whether an exact name fits a pattern name. Construction runs
 * initWithString once, and nothing changes the fields afterwards. isMatching first compares base
 * names, where a pattern base ending in '*' matches by prefix. It then requires every property key
 * of the pattern to exist in this name with a value that is equal ignoring case, unless the
 * pattern value is '*'. Keys that this name has but the pattern lacks are ignored.
 */
package ch.dunes.util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class ScriptingObjectName implements Serializable, Cloneable {

  private String m_baseName;
  private Properties m_properties;
  private boolean m_exactMatch; // false if the properties end with a '*' wildcard

  public ScriptingObjectName(String value) throws ParseException
  {
    initWithString(value);
  }

  /**
   * Returns baseName of the object name.
   * 
   * @return String
   */
  private String getBaseName()
  {
    return m_baseName;
  }

  /**
   * Returns a property given its key.
   * 
   * @param key
   *          definition..
   * @return the key's value or <code>null</code> if property is not found.
   */
  public String getProperty(String key)
  {
    return m_properties.getProperty(key);
  }

  /**
   * Indicates serving use. True if all object properties are defined. False if
   * the property list ends with a wildcard.
   * 
   * @return boolean
   */
  public boolean isExactMatch()
  {
    return m_exactMatch;
  }

  /**
   * Returns all properties.
   * 
   * @return Properties an alias on internal Properties. Should be read only...
   */
  private Properties getProperties()
  {
    return m_properties;
  }

  /**
   * Test for equality on baseName. MBeanServer implementations can do more
   * advanced check, for example, can use javax.management.QueryExp.
   * 
   * @param value
   *          Object. Should be a String representing the object base name
   * @return boolean
   * @exception NullPointerException
   *              - if the nameValue parameter is null
   * @exception IllegalArgumentException
   *              - if this ObjectName represents non-exact matching object name
   */
  private boolean isMatchingName(String value)
  {
    String baseName;

    if (value == null)
      throw new NullPointerException("value == null");

    // isMatching has already rejected a base name ending in '*' before calling here.
    if (getBaseName().endsWith("*"))
      throw new IllegalArgumentException(
          "Cannot compare non-exact matching object base name");

    // A trailing '*' in the pattern base means a prefix match: "ni*" matches "nimbus" because
    // "nimbus" starts with "ni".
    if (value.endsWith("*"))
    {
      baseName = value.substring(0, value.length() - 1);
      return getBaseName().startsWith(baseName);
    }
    else
      return ObjectCompare.equals(value, m_baseName);
  }

  /**
   * Test for properties matching. Returns false if a key found in
   * otherProperties has no correspondance in properties, and if otherExactMatch
   * is set to true. Otherwise, the method should return if the key's values are
   * the same. The value '*' is treated as an 'Any Star' token: if the value of
   * a key in otherProperties is '*' and exist in properties, we return true. If
   * a key exist in otherProperties but not in properties, and
   * otherExactMatch==true, returns false, if otherExactMatch==false, the key
   * remains unmatched.
   * 
   * @param otherProperties
   *          Properties
   * @param otherExactMatch
   *          boolean
   * @return boolean
   * @exception NullPointerException
   *              - if the otherProperties parameter is null.
   */
  private boolean isMatchingProperties(Properties otherProperties,
      boolean otherExactMatch)
  {
    Enumeration enumeration;
    String key, value;
    Properties tempProp;
    boolean result;

    if (otherProperties == null)
      throw new NullPointerException("otherProp == null");

    // Rules a re a little tricky here
    tempProp = (Properties) otherProperties.clone();
    // Iterates over the pattern's keys and removes each matched one from the copy tempProp, so
    // whatever remains was not matched.
    enumeration = otherProperties.keys();
    while (enumeration.hasMoreElements())
    {
      key = (String) enumeration.nextElement();
      value = (String) otherProperties.get(key);

      // A pattern key missing from this name always makes the result false: with otherExactMatch
      // the method returns at once, and otherwise the key stays in tempProp.
      result = m_properties.getProperty(key) != null;
      if (!result)
      {
        if (otherExactMatch)
          return false;
      }
      else
        // Property found
        if (value.equals("*"))
          tempProp.remove(key);
        else if (value.toUpperCase().equals(
            m_properties.getProperty(key).toUpperCase()))
          tempProp.remove(key);

    }
    // True only when every pattern key matched; an empty pattern property set, as in "nimbus:*",
    // matches any properties.
    return tempProp.size() == 0;
  }

  /**
   * Given a pattern, checks if this ObjectName is part of the pattern. This
   * method checks the base name first and then the properties.
   * 
   * @param valuePatterns
   *          ScriptingObjectName
   * @return boolean Returns true is this ScriptingObjectName match the pattern
   *         name and false otherwise
   * @exception NullPointerException
   *              - if the valuePatterns parameter is null.
   * @exception IllegalArgumentException
   *              - if this ScriptingObjectName represents non-exact matching
   *              object name
   */
  public boolean isMatching(ScriptingObjectName valuePatterns)
  {
    boolean result;

    // Only an exact name with no '*' in its base can be tested; for example, calling isMatching on
    // "nimbus:*" throws IllegalArgumentException.
    if (this.isExactMatch() == false || getBaseName().endsWith("*"))
      throw new IllegalArgumentException(
          "Cannot compare non-exact matching object name");

    // Check baseNames
    result = isMatchingName(valuePatterns.getBaseName());
    // Properties are checked only after the base names match. "nimbus:test=true,type=me" against
    // "nim*:test=*" passes the prefix test and the '*' value, so it matches. Against
    // "nimbus:test=false,type=me" the test value differs, so the result is false.
    if (result)
      result = this.isMatchingProperties(valuePatterns.getProperties(),
          valuePatterns.isExactMatch());
    return result;
  }

  /**
   * The pattern text is parsed first, so a badly formed pattern throws ParseException before any
   * matching.
   */
  public boolean isMatching(String pattern) throws ParseException
  {
    return isMatching(new ScriptingObjectName(pattern));
  }

  /**
   * Manually parse the string value in order to set base name and properties.
   * If a compliance problem create problem with off-the-shelf parsers in the
   * future, try to change this implementation in order to match the BNF
   * specification.
   * 
   * @param value
   *          String
   * @exception ParseException
   */
  private void initWithString(String value) throws ParseException
  {
    int sepPos, equalPos;
    String tempString, key, keyValue;
    StringTokenizer tokenizer;

    m_exactMatch = true;
    m_properties = new Properties();
    // Splits at the first ':'. A null value throws NullPointerException here, and without a ':'
    // the whole text is the base name with no properties.
    sepPos = value.indexOf(':');
    if (sepPos == -1)
      m_baseName = value; // Everything is the base name
    else
    { // Separate base name / other properties
      m_baseName = value.substring(0, sepPos);
      tempString = value.substring(sepPos + 1);
      // StringTokenizer drops empty tokens, so "base:" and "base:a=1,,b=2" parse without error.
      tokenizer = new StringTokenizer(tempString, ",");
      while (tokenizer.hasMoreTokens())
      {
        tempString = tokenizer.nextToken();

        // Is this a 'Any Star' match ?
        if (tempString.equals("*"))
        {
          // '*' is allowed only as the last token, and it marks the name as a non-exact pattern.
          m_exactMatch = false;
          if (tokenizer.hasMoreTokens())
            throw new ParseException(
                "Bad properties formatting, '*' character should be at the end",
                sepPos);
        }
        else
        {
          // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". The error offsets
          // point at the ':' in the text or at the '=' within the token, not within the whole
          // text.
          equalPos = tempString.indexOf('=');
          if (equalPos == -1)
            throw new ParseException("Bad properties formatting", sepPos);
          else
          {
            // A key repeated later in the list overwrites the earlier value when it is put.
            key = tempString.substring(0, equalPos);
            keyValue = tempString.substring(equalPos + 1);
          }
          if (key == null || key.length() == 0)
            throw new ParseException(
                "Bad properties formatting, missing key", equalPos);
          else if (keyValue == null || keyValue.length() == 0)
            throw new ParseException(
                "Bad properties formatting, missing value", equalPos);
          else
            m_properties.put(key, keyValue);
        }
      }
    }
  }

  /**
   * Demonstration: shows the ParseException for a property without '=' and the
   * IllegalArgumentException when a non-exact name is tested. It then prints the match result of
   * one exact name against seven patterns.
   */
  public static void main(String[] args) {
    try {
      ScriptingObjectName name1 = new ScriptingObjectName("nimbus:test=true,type=me");
      ScriptingObjectName name2 = new ScriptingObjectName("nimbus:*");
      ScriptingObjectName name3 = new ScriptingObjectName("ni*:*");
      ScriptingObjectName name4 = new ScriptingObjectName("nimbus:test=false,type=me");
      ScriptingObjectName name5 = new ScriptingObjectName("nimbus:test=false,*");
      ScriptingObjectName name6 = new ScriptingObjectName("nim*:test=true,*");
      ScriptingObjectName name7 = new ScriptingObjectName("nim*:test=*");
      ScriptingObjectName name8 = new ScriptingObjectName("nimbus:test=true,*");

      try {
        new ScriptingObjectName("nimbus:test");
      } catch (Exception e) {
        System.out.println("Mathching tested (0) : " + e);
      }

      try {
        name2.isMatching(name1);
      } catch(Exception e) {
        System.out.println("Mathching tested (1) : " + e);
      }
      System.out.println("Matching (2) : " + name1.isMatching(name2));
      System.out.println("Matching (3) : " + name1.isMatching(name3));
      System.out.println("Matching (4) : " + name1.isMatching(name4));
      System.out.println("Matching (5) : " + name1.isMatching(name5));
      System.out.println("Matching (6) : " + name1.isMatching(name6));
      System.out.println("Matching (7) : " + name1.isMatching(name7));
      System.out.println("Matching (8) : " + name1.isMatching(name8));
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }
}
