/*
 * A ConvertorException subtype whose constructors only forward message and cause, so this failure
 * can be caught on its own.
 */
package ch.dunes.model.type;

public class NotAuthorizedConvertionException extends ConvertorException
{
    public NotAuthorizedConvertionException()
    {
        super();
    }

    public NotAuthorizedConvertionException(String s, Throwable cause)
    {
        super(s, cause);
    }

    public NotAuthorizedConvertionException(String s)
    {
        super(s);
    }

    public NotAuthorizedConvertionException(Throwable cause)
    {
        super(cause);
    }

}
