/*
 * Checked DunesServerException thrown by AuthorizationReference when loading authorized or related
 * objects fails. It carries either its own message or the factory or URI exception that caused it.
 */
package ch.dunes.model.authorization;

import ch.dunes.util.DunesServerException;

/**
 * This exception is thrown if there are problems when fetching relation
 * based on authorization references.
 */
public class AuthorizationReferenceException extends DunesServerException
{


    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of <code>AuthorizationReferenceException</code> without detail message.
     */
    public AuthorizationReferenceException()
    {

    }


    /**
     * Constructs an instance of <code>AuthorizationReferenceException</code> with the specified detail message and cause.
     * @param msg the detail message.
     * @param cause the cause.
     */
    public AuthorizationReferenceException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public AuthorizationReferenceException(String msg)
    {
        super(msg);
    }

    public AuthorizationReferenceException(Throwable cause)
    {
        // Only the cause is kept; the message argument is passed as null.
        super(null, cause);
    }
}
