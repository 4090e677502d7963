/*
 * Describes a default value as a kind (static or dynamic), a type name and a content string,
 * stored as S|type|content or D|type|content. The string constructor accepts that prefixed form or
 * plain text, and toStringValue always writes the prefixed form, so plain text is normalized on a
 * round trip.
 */
package ch.dunes.model.type;

import java.io.Serializable;

/**
 * Short case : type|String|String : DeriveType | value
 * More complex : type|String|String|... : DeriveType | value
 */
public class DefaultValue implements Serializable
{
    public static final String TYPE_VALUE = "__DefaultValue";
    public static final long serialVersionUID = 1L;
    private static final char STATIC = 'S';
    private static final char DYNAMIC = 'D';

    public static final int TYPE_STATIC = 0;
    public static final int TYPE_DYNAMIC = 1;
    public static final char DELIMITER = '|';

    private int type;
    private String staticType;
    private String contentValue;

    public DefaultValue()
    {
    }

    public DefaultValue(int type, String staticType, String contentValue)
    {
        this.type = type;
        this.staticType = staticType;
        this.contentValue = contentValue;
    }

    public DefaultValue(String stringValue)
    {
        // No type prefix : plain string, "${...}" marks a dynamic value
        if (stringValue.indexOf(DELIMITER) != 1)
        {
            // Removes the first two characters and the last one, so "${host}" gives dynamic
            // content "host"; other text such as "abc" is kept whole as static content. Both get
            // the type name "string".
            if (stringValue.startsWith("${"))
            {
                this.type = TYPE_DYNAMIC;
                this.staticType = "string";
                this.contentValue = stringValue.substring(2, stringValue.length() - 1);
            }
            else
            {
                this.type = TYPE_STATIC;
                this.staticType = "string";
                this.contentValue = stringValue;
            }
            return;
        }

        if (stringValue != null && stringValue.length() > 1)
        {
            // Only 'D' marks a dynamic value; any other first character, including 'S', gives a
            // static one.
            if (stringValue.charAt(0) == DYNAMIC)
            {
                type = TYPE_DYNAMIC;
            }
            else
            {
                type = TYPE_STATIC;
            }
            int start = 2;
            // The type name runs from index 2 up to the next '|', which is required:
            // "D|string|foo" gives type "string" and content "foo", "S|string|" gives empty
            // content, and "S|string" throws IllegalArgumentException.
            int nextDelimiter = stringValue.indexOf(DELIMITER, start);
            if (nextDelimiter == -1)
                throw new IllegalArgumentException("Not a valide String, missing object type delimiter :" + DELIMITER);
            staticType = stringValue.substring(start, nextDelimiter);
            if (stringValue.length() > nextDelimiter)
            {
                contentValue = stringValue.substring(nextDelimiter + 1);
            }
            else
            {
                contentValue = null;
            }
        }
        else
        {
            type = TYPE_DYNAMIC;
            contentValue = null;
        }

    }

    public String toString()
    {
        return "DefaultValue[" + toStringValue() + "]";
    }

    public int getType()
    {
        return type;
    }

    public String getStaticType()
    {
        return staticType;
    }

    public String getContentValue()
    {
        return contentValue;
    }

    /**
     * A value parsed from "${host}" is written as "D|string|host"; a null type name or content
     * appears as the text "null".
     */
    public String toStringValue()
    {
        if (type == TYPE_DYNAMIC)
        {
            return DYNAMIC + "" + DELIMITER + staticType + DELIMITER + contentValue;
        }
        return STATIC + "" + DELIMITER + staticType + DELIMITER + contentValue;
    }

    public void setContentValue(String contentValue)
    {
        this.contentValue = contentValue;
    }

    public void setStaticType(String staticType)
    {
        this.staticType = staticType;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
