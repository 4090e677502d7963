/*
 * Pairs a parameter name with an optional attribute name and renders them as display text or as an
 * OGNL variable reference.
 */
package ch.dunes.model.type;

import java.io.Serializable;

/**
 * String form : parameterName/derivedAttributeName
 */
public class DynamicLinkedParameter implements Serializable
{
    public static final String TYPE_VALUE = "__LinkedParameter";

    public static final long serialVersionUID = 1L;

    private static final char DELIMITER = '/';

    private String parameterName;
    private String derivedAttributeName;

    public DynamicLinkedParameter()
    {
    }

    public DynamicLinkedParameter(String parameterName, String derivedAttributeName)
    {
        this.parameterName = parameterName;
        this.derivedAttributeName = derivedAttributeName;
    }

    public String toString()
    {
        // Uses '/' between the parts, the same form DynamicLinkedParameterConvertor parses and
        // writes.
        return "DynamicLinkedParameter[" + parameterName + DELIMITER + derivedAttributeName + "]";
    }

    /**
     * @return the parameterName
     */
    public String getParameterName()
    {
        return parameterName;
    }

    /**
     * @return the derivedAttributeName
     */
    public String getDerivedAttributeName()
    {
        return derivedAttributeName;
    }

    public String getDisplayValue()
    {
        return parameterName + " -> " + derivedAttributeName;
    }

    /**
     * Builds a reference to a context variable: ("vm", "name") gives "#vm.name", and a null or
     * empty attribute gives just "#vm". A null parameter name is written as "null".
     */
    public String getOgnlInvocation()
    {
        if (getDerivedAttributeName() != null && getDerivedAttributeName().length() > 0)
        {
            return '#' + getParameterName() + '.' + getDerivedAttributeName();
        }
        else
        {
            return '#' + getParameterName();
        }
    }
}
