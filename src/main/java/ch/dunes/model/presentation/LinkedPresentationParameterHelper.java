/*
 * Resolves the value behind a dynamic linked parameter, using an object factory and a map from
 * parameter names to attributes. getLinkedValue looks up the parameter name in the map. When it is
 * found, the attribute's value is read, a value whose best matching type looks like a domain
 * object type is looked up again by id, and a type-derived attribute is applied if the type
 * converter defines one. When the name is not mapped and the factory is a client factory, the name
 * is instead evaluated as an OGNL expression over session variables and the mapped attribute
 * values. The collection and array variants only reshape what getLinkedValue returns.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.DynamicLinkedParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeDerivedAttribute;
import ch.dunes.util.URI;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import ognl.Ognl;

import org.jboss.logging.Logger;

/**
 * A helper class to resolve the value of a DynamicLinkedParameter.
 */
public class LinkedPresentationParameterHelper {

    /**
     * Once the mapping is found, the value is converted into the derived
     * value. Without a mapping, the parameter name is evaluated as an OGNL
     * expression on a client factory.
     */
    public static Object getLinkedValue(DynamicLinkedParameter dlp, IObjectFactory factory, Map<String, Attribute> outputParameterMapping) {
        final String param = dlp.getParameterName();
        final String derivedAttr = dlp.getDerivedAttributeName();

        // A null result here means the name is not mapped, and control falls through to the OGNL
        // path below.
        final Attribute objectAttribute = outputParameterMapping.get(param);
        if (objectAttribute != null) {
            Object value = null;
            try {
                value = objectAttribute.getValue(factory);
                // value may be already a IDomainObject
                // so transpose it to a URI first...
                if (value != null && (value instanceof FinderResult == false)) {
                    try {
                        String clazzname = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(value);
                        // A type name containing ':' is treated as a domain object type. Its
                        // string form is parsed as a URI, whose object name and id drive
                        // findForId. If any step throws, including the cast to IVSOFactory, a
                        // warning is logged and the original value is kept.
                        if (clazzname != null && clazzname.indexOf(':') != -1) {
                            // we eventually have a DomainObject
                            String stringvalue = TypeConverter.getSharedConverter().toString(clazzname, value);
                            URI dvp = new URI(stringvalue);

                            // reconnect to the domain object : -)
                            value = ((IVSOFactory) factory).findForId(dvp.getDunesObjectName(), dvp.getId(), ConvertorContext.REMOTE_CONTEXT);
                        }
                    } catch (Exception e) {
                        // continue
                        Logger.getLogger(LinkedPresentationParameterHelper.class).warn("Connect convert to URI : " + value);
                    }
                }

                String type = objectAttribute.getType();
                TypeDerivedAttribute tda = TypeConverter.getSharedConverter().getTypeDerivedAttribute(type, derivedAttr);
                // When the type defines no derived attribute of this name, the value is returned
                // as it stands, possibly after the lookup above.
                if (tda == null) {
                    return value;
                }
                Object realval = null;
                // The derived value is computed only when the attribute has an invocation. If that
                // invocation fails, the failure is logged at debug level and null is returned.
                if (tda.getInvocation() != null) {
                    try {
                        realval = tda.getDerivedValue(factory, value);
                    } catch (Exception e) {
                        Logger.getLogger(LinkedPresentationParameterHelper.class).debug("Reflection error on " + dlp, e);
                    }
                } else {
                    realval = value;
                }
                return realval;
            } catch (ConvertorException cex) {
                // After a ConvertorException, value holds whatever was assigned before the
                // failure, which is null if getValue itself threw.
                cex.printStackTrace();
            }
            return value;
        }
        if (factory instanceof IVSOFactoryClient) {
            try {
                // Forces FinderResultComparison to be loaded before the expression runs; if
                // loading fails, the catch below makes the method return null.
                Class.forName(FinderResultComparison.class.getName());
                Object localContext = null;
                Map localvars = new Hashtable();
                localvars.put("__vsoFactory", factory);
                localvars.put("__username", ((IVSOFactoryClient) factory).getUserToken().getUserName());
                localvars.put("__userdisplayname", ((IVSOFactoryClient) factory).getVSOUser().getDisplayName());
                localvars.put("__serverurl", ((IVSOFactoryClient) factory).getConnectionUrl());
                localvars.put("__sessionid", ((IVSOFactoryClient) factory).getSessionID());
                localvars.put("__datetime", new java.util.Date());
                // __date is today at midnight in the default time zone, for example 14:35:12.250
                // becomes 00:00:00.000 on the same day.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                localvars.put("__date", cal.getTime());
                TimeZone tz = TimeZone.getDefault();
                localvars.put("__timezone", tz.getDisplayName());
                // Each attribute is stored under its attribute name, not its map key. The
                // attribute named ":caller" becomes the OGNL root object instead of a variable,
                // and attributes with null values are not stored.
                String[] keys = outputParameterMapping.keySet().toArray(new String[outputParameterMapping.size()]);
                for (int i = 0; i < keys.length; i++) {
                    Attribute attr = outputParameterMapping.get(keys[i]);
                    if (attr.getName().equals(":caller")) {
                        localContext = attr.getValue(factory);
                        continue;
                    }
                    Object value = attr.getValue(factory);
                    if (value != null) {
                        localvars.put(attr.getName(), value);
                    }
                }

                // Without a caller, an empty Object serves as the root, so expressions can still
                // reach the variables, for example "#__username".
                if (localContext == null) {
                    localContext = new Object();
                }
                return Ognl.getValue(param, localvars, localContext);
            } catch (Exception e) {
                // Any failure, including in the session getters, is printed and the method returns
                // null.
                e.printStackTrace();
            }

        }
        return null;
    }


    /**
     * Normalises the value to a Vector: array elements are copied in order, collection elements
     * are added, a single value is wrapped, and null gives an empty Vector.
     */
    public static Collection getLinkedValueAsCollection(DynamicLinkedParameter dlp, IObjectFactory factory, Hashtable<String, Attribute> outputParameterMapping) {

        Vector c = new Vector();

        Object value = getLinkedValue(dlp, factory, outputParameterMapping);
        if (value instanceof java.lang.Object[]) {
            Object[] values = (Object[]) value;
            Collections.addAll(c, values);
        } else if (value instanceof Collection) {
            c.addAll((Collection) value);
        } else if (value != null) {
            c.add(value);
        }
        return c;
    }

    /**
     * Only a Collection is converted, for example a List of 3 items becomes an Object[3]. Arrays,
     * single values and null are returned unchanged.
     */
    public static Object getLinkedValueAsArray(DynamicLinkedParameter dlp, IObjectFactory factory, Map<String, Attribute> outputParameterMapping) {

        Object value = getLinkedValue(dlp, factory, outputParameterMapping);
        if (value instanceof Collection) {
            Vector v = new Vector();
            v.addAll((Collection) value);
            Object[] array = new Object[v.size()];
            v.toArray(array);
            return array;
        }
        return value;
    }


}
