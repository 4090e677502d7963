/*
 * Mutable holder for the metadata of one finder attribute: its names, how a value is read from a
 * bean, and flags controlling where it is shown. The constructor sets only the attribute name,
 * display name, bean property and accessor, and makes the description an empty string. Every other
 * field keeps its Java default (null or false) until its setter is called. No getter or setter
 * checks or changes its value.
 */
package ch.dunes.vso.sdk.api;

/**
 * Used to define Finder metadata
 *
 */
public class SDKFinderProperty
{
    private String displayName;
    private String beanProperty;
    /**
     * Accessor path into the bean; it may be nested, and the class stores it only as a string
     * without parsing it.
     */
    private String propertyAccessor;
    /**
     * Typed as Object and never set by the constructor, so it stays null until
     * setPropertyAccessorTree is called; nothing here ties it to propertyAccessor.
     */
    private Object propertyAccessorTree;
    private String attributeName;
    private String description;
    /**
     * Defaults to false, like showInColumn and hidden, so a property created through the
     * constructor is not shown in the description or as a column until these are set.
     */
    private boolean showInDescription;
    private boolean showInColumn;
    /**
     * Stays null unless setPossibleResultType is called, because the constructor does not take it.
     */
    private String possibleResultType;
    private boolean hidden;

    public boolean isShowInDescription()
    {
        return showInDescription;
    }

    public void setShowInDescription(boolean showInDescription)
    {
        this.showInDescription = showInDescription;
    }

    public boolean isShowInColumn()
    {
        return showInColumn;
    }

    public void setShowInColumn(boolean showInColumn)
    {
        this.showInColumn = showInColumn;
    }

    /**
     * Constructor
     * @param attributeName - attribute name
     * @param displayName - the display name of property
     * @param beanProperty - the java bean property to which a reference is kept. can be null.
     * @param propertyAccessor - makes it possible to fetch information provided in a specific bean property.
     *                  The property accessor can be nested, similar to the Unified EL expression language
     *                  used by JSF (<tt>#{foo.bar}</tt>).
     *
     */
    public SDKFinderProperty(String attributeName, String displayName, String beanProperty,
        String propertyAccessor)
    {
        // Accepts null for any of the four arguments without checking; a null beanProperty is
        // documented as allowed.
        this.attributeName = attributeName;
        this.displayName = displayName;
        this.beanProperty = beanProperty;
        this.propertyAccessor = propertyAccessor;
        // Starts as an empty string rather than null, so getDescription returns a non-null value
        // until setDescription passes null.
        this.description = "";
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getBeanProperty()
    {
        return beanProperty;
    }

    public void setBeanProperty(String beanProperty)
    {
        this.beanProperty = beanProperty;
    }

    public String getPropertyAccessor()
    {
        return propertyAccessor;
    }

    public void setPropertyAccessor(String propertyAccessor)
    {
        this.propertyAccessor = propertyAccessor;
    }

    public Object getPropertyAccessorTree()
    {
        return propertyAccessorTree;
    }

    public void setPropertyAccessorTree(Object propertyAccessorTree)
    {
        this.propertyAccessorTree = propertyAccessorTree;
    }

    public String getAttributeName()
    {
        return this.attributeName;
    }

    public void setAttributeName(String attributeName)
    {
        this.attributeName = attributeName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPossibleResultType()
    {
        return possibleResultType;
    }

    public void setPossibleResultType(String possibleResultType)
    {
        this.possibleResultType = possibleResultType;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

}
