/*
 * Evaluates OGNL expressions against a variable map built on each call. The map holds session
 * details from the factory, the current date and time, and the caller's parameters, with Attribute
 * entries resolved to their values. The string overload parses and then delegates to the parsed
 * overload, which callers can use directly to avoid parsing the same expression again. Variables
 * are reached in expressions as #name, with a RootOgnlContext as the root object.
 */
package ch.dunes.model.type;

import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.ognl.RootOgnlContext;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import ognl.Ognl;
import ognl.OgnlException;

public class OgnlInvoker
{
    /**
     * Takes either an Attribute or other in the parameter map and resolve it to
     * an OGNL context for the expression to be resolved...
     *
     * @param expression  Ognl expression
     * @param factory     The IObjectFactory to use for attribute resolution and context population
     * @param parameters  Map of the additional parameters
     * @param passwordHid Not used
     *
     * @return Object content of the Ognl expression and parameters
     */
    public static Object getValue(String expression, IObjectFactory factory, Map<String, ?> parameters, boolean passwordHid, ConvertorContext context)
                    throws ValueConvertionException, OgnlException, RemoteException,
                    ConvertorException,
                    DunesServerException
    {
        Object ognlExpression = Ognl.parseExpression(expression);
        return getValue(ognlExpression, factory, parameters, passwordHid, context);
    }

    /**
     * Takes either an Attribute or other in the parameter map and resolve it to
     * an OGNL context for the expression to be resolved...
     *
     * @param ognlExpression Parsed Ognl expression
     * @param factory        The IObjectFactory to use for attribute resolution and context population
     * @param parameters     Map of the additional parameters
     * @param passwordHid    Not used
     *
     * @return Object content of the Ognl expression and parameters
     */
    public static Object getValue(Object ognlExpression, IObjectFactory factory, Map<String, ?> parameters, boolean passwordHid, ConvertorContext context)
                    throws ValueConvertionException,
                    ConvertorException,
                    RemoteException,
                    DunesServerException,
                    OgnlException
    {
        if (ognlExpression == null)
        {
            return null; // can't evaluate ognl for that
        }

        Map<String, Object> vars = new Hashtable<String, Object>();
        // A non-null factory must also be an IVSOFactoryClient, or the casts below fail; without a
        // factory the session variables are simply absent.
        if (factory != null)
        {
            vars.put("__vsoFactory", factory);
            vars.put("__username", ((IVSOFactoryClient) factory).getUserToken().getUserName());
            vars.put("__userdisplayname", ((IVSOFactoryClient) factory).getVSOUser().getDisplayName());
            vars.put("__serverurl", ((IVSOFactoryClient) factory).getConnectionUrl());
            vars.put("__sessionid", ((IVSOFactoryClient) factory).getSessionID());
        }

        // fill in the usefull variables
        vars.put("__datetime", new Date());
        // __date is today at midnight in the default time zone, unlike __datetime, which keeps the
        // current time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        vars.put("__date", cal.getTime());
        vars.put("__timezone", TimeZone.getDefault().getDisplayName());

        // Parameters are added after the built-in variables, so a parameter with the same name,
        // such as "__date", replaces it.
        if (parameters != null)
        {
            Iterator<String> iter = parameters.keySet().iterator();
            while (iter.hasNext())
            {
                String var = iter.next();
                Object o = parameters.get(var);
                if (o instanceof Attribute)
                {
                    Object params = null;
                    try
                    {
                        // A failing fetch is printed and treated as no value, so one bad attribute
                        // does not stop the evaluation.
                        params = ((Attribute) o).fetchValue(factory, context);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Null and NullObject results are left out, so the variable is undefined in
                    // the expression rather than null; a Hashtable would also reject a null value.
                    if (params != null && !(params instanceof TypeConverter.NullObject))
                        vars.put(var, params);
                }
                else if (o != null)
                    vars.put(var, o);
            }
        }

        // vars becomes the OGNL context, which is why its entries are reached with the # prefix.
        return Ognl.getValue(ognlExpression, vars, new RootOgnlContext());
    }
}
