/*
 * Describes an attribute derived from a value by an invocation string, with a name, a type and a
 * display name that is either a literal or a resource key. getDerivedValue first tries to obtain
 * an SDK FinderResult: it serializes the value to a URI through the shared TypeConverter and looks
 * it up through the factory. It then asks the factory for the relation named by the invocation.
 * When no FinderResult is obtained, the invocation is evaluated as an expression on the value
 * through Reflector.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.jboss.logging.Logger;

public class TypeDerivedAttribute
{
    private static final Localizator _localizator = new Localizator(TypeDerivedAttribute.class.getClassLoader(), "ch/dunes/model/type/TypeQualifierDescription");

    private String type;

    private String name;

    private String displayName;

    private String invocation;

    public TypeDerivedAttribute(String name, String type, String invocation, String displayName)
    {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.invocation = invocation;
    }

    public String getDisplayName()
    {
        // A leading colon marks a literal, so ':Parent' displays as 'Parent'; any other text is a
        // key looked up in the resource bundle.
        if (displayName.startsWith(":"))
        {
            return displayName.substring(1);
        }

        return _localizator.getResourceString(displayName);
    }

    public String getInvocation()
    {
        return invocation;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public Object getDerivedValue(IObjectFactory objectFactory, Object value) throws InvocationTargetException, ReflectorException
    {
        Object result = null;

        // A null invocation or a null value returns null.
        if (invocation != null && value != null)
        {
            FinderResult finderResult = null;

            if (value instanceof FinderResult == false)
            {
                try
                {
                    String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(value);

                    // Promote as SDK FinderResult
                    String uri = TypeConverter.getSharedConverter().toString(type, value, new ConvertorContext());

                    URI obj = new URI(uri);

                    // The factory must be an IVSOFactory. Any failure here, such as a cast or URI
                    // error, is only logged and leaves finderResult null, so the Reflector path is
                    // used instead.
                    finderResult = (FinderResult) ((IVSOFactory) objectFactory).findForId(obj.getDunesObjectName(), obj.getId(), ConvertorContext.REMOTE_CONTEXT);
                }
                catch (Exception e)
                {
                    Logger.getLogger(getClass())
                            .warn(
                            "Connect convert to URI : " + value);
                }

            }
            else
            {
                finderResult = (FinderResult) value;
            }

            if (finderResult != null)
            {
                try
                {
                    List objects = ((IVSOFactory) objectFactory).findRelation(finderResult.getType(), finderResult.getId(), invocation, ConvertorContext.REMOTE_CONTEXT);

                    // Check if the derived list is a reference or an array
                    if (getType().startsWith("["))
                    {
                        result = objects;
                    }
                    else if (objects.size() > 0)
                    {
                        result = objects.get(0);
                    }
                }
                catch (Exception e)
                {
                    throw new InvocationTargetException(e, "Cannot find realtion '" + invocation + "' on FinderResult '" + finderResult + "'");
                }
            }
            else
            {
                result = Reflector.invokeExpressionOnTarget(invocation, value);
            }
        }

        return result;
    }
}
