/*
 * Holds a source parameter name and a query string, and converts between that pair and one text of
 * the form name|query. The string constructor splits at the first delimiter, and toStringValue
 * joins the two fields back with it.
 */
package ch.dunes.model.type;

import java.io.Serializable;

/**
 * String form : sourceParameterName|OGNL-query
 */
public class DataBinding implements Serializable
{
    public static final String TYPE_VALUE = "__DataBinding";
    public static final long serialVersionUID = 1L;
    public static final char DELIMITER = '|';
    private String sourceParameterName;
    private String ognlQuery;

    public String getOgnlQuery()
    {
        return ognlQuery;
    }

    public void setOgnlQuery(String ognlQuery)
    {
        this.ognlQuery = ognlQuery;
    }

    public String getSourceParameterName()
    {
        return sourceParameterName;
    }

    public void setSourceParameterName(String sourceParameterName)
    {
        this.sourceParameterName = sourceParameterName;
    }

    public DataBinding()
    {
    }

    public DataBinding(String sourceParameterName, String ognlQuery)
    {
        this.sourceParameterName = sourceParameterName;
        this.ognlQuery = ognlQuery;
    }

    /**
     * Splits at the first '|', so the query keeps any later delimiters: "src|a|b" gives source
     * "src" and query "a|b", "src|" gives an empty query, and text without '|' leaves both fields
     * empty. The input must not be null.
     */
    public DataBinding(String stringValue)
    {
        int index = stringValue.indexOf(DELIMITER);
        if (index != -1)
        {
            this.sourceParameterName = stringValue.substring(0, index);
            if (stringValue.length() > (index + 1))
            {
                this.ognlQuery = stringValue.substring(index + 1);
            }
            else
            {
                this.ognlQuery = "";
            }
        }
        else
        {
            this.sourceParameterName = "";
            this.ognlQuery = "";
        }
    }

    public String toString()
    {
        return "DataBinding[" + toStringValue() + "]";
    }

    public String toStringValue()
    {
        return "" + sourceParameterName + "" + DELIMITER + ognlQuery;
    }

    public String toDisplayValue()
    {
        return getSourceParameterName() + " -> " + getOgnlQuery();
    }
}
