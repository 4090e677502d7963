/*
 * Holds one workflow binding element: a typed value with a local name, an export name, a
 * description and a not-bound flag. It presents the same fields through three views: its own
 * getters, Bindable and IParameter. Under Bindable the bind name is the local name and the bind
 * variable is the export name. Under IParameter the name is again the local name. Renaming through
 * any view therefore changes one shared field.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IParameter;

/**
 * This class represents a binding element.
 */
public class BindingElement implements Cloneable,Bindable,IParameter
{
  // local name of the binding element
  private String localName;
  
  // export name of the binding element
  private String exportName;
  
  // type of the binding element
  private String type;
  
  // description
  private String description;
  
  /**
   * Defaults to false; neither constructor sets it.
   */
  private boolean explicitlyNotBound;

  
  /**
   * Sets only the type and leaves both names null.
   */
  public BindingElement(String type)
  {
    this( null, null, type );
  }
  
  
  /**
   * Assigns through the setters rather than the fields, so a subclass that overrides them also
   * sees the construction values.
   */
  public BindingElement(String localName, String exportName, String type)
  {
    super();
    setLocalName(localName);
    setExportName(exportName);
    setType(type);
  }
  
  /**
   * @return Returns the exportName.
   */
  public String getExportName()
  {
    return exportName;
  }
  
  /**
   * @param exportName The exportName to set.
   */
  public void setExportName(String exportName)
  {
    this.exportName = exportName;
  }
  
  /**
   * @return Returns the localName.
   */
  public String getLocalName()
  {
    return localName;
  }
  
  /**
   * @param localName The localName to set.
   */
  public void setLocalName(String localName)
  {
    this.localName = localName;
  }
  
  /**
   * @return Returns the type.
   */
  public String getType()
  {
    return type;
  }
  
  /* (non-Javadoc)
   * @see ch.dunes.model.IParameter#setType(java.lang.String)
   */
  public void setType(String type)
  {
    this.type = type;
  }
  
  

  
  
  /**
   * @return Returns the description.
   */
  public String getDescription()
  {
    return description;
  }
  
  /**
   * @param description The description to set.
   */
  public void setDescription(String description)
  {
    this.description = description;
  }
  

  
  
  
  /**
   * @return Returns the explicitlyNotBound.
   */
  public boolean isExplicitlyNotBound()
  {
    return explicitlyNotBound;
  }
  
  /**
   * @param explicitlyNotBound The explicitlyNotBound to set.
   */
  public void setExplicitlyNotBound(boolean explicitlyNotBound)
  {
    this.explicitlyNotBound = explicitlyNotBound;
  }
  
  /**
   * Builds the copy through the type-only constructor instead of super.clone, so the result is
   * always a plain BindingElement even when called on a subclass. All five fields are copied and
   * the immutable String values are shared.
   */
  public Object clone()
  {
    final BindingElement be = new BindingElement(getType());
    be.setDescription(getDescription());
    be.setExportName(getExportName());
    be.setLocalName(getLocalName());
    be.setExplicitlyNotBound(isExplicitlyNotBound());
    return be;
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#getBindName()
   */
  public String getBindName()
  {
    // Bind name and local name are the same field, so setBindName, setName and setLocalName are
    // interchangeable.
    return getLocalName();
  }

  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#getBindVariable()
   */
  public String getBindVariable()
  {
    // The bind variable is stored as the export name; setBindVariable writes exportName in the
    // same way.
    return getExportName();
  }

  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#setBindVariable(java.lang.String)
   */
  public void setBindVariable(String bindVariable)
  {
    setExportName(bindVariable);    
  }

  /* (non-Javadoc)
   * @see ch.dunes.model.workflow.Bindable#setBindName(java.lang.String)
   */
  public void setBindName(String bindName)
  {
    setLocalName(bindName);
  }



  /* (non-Javadoc)
   * @see ch.dunes.model.IParameter#setName(java.lang.String)
   */
  public void setName(String name)
  {
    setLocalName(name);
    
  }


  /* (non-Javadoc)
   * @see ch.dunes.model.IParameter#getName()
   */
  public String getName()
  {
    return getLocalName();
  }
}
