/*
 * Models a single workflow condition on one variable and turns it into a boolean script
 * expression. The comparator is a numeric string. For string, path, number, date, boolean and Task
 * types it is the index of a label in the array getPossibleComparison returns for that type, and
 * createScriptComparisonValue uses the same index to pick the expression. getScriptComparison
 * feeds the four stored fields into that static builder. The class also acts as a Bindable whose
 * bind name is always result and whose bind variable is the tested variable.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.type.TypeConverter;

import java.util.Date;

/**
 * This class represents a condition element.
 */
public class ConditionElement implements Cloneable,Bindable
{
  /**
   * Equal comparator.
   */
  public static final String CMP_EQUAL = "0";
  
  /**
   * Not equal comparator. 
   */
  public static final String CMP_NOT_EQUAL = "1";
  
  /**
   * Greater comparator. 
   */
  public static final String CMP_GREATER = "2";
  
  /**
   * Greater or equal comparator. 
   */
  public static final String CMP_GREATER_OR_EQUAL = "3";
  
  /**
   * Smaller comparator. 
   */
  public static final String CMP_SMALLER = "4";
  
  /**
   * Smaller or equal comparator. 
   */
  public static final String CMP_SMALLER_OR_EQUAL = "5";
  
  /**
   * Local variable name.
   */
  private String variable;
  
  /**
   * Local variable type.
   */
  private String type;
  
  /**
   * Comparator used to compare.
   */
  private String comparator;
  
  /**
   * Value to compare.
   */
  private String comparison;
  
  /**
   * String comparators.
   */
  private static final String[] _stringComparators =
  new String[]{
    "equals",
    "contains",
    "match",
    "is defined"
  };
  
  /**
   * Number comparators.
   */
  private static final String[] _numberComparators =
  new String[]{
    "equals",
    "different",
    "greater",
    "smaller",
    "is defined",
    "greater or equals",
    "smaller or equals"
  };
  
  /**
   * Date comparators.
   */
  private static final String[] _dateComparators =
  new String[]{
    "same day",
    "different",
    "before",
    "after",
    "is defined"
  };
  
  /**
   * Boolean comparators.
   */
  private static final String[] _booleanComparators =
  new String[]{
    "is true",
    "is false"
  };
  
  /**
   * Object comparators.
   */
  private static final String[] _objectComparators =
  new String[]{
    "is defined"
  };
  
  /**
   * Task comparators.
   */
  private static final String[] _taskComparators =
  new String[]{
    "state is",
    "is defined"
  };

  /**
   * This method returns a list of possible comparisons for a given type.
   * 
   * @param type The type.
   * @return An array containing the possible comparisons.
   */
  public static String[] getPossibleComparison(String type)
  {
    // A null type gets a one-element array holding an empty string rather than null. Matching is
    // case-insensitive, and string and path share one list. Any unrecognised type falls back to
    // the single is-defined label. The static arrays themselves are returned, so a caller that
    // writes into one changes it for every later caller.
    if (type == null)
    {
      return new String[]{""};
    }
    
    if (type.equalsIgnoreCase("string"))
    {
      return _stringComparators;
    }
    if (type.equalsIgnoreCase("path"))
    {
      return _stringComparators;
    }
    if (type.equalsIgnoreCase("date"))
    {
      return _dateComparators;
    }
    if (type.equalsIgnoreCase("number"))
    {
      return _numberComparators;
    }
    if (type.equalsIgnoreCase("boolean"))
    {
      return _booleanComparators;
    }
    if (type.equalsIgnoreCase("Task"))
    {
      return _taskComparators;
    }
    
    return _objectComparators;
  }
  
  
  /**
   * This method creates a script value for a given condition element.
   */
  public static String createScriptComparisonValue(String variable, String type, String comparator, String comparison)
  {
    // A null variable skips every branch and yields the literal true; a null type below does the
    // same.
    if (variable != null)
    {
      // parse comparator
      int comparison_int = -1;
      try
      {
        // A null or non-numeric comparator leaves comparison_int at -1, which every typed switch
        // sends to its default of false. Only the data finder branch further down reads the raw
        // comparator string.
        comparison_int = Integer.parseInt(comparator);
      }
      catch(Exception ex)
      {
      }
      
      // The comparison text goes into the script as is. The string, path and Task branches wrap it
      // in double quotes; the number branch does not.
      String value = comparison;

      
      // handling depending on type
      if (type == null)
      {
        return "true";
      }
      
      if (type.equalsIgnoreCase("string"))
      {
        switch(comparison_int)
        {
          case 0 : // equals
            // Example: variable name, comparator 0 and value Bob give (name == "Bob").
            return new StringBuilder().append("(").append(variable).append(" ").append("==").append(" \"").append(value).append("\"").append(")").toString();
            
          case 1:  // contains
            // Example: value ab gives (s.indexOf( "ab" ) != -1), which is true when ab occurs
            // anywhere in s.
            return new StringBuilder().append("(").append(variable).append(".").append("indexOf(").append(" \"").append(value).append("\"").append(" ) != -1").append(")").toString();
            
          case 2:  // matches
            return new StringBuilder().append("(").append(variable).append(".").append("match(").append(" \"").append(value).append("\"").append(" ) != null").append(")").toString();
            
          case 3:  // is defined
            return new StringBuilder().append("(").append(variable).append(" ").append("!= null").append(")").toString();
            
          default:
          return "false";
        }
      }
      
      if (type.equalsIgnoreCase("path"))
      {
        switch(comparison_int)
        {
          case 0 : // equals
            return new StringBuilder().append("(").append(variable).append(" ").append("==").append(" \"").append(value).append("\"").append(")").toString();
            
          case 1 : // contains
            return new StringBuilder().append("(").append(variable).append(".").append("indexOf(").append(" \"").append(value).append("\"").append(" ) != -1").append(")").toString();
            
          case 2:  // matches
            return new StringBuilder().append("(").append(variable).append(".").append("match(").append(" \"").append(value).append("\"").append(" ) != null").append(")").toString();
            
          case 3:  // is defined
            return new StringBuilder().append("(").append(variable).append(" ").append("!= null").append(")").toString();
            
          default:
          return "false";
        }
      }
      
      if (type.equalsIgnoreCase("number"))
      {
        switch(comparison_int)
        {
          case 0 : // equals
            // Example: variable count, comparator 2 and value 5 give (count > 5). The value is
            // unquoted, so it must already be valid script for a number.
            return new StringBuilder().append("(").append(variable).append(" ").append("==").append(" ").append(value).append(")").toString();
          case 1:  // different
            return new StringBuilder().append("(").append(variable).append(" ").append("!=").append(" ").append(value).append(")").toString();
          case 2:  // greater
            return new StringBuilder().append("(").append(variable).append(" ").append(">").append(" ").append(value).append(")").toString();
          case 3:  // smaller
            return new StringBuilder().append("(").append(variable).append(" ").append("<").append(" ").append(value).append(")").toString();
          case 4:  // is defined
            // The is-defined case ignores the value and tests only that the variable is non-null.
            return new StringBuilder().append("(").append(variable).append(" ").append("!= null").append(")").toString();
          case 5:  // greater or equals
            return new StringBuilder().append("(").append(variable).append(" ").append(">=").append(" ").append(value).append(")").toString();
          case 6:  // smaller or equals
            return new StringBuilder().append("(").append(variable).append(" ").append("<=").append(" ").append(value).append(")").toString();
          default:
          return "false";
        }
      }
      
      if (type.equalsIgnoreCase("date"))
      {
        // val stays 0 when conversion fails for any reason, including a null result whose getTime
        // throws inside the try. The stack trace is printed and the expression is still built
        // against 0.
        long val = 0L;
        try
        {
          final Date d = (Date)TypeConverter.getSharedConverter().toObject("date", value, null);
          val =  d.getTime();
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }

        // Dates are compared as milliseconds since the epoch. Comparator 2 with a value that
        // converts to 1000 ms gives (d.getTime() < 1000), meaning d lies before that instant.
        switch(comparison_int)
        {
          case 0 : // equals
            return new StringBuilder().append("(").append(variable).append(".").append("getTime() == ").append(val).append(")").toString();
          case 1:
            return new StringBuilder().append("(").append(variable).append(".").append("getTime() != ").append(val).append(")").toString();
          case 2:
            return new StringBuilder().append("(").append(variable).append(".").append("getTime() < ").append(val).append(")").toString();
          case 3:
            return new StringBuilder().append("(").append(variable).append(".").append("getTime() > ").append(val).append(")").toString();
          case 4:  // is defined
            return new StringBuilder().append("(").append(variable).append(" ").append("!= null").append(")").toString();
          default:
          return "false";
        }
      }
      
      if (type.equalsIgnoreCase("boolean"))
      {
        // The comparison value is ignored here; comparator 0 on variable flag gives (flag ==
        // true).
        switch(comparison_int)
        {
          case 0 : // is true
            return new StringBuilder().append("(").append(variable).append(" == true").append(")").toString();
            
          case 1:  // is false
            return new StringBuilder().append("(").append(variable).append(" == false").append(")").toString();
            
          default:
          return "false";
        }
      }
      
      if (type.equalsIgnoreCase("Task"))
      {
        switch(comparison_int)
        {
          // The null test comes first so the state access is short-circuited for a missing task.
          // Value done gives ( ( t != null ) && t.state == "done").
          case 0 : 
            // has state
            return new StringBuilder().append("( ( ").append(variable).append(" != null").append(" ) && ").append(variable).append(".").append("state == \"").append(value).append("\"").append(")").toString();
            
          case 1: 
            // is defined
            return new StringBuilder().append("(").append(variable).append(" ").append(" != null ").append(")").toString();
            
          default:
          return "false";
        }
      }
      
      // case datafinder result
      if (type.indexOf(':') != -1)
      {
        // Any type containing a colon is treated as a data finder result. A null comparator or
        // comparator 0 tests only presence; any other comparator is an attribute name, not an
        // index.
        if (comparator ==  null || comparator.equals(CMP_EQUAL))
        {
          return new StringBuilder().append("(").append(variable).append(" ").append(" != null ").append(")").toString();
        }
        else
        {
          value = "\""+value+"\"";
          // The quoted value is replaced here, so a null comparison never reaches the script as
          // the word null inside quotes.
          if (comparison == null || comparison.equals("__NULL__"))
          {
            value = "null";
          }
          // Example: variable r, comparator name and comparison abc give ( ( r != null ) &&
          // r._finderResultAttribute("name") == "abc").
          return new StringBuilder().append("( ( ").append(variable).append(" != null").append(" ) && ").append(variable).append(".").append(TO_FINDER_RESULT_METHOD).append("(\"").append(comparator).append("\") == ").append(value).append(")").toString();
        }
      }
      
      // unsupported
      switch(comparison_int)
      {
        default:
          // Every remaining type ignores both comparator and comparison and yields only a non-null
          // test on the variable.
          return new StringBuilder().append("(").append(variable).append(" ").append(" != null ").append(")").toString();
      }
      
    }
    return "true";
  }
  
  
  /**
   * Name of the method to extract the attribute in case of an object coming from a data finder.
   */
  public static final String TO_FINDER_RESULT_METHOD = "_finderResultAttribute";
  

  
  /**
   * This method creates a script value for this condition element.
   */
  public String getScriptComparison()
  {
    // Rebuilt from the current fields on every call; nothing is cached, so setter changes take
    // effect at once.
    return createScriptComparisonValue(getVariable(), getType(), getComparator(), getComparison());
  }


  /**
   * @return Returns the comparator.
   */
  public String getComparator()
  {
    return comparator;
  }
  
  /**
   * @param comparator The comparator to set.
   */
  public void setComparator(String comparator)
  {
    this.comparator = comparator;
  }
  
  /**
   * @return Returns the comparison.
   */
  public String getComparison()
  {
    return comparison;
  }
  
  /**
   * @param comparison The comparison to set.
   */
  public void setComparison(String comparison)
  {
    this.comparison = comparison;
  }
  
  /**
   * @return Returns the variable.
   */
  public String getVariable()
  {
    return variable;
  }
  
  /**
   * @param variable The variable to set.
   */
  public void setVariable(String variable)
  {
    this.variable = variable;
  }
  
  /**
   * @return Returns the type.
   */
  public String getType()
  {
    return type;
  }
  
  /**
   * @param type The type to set.
   */
  public void setType(String type)
  {
    this.type = type;
  }
  
  
  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  public Object clone()
  {
    // Copies the four condition fields into an instance made by the implicit no-argument
    // constructor. The Bindable-only setters keep no state, so nothing else needs copying.
    final ConditionElement ce = new ConditionElement();
    ce.setComparator(getComparator());
    ce.setComparison(getComparison());
    ce.setType(getType());
    ce.setVariable(getVariable());
    return ce;
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#getBindName()
   */
  public String getBindName()
  {
    // Fixed value; setBindName ignores its argument, so the bind name is always result.
    return "result";
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#setBindName(java.lang.String)
   */
  public void setBindName(String bindName)
  {
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#getBindVariable()
   */
  public String getBindVariable()
  {
    // The bind variable is the tested variable, so setBindVariable and setVariable write the same
    // field.
    return getVariable();
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#getDescription()
   */
  public String getDescription()
  {
    // No description is stored: this always returns null and setDescription discards its argument.
    return null;
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#setBindVariable(java.lang.String)
   */
  public void setBindVariable(String bindVariable)
  {
    setVariable(bindVariable);
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#setExplicitlyNotBound(boolean)
   */
  public void setExplicitlyNotBound(boolean xx)
  {
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#isExplicitlyNotBound()
   */
  public boolean isExplicitlyNotBound()
  {
    // The not-bound flag is not stored either; setExplicitlyNotBound discards its argument and
    // this always returns false.
    return false;
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#setDescription(java.lang.String)
   */
  public void setDescription(String description)
  {
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return "ConditionElement : ["+getType()+" - "+getBindName()+" : "+getBindVariable();
  }


}
