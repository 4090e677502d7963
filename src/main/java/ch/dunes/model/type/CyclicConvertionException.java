/*
 * A ConvertorException subtype whose four constructors only forward message and cause to the
 * parent, so it can be caught apart from other conversion errors.
 */
package ch.dunes.model.type;

public class CyclicConvertionException extends ConvertorException
{
    private static final long serialVersionUID = 1L;

    public CyclicConvertionException()
    {
        super();
    }

    public CyclicConvertionException(String message)
    {
        super(message);
    }

    public CyclicConvertionException(Throwable cause)
    {
        super(cause);
    }

    public CyclicConvertionException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
