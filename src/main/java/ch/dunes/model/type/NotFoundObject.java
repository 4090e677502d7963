/*
 * Placeholder for a value whose text could not be resolved to an object; it keeps the original
 * type name and text so the value can still be written back unchanged.
 */
package ch.dunes.model.type;

import java.io.Serializable;

public class NotFoundObject implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String NOT_FOUND_TITLE = "NOT FOUND";

    private String originalStringRepresentation;
    private String originalType;

    public NotFoundObject(String originalType, String originalStringRepresentation)
    {
        this.originalType = originalType;
        this.originalStringRepresentation = originalStringRepresentation;
    }

    public String getOriginalStringRepresentation()
    {
        return originalStringRepresentation;
    }

    public String getOriginalType()
    {
        return originalType;
    }
}
