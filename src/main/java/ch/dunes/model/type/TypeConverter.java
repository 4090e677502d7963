/*
 * Maps model type names to convertor objects that turn string values into objects and back, and
 * maps Java classes back to type names. One shared instance is built on first use. Its constructor
 * registers the built-in convertors and class mappings, then loads qualifier descriptions from an
 * XML resource on the classpath. Type names are matched ignoring case through a lowercased
 * convertor table, while a second list keeps the names as they were registered so they can be
 * listed. Qualifier and derived-attribute queries read the description table, which SDK types can
 * extend at run time through registerSDKQualifiers.
 */
package ch.dunes.model.type;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.fileattachment.MimeAttachmentConverter;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.qualifier.TQAutostart;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.model.type.qualifier.TQWebRendering;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.PluginTrigger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

public class TypeConverter
{
    protected static Logger log = Logger.getLogger(TypeConverter.class);

    /**
     * Marker written in place of a null or NullObject value by toString; toObject turns it back
     * into NULL_OBJECT.
     */
    public final static String NULL_VALUE = "__NULL__";

    /**
     * Shared instance that toObject returns for null or NULL_VALUE input; every NullObject equals
     * every other, so callers can test with equals as well as identity.
     */
    public final static NullObject NULL_OBJECT = new NullObject();
    /**
     * Text that toDisplayValue returns for a null value or one equal to NULL_VALUE.
     */
    public final static String NOT_SET_VALUE = "Not set";
    /**
     * Same name under which the constructor registers TriggerConvertor and maps PluginTrigger.
     */
    public final static String TRIGGER_TYPE_NAME = "Trigger";

    private static TypeConverter _sharedConverter;

    /**
     * The first call builds the instance, which runs every built-in registration and the XML load;
     * later calls return that same object, so registrations made through it are seen by every
     * caller.
     */
    public static synchronized TypeConverter getSharedConverter()
    {
        if (_sharedConverter == null)
        {
            _sharedConverter = new TypeConverter();
        }

        return _sharedConverter;
    }

    /**
     * Convertors keyed by lowercased type name; every lookup lowercases first, so 'Date' and
     * 'date' reach the same entry.
     */
    private Hashtable<String, Convertor> m_typeConvertorTable = new Hashtable<String, Convertor>();
    /**
     * Type names in their original case and in registration order; the getAvailable*Types methods
     * walk this list and look each name up in the lowercased table.
     */
    private Vector<String> m_types = new Vector<String>();
    /**
     * For each Java class, the Finders naming a type for it, in registration order; String and
     * Character both map to 'string', and Object[] and Vector both map to 'Array'.
     */
    private Hashtable<Class, List<Finder>> m_classMap = new Hashtable<Class, List<Finder>>();

    /*
    * Get Type qualifier hashtable
    */
    private Hashtable<String, TypeQualifierDescription> qualifierDescriptionTable = new Hashtable<String, TypeQualifierDescription>();

    /**
     * Private Type constructor
     */
    private TypeConverter()
    {
        // The first failing registration skips all later ones in this block and is logged, and
        // construction still goes on to load the qualifier descriptions.
        try
        {
            /*********************************************************************************************************************************************
             * TYPE Convertor registration ===========================
             *******************************************************/
            /* register simple String Type as String */
            registerConvertor("string", StringConvertor.class);
            registerTypeMapping(new Finder("string"), String.class);
            registerTypeMapping(new Finder("string"), Character.class);

            /* register Boolean Type as Boolean */
            registerConvertor("boolean", BooleanConvertor.class);
            registerTypeMapping(new Finder("boolean"), Boolean.class);

            /* register number */
            registerConvertor("number", NumberConvertor.class);
            registerTypeMapping(new Finder("number"), Number.class);

            // SecureString, Text, Regexp and Path get convertors but no class mapping, so they are
            // reached only by naming the type, never by class lookup; Regexp reuses the plain
            // string convertor.
            registerConvertor("SecureString", SecureStringConvertor.class);
            registerConvertor("Text", TextConvertor.class);

            registerConvertor("Regexp", StringConvertor.class);
            registerConvertor("Path", PathConvertor.class);

            registerConvertor("Date", DateConvertor.class);
            registerTypeMapping(new Finder("Date"), Date.class);

            registerConvertor("Array", ArrayConvertor.class);
            // Both object arrays and Vectors resolve to Array, and getConvertor also routes any
            // name starting with Array/ to this convertor.
            registerTypeMapping(new Finder("Array"), Object[].class);
            registerTypeMapping(new Finder("Array"), Vector.class);

            registerConvertor("Properties", PropertiesConvertor.class);
            registerTypeMapping(new Finder("Properties"), Hashtable.class);

            registerConvertor("LdapGroup", LdapGroupConvertor.class);
            registerTypeMapping(new Finder("LdapGroup"), LdapGroup.class);

            registerConvertor("LdapUser", LdapUserConvertor.class);
            registerTypeMapping(new Finder("LdapUser"), LdapUser.class);

            registerConvertor("Credential", CredentialConverter.class);
            registerTypeMapping(new Finder("Credential"), UserToken.class);

            registerConvertor("RecurrencePattern", RecurrencePatternConvertor.class);
            registerTypeMapping(new Finder("RecurrencePattern"), RecurrencePattern.class);

            // Generic SDK support
            registerConvertor("FinderResult", URIConvertor.class);
            // SDK finder results are serialized by URIConvertor; registerForURIConversion pairs
            // other classes with the same convertor.
            registerTypeMapping(new Finder("FinderResult"), FinderResult.class);

            // Registration of MimeAttachment Mapping
            registerConvertor("MimeAttachment", MimeAttachmentConverter.class);
            registerTypeMapping(new Finder("MimeAttachment"), MimeAttachment.class);

            // Generic SDK Convertor support
            registerConvertor("Any", AnyConvertor.class);
            // Any and void have convertors but no class mapping, so getBestMatchingTypeForClass
            // never yields them.
            registerConvertor("void", VoidConvertor.class);
            registerConvertor("Trigger", TriggerConvertor.class);
            registerTypeMapping(new Finder("Trigger"), PluginTrigger.class);
        }
        catch (Exception e)
        {
            log.error("Cannot register Type convertor ", e);
        }

        // Runs even when a registration above failed, so qualifier lookups still have their
        // descriptions.
        loadBaseTypeDescription();
    }

    /**
     * Init QualifierDescription Hastable from XML file
     */
    private void loadBaseTypeDescription()
    {
        XmlTypeQualifierDescriptionReader reader = new XmlTypeQualifierDescriptionReader();
        // The leading slash makes the resource path absolute on the classpath.
        reader.parseWithResource("/ch/dunes/model/type/TypeQualifierDescription.xml");
        qualifierDescriptionTable = reader.getQualifierDescriptionTable();
    }

    /*********************************************************
     * 															 *
     * 	     	Type XML Descriptor methods 					 *
     * 															 *
     *********************************************************/

    /**
     * Get All Type qualifier for Type
     *
     * @param typeName
     */
    public TypeQualifier[] getAvailableTypeQualifierForType(String typeName)
    {
        // Lowercasing means the presentation names below and the table keys are compared in lower
        // case; a null typeName throws NullPointerException here.
        Vector vector = new Vector();

        typeName = typeName.toLowerCase();

        // The three presentation pseudo-types get fixed qualifier sets and never consult the
        // description table.
        if (typeName.equals("__presentationgroup") == true)
        {
            vector.add(new TQNotVisibleEditor());
            vector.add(new TQVisibleEditor());
        }
        else if (typeName.equals("__presentationstep") == true)
        {
            vector.add(new TQNotVisibleEditor());
            vector.add(new TQVisibleEditor());
        }
        else if (typeName.equals("__presentationroot") == true)
        {
            vector.add(new TQAutostart());
            vector.add(new TQWebRendering());
        }
        else
        {
            String elementType = null;

            // For 'Array/ns:Elem', lowercased to 'array/ns:elem', elementType becomes 'ns:elem'
            // and the array's own qualifiers come from the 'array' entry; a bare 'Array/' leaves
            // elementType null.
            if (typeName.startsWith("Array/".toLowerCase()))
            {
                if (typeName.length() > "Array/".length())
                {
                    elementType = typeName.substring("Array/".length());
                }

                typeName = "Array".toLowerCase();
            }

            appendTypeQualifierForType(vector, typeName, false);

            // Element qualifiers are added only when the element type contains a colon, and only
            // those valid inside an array; 'array/string' returns just the array qualifiers.
            if (elementType != null && elementType.indexOf(':') != -1)
            {
                appendTypeQualifierForType(vector, elementType, true);
            }
        }

        // An unknown type yields an empty array rather than null.
        TypeQualifier[] typeQualifier = new TypeQualifier[vector.size()];

        vector.toArray(typeQualifier);

        return typeQualifier;
    }

    /**
     * Append Type qualifier to typeQualifierList
     * Only if the type qualifier can be used in present context
     *
     * @param typeQualifierList
     * @param typeName
     * @param isAnArray
     */
    private void appendTypeQualifierForType(Vector<TypeQualifier> typeQualifierList, String typeName, boolean isAnArray)
    {
        // The name is used exactly as passed; getAvailableTypeQualifierForType always lowercases
        // it first, and an unknown name adds nothing.
        TypeQualifierDescription typedescription = qualifierDescriptionTable.get(typeName);

        if (typedescription != null)
        {
            for (String quallifierName : typedescription.getQualifierNames())
            {
                // Names are resolved through the default factory; a name it cannot resolve is
                // logged and skipped instead of failing the whole lookup.
                TypeQualifier typeQualifier = TypeQualifierFactory.getDefaultFactory().getTypeQualifier(quallifierName);

                if (typeQualifier != null)
                {
                    // if not an array then return valid
                    boolean getIt = (isAnArray) ? typeQualifier.isValidInArray() : true;

                    // The contains check relies on TypeQualifier equality, so a qualifier already
                    // added for the array type is not repeated for its element type.
                    if (typeQualifierList.contains(typeQualifier) == false && getIt == true)
                    {
                        typeQualifierList.add(typeQualifier);
                    }
                }
                else
                {
                    log.warn("Missing TypeQualifier : " + quallifierName);
                }

            }
        }
    }

    /**
     * Get All Derived List for Quallifier
     *
     * @param type
     * @param destinationType
     */
    public TypeDerivedList[] getAvailableDerivedListForType(String type, String destinationType)
    {
        Vector vector = new Vector();

        // type must not be null; the table is read with its lowercased form, and an unknown type
        // gives an empty array.
        TypeQualifierDescription typedescription = qualifierDescriptionTable.get(type.toLowerCase());

        if (typedescription != null)
        {
            for (TypeDerivedList typeDerivedList : typedescription.getTypeDerivedLists())
            {
                String listType = typeDerivedList.getType();

                // A null destination keeps every list. Otherwise lists of type Array or [any are
                // always kept, and other lists only when their type equals the destination
                // ignoring case; for destination 'Date', lists typed 'date', 'Array' and '[any'
                // are kept and 'string' is dropped.
                if (destinationType == null)
                {
                    vector.add(typeDerivedList);
                }
                else if (listType.equalsIgnoreCase("Array") || listType.equalsIgnoreCase("[any"))
                {
                    vector.add(typeDerivedList);
                }
                else if (destinationType.equalsIgnoreCase(listType))
                {
                    vector.add(typeDerivedList);
                }
            }
        }

        TypeDerivedList[] types = new TypeDerivedList[vector.size()];

        vector.toArray(types);

        return types;
    }

    /**
     * Get All Derived Attribute for Quallifier
     *
     * @param type
     * @param destinationType
     */
    public TypeDerivedAttribute[] getAvailableDerivedAttributeForType(String type, String destinationType)
    {
        Vector vector = new Vector();

        TypeQualifierDescription typedescription = qualifierDescriptionTable.get(type.toLowerCase());

        if (typedescription != null)
        {
            // Filtering by destinationType is left to getTypeDerivedAttributeWithType.
            vector.addAll(typedescription.getTypeDerivedAttributeWithType(destinationType));
        }

        TypeDerivedAttribute[] types = new TypeDerivedAttribute[vector.size()];

        vector.toArray(types);

        return types;
    }

    public boolean hasType(String type)
    {
        // No POJO fallback is used, so an unregistered name answers false even when a pojo
        // convertor exists; any name starting with Array/ counts as Array.
        return getConvertor(type, false) != null;
    }

    public void registerConvertor(String type, Class convertorClass) throws IllegalArgumentException
    {
        try
        {
            // Needs a public no-argument constructor. Any failure, including a class that is not a
            // Convertor, is rethrown as IllegalArgumentException before anything is stored.
            Convertor convertor = (Convertor) convertorClass.newInstance();

            // Registering again replaces the earlier convertor, which is only logged at debug
            // level.
            if (getConvertor(type, false) != null)
            {
                log.debug("Convertor Re registration of type : " + type);
            }

            m_typeConvertorTable.put(type.toLowerCase(), convertor);
            // m_types is compared in the original case, so registering 'Date' and then 'date'
            // keeps one convertor but lists both names.
            if (m_types.contains(type) == false)
            {
                m_types.add(type);
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Cannot register convertor class : '" + convertorClass + "' reason : " + e + " - " + e.getMessage());
        }
    }

    public void registerConvertor(String type, Convertor convertor) throws IllegalArgumentException
    {
        try
        {
            // Same replace-and-record steps as the class variant, but the given instance is stored
            // as it is; a null type fails in getConvertor and is reported as
            // IllegalArgumentException.
            if (getConvertor(type, false) != null)
            {
                log.debug("Convertor Re registration of type : " + type);
            }

            m_typeConvertorTable.put(type.toLowerCase(), convertor);

            if (m_types.contains(type) == false)
            {
                m_types.add(type);
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Cannot register convertor object : '" + convertor + "' reason : " + e + " - " + e.getMessage());
        }
    }

    public void registerLegacyType(String type, String legacyType)
    {
        if (getConvertor(type, false) != null)
        {
            log.debug("Convertor Re registration of type : " + type);
        }

        // The type is served by a LegayConverter built from this converter and the legacy name; no
        // class mapping is added.
        LegayConverter legacy = new LegayConverter(this, legacyType);

        m_typeConvertorTable.put(type.toLowerCase(), legacy);
        if (m_types.contains(type) == false)
        {
            m_types.add(type);
        }
    }

    public void registerTypeMapping(Finder aFinder, Class aClass)
    {
        // Finders accumulate per class in registration order and duplicates are not checked. With
        // a single entry getBestMatchingTypeForClass returns it directly; with several it needs
        // one whose linkedScriptClass matches.
        List list = (List) m_classMap.get(aClass);

        if (list == null)
        {
            list = new Vector();

            m_classMap.put(aClass, list);
        }

        list.add(aFinder);
    }

    public void registerForURIConversion(String aType, Class aClass)
    {
        try
        {
            // Registers aType with URIConvertor and maps aClass to it, just as the constructor
            // does for FinderResult.
            registerConvertor(aType, URIConvertor.class);
            registerTypeMapping(new Finder(aType), aClass);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    /**
     * Looks a convertor up by name ignoring case, and any name beginning with Array/ resolves to
     * the Array convertor. When defaultIsPOJO is true and nothing is found, it falls back to the
     * convertor registered as pojo; if there is none, it still returns null. A null type throws
     * NullPointerException.
     */
    private Convertor getConvertor(String type, boolean defaultIsPOJO)
    {
        if (type == null)
        {
            throw new NullPointerException("type Cannot be null");
        }

        if (type.toLowerCase().startsWith("Array/".toLowerCase()))
        {
            type = "Array".toLowerCase();
        }

        Convertor convertor = m_typeConvertorTable.get(type.toLowerCase());

        // The recursive call passes false, so the fallback happens at most once.
        if (convertor == null && type.equalsIgnoreCase("pojo") == false && defaultIsPOJO == true)
        {
            convertor = getConvertor("pojo", false);
        }

        return convertor;
    }

    public Object toObject(String type, String stringValue, IObjectFactory objectFactory) throws UnsupportedTypeException, ConvertorException
    {
        // Uses a fresh default ConvertorContext.
        return toObject(type, stringValue, objectFactory, new ConvertorContext());
    }

    public Object toObject(String type, String stringValue, IObjectFactory objectFactory, ConvertorContext context) throws UnsupportedTypeException, ConvertorException, NumberFormatException
    {
        Object result = null;

        // Boolean is tested first so that its convertor handles null and NULL_VALUE input itself
        // instead of those becoming NULL_OBJECT.
        if ("boolean".equalsIgnoreCase(type))
        {
            // Bypass null value for boolean type
            result = getConvertor(type, false).toObject(stringValue, objectFactory, context);
        }
        else if (stringValue == null)
        {
            result = NULL_OBJECT;
        }
        else if (stringValue.equals(NULL_VALUE))
        {
            result = NULL_OBJECT;
        }
        else
        {
            // No POJO fallback here, unlike toString, so an unregistered type always fails.
            Convertor convertor = getConvertor(type, false);

            if (convertor != null)
            {
                result = convertor.toObject(stringValue, objectFactory, context);
            }
            else
            {
                throw new UnsupportedTypeException(type);
            }
        }

        return result;
    }

    @Deprecated
    public String toString(String type, Object value) throws UnsupportedTypeException, ConvertorException
    {
        return toString(type, value, new ConvertorContext());
    }

    @Deprecated
    public String toString(String type, Object value, ConvertorContext context) throws UnsupportedTypeException, ConvertorException
    {
        StringBuffer buffer = new StringBuffer();

        // Delegates to the buffer-based toString and returns what it appended.
        toString(buffer, type, value, context);

        return buffer.toString();
    }

    public void toString(StringBuffer buffer, String type, Object value, ConvertorContext context) throws UnsupportedTypeException, ConvertorException
    {
        // null and NullObject are both written as NULL_VALUE, so toObject turns them back into
        // NULL_OBJECT.
        if (value == null)
        {
            buffer.append(NULL_VALUE);
        }
        else if (value instanceof NullObject)
        {
            buffer.append(NULL_VALUE);
        }
        else
        {
            // Unknown types fall back to the pojo convertor; UnsupportedTypeException is thrown
            // only when neither exists.
            Convertor convertor = getConvertor(type, true);

            if (convertor instanceof BooleanConvertor)
            {
                // Cas when boolean is null (Case using attributs)
                convertor.toString(buffer, value, context);
            }
            else if (convertor != null)
            {
                convertor.toString(buffer, value, context);
            }
            else
            {
                throw new UnsupportedTypeException(type);
            }
        }
    }

    public String toDisplayValue(String type, String value)
    {
        String result = null;

        // The convertor is looked up before the value is tested, so both type and value must be
        // non-null even for a NULL_VALUE value.
        Convertor convertor = getConvertor(type, false);

        if (value.equals(NULL_VALUE))
        {
            result = NOT_SET_VALUE;
        }
        else if (convertor instanceof Displayable)
        {
            result = ((Displayable) convertor).toDisplayValue(value);
        }
        else
        {
            result = value;
        }

        return result;
    }

    public String toDisplayValue(Object value)
    {
        String result = null;

        // A null value or the NULL_VALUE string shows as the not-set text, and a NotFoundObject
        // shows as NOT FOUND.
        if (value == null)
        {
            result = NOT_SET_VALUE;
        }
        else if (value.equals(NULL_VALUE))
        {
            result = NOT_SET_VALUE;
        }
        else if (value instanceof NotFoundObject)
        {
            result = "NOT FOUND";
        }
        else
        {
            // The type is inferred from the object. Unknown types fall back to pojo, and when no
            // type or no Displayable convertor is found, the object's own toString is used.
            String type = getBestMatchingTypeForObject(value);
            if (type == null)
            {
                result = value.toString();
            }
            else
            {
                Convertor convertor = getConvertor(type, true);

                if (convertor instanceof Displayable)
                {
                    result = ((Displayable) convertor).toDisplayValue(value);
                }
                else
                {
                    result = value.toString();
                }
            }
        }

        return result;
    }

    public String getBestMatchingTypeForObject(Object o)
    {
        String type = null;

        // Objects that carry their own type name are asked directly, so no class lookup is made
        // for them; null gives null.
        if (o instanceof NotFoundObject)
        {
            type = ((NotFoundObject) o).getOriginalType();
        }
        else if (o instanceof IPropertyBean)
        {
            type = ((IPropertyBean) o).getType();
        }
        else if (o instanceof FinderResult)
        {
            type = ((FinderResult) o).getType();
        }
        else if (o != null)
        {
            type = getBestMatchingTypeForClass(o.getClass());
        }

        return type;
    }

    public String getBestMatchingTypeForClass(Class clazz)
    {
        String result = null;

        // The exact class is tried first. A single Finder answers directly; several Finders need
        // one whose linkedScriptClass equals the class's full name.
        List list = (List) m_classMap.get(clazz);

        if (list != null)
        {
            if (list.size() == 1)
            {
                result = ((Finder) list.get(0)).getType();
            }
            else
            {
                Iterator iterator = list.iterator();

                while (iterator.hasNext() && result == null)
                {
                    Finder finder = (Finder) iterator.next();

                    if (finder.getLinkedScriptClass() != null && finder.getLinkedScriptClass().equals(clazz.getName()))
                    {
                        result = finder.getType();
                    }
                }
            }
        }

        // Otherwise each key class that is a supertype or interface of clazz is tried in Hashtable
        // order, so with several compatible keys the one chosen is not fixed. With the built-in
        // mappings, an Integer matches Number and gives 'number', a String[] matches Object[] and
        // gives 'Array', and an ArrayList matches nothing and gives null.
        if (result == null)
        {
            // Take the most compatible approximation
            Enumeration enumeration = m_classMap.keys();
            while (enumeration.hasMoreElements() && result == null)
            {
                Class keyClass = (Class) enumeration.nextElement();

                if (keyClass.isAssignableFrom(clazz) == true)
                {
                    list = (List) m_classMap.get(keyClass);

                    if (list != null)
                    {
                        if (list.size() == 1)
                        {
                            result = ((Finder) list.get(0)).getType();
                        }
                        else
                        {
                            Iterator iterator = list.iterator();

                            while (iterator.hasNext() && result == null)
                            {
                                Finder finder = (Finder) iterator.next();

                                if (finder.getLinkedScriptClass() != null && finder.getLinkedScriptClass().equals(clazz.getName()))
                                {
                                    result = finder.getType();
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public String[] getAvailableInputTypes()
    {
        // Walks m_types so names keep their registered case, and skips names whose convertor is
        // gone or that isTypeValidForInput rejects.
        Vector vector = new Vector();

        Iterator iterator = m_types.iterator();

        while (iterator.hasNext())
        {
            String type = (String) iterator.next();

            Convertor convertor = m_typeConvertorTable.get(type.toLowerCase());

            if (convertor != null && isTypeValidForInput(type))
            {
                vector.add(type);
            }
        }

        String[] result = new String[vector.size()];

        vector.toArray(result);

        // Arrays.sort uses Unicode order, so capitalized names such as 'Date' sort before
        // lowercase ones such as 'boolean'.
        Arrays.sort(result);

        return result;
    }

    public String[] getAvailableOutputTypes()
    {
        // Same walk, filter and sorting as getAvailableInputTypes.
        Vector vector = new Vector();

        Iterator iterator = m_types.iterator();

        while (iterator.hasNext())
        {
            String type = (String) iterator.next();

            Convertor convertor = m_typeConvertorTable.get(type.toLowerCase());

            if (convertor != null && isTypeValidForInput(type))
            {
                vector.add(type);
            }
        }

        String[] result = new String[vector.size()];

        vector.toArray(result);

        Arrays.sort(result);

        return result;
    }

    /**
     * Permits assignment verification to this type.
     *
     * @param type
     */
    public static boolean isTypeValidForInput(String type)
    {
        // Rejects RecurrencePattern in any case and any name starting with an underscore, which
        // includes __LinkedParameter; 'Date' passes and '_x' does not. A null type throws
        // NullPointerException.
        boolean isValid = true;

        if (type.equals("__LinkedParameter"))
        {
            isValid = false;
        }
        else if (type.equalsIgnoreCase("RecurrencePattern"))
        {
            isValid = false;
        }
        else if (type.startsWith("_") == true)
        {
            isValid = false;
        }

        return isValid;
    }

    public void unregisterConvertor(String type)
    {
        // The convertor is removed under the lowercased name, but the list entry only under the
        // exact case given. Class mappings stay in place; unregisterTypeMapping removes those.
        m_typeConvertorTable.remove(type.toLowerCase());

        m_types.remove(type);
    }

    public void unregisterTypeMapping(String className)
    {
        Class toBeRemoved = null;

        // Scans the classes until one has a Finder whose type equals className ignoring case, then
        // removes that single Finder and stops. A type mapped to several classes, such as Array on
        // Object[] and Vector, loses only one mapping per call.
        Iterator iterator = m_classMap.keySet().iterator();

        while (iterator.hasNext())
        {
            Class clazz = (Class) iterator.next();

            List list = (List) m_classMap.get(clazz);

            Finder toBeRemovedFinder = null;

            Iterator listIt = list.iterator();

            while (listIt.hasNext())
            {
                Finder finder = (Finder) listIt.next();

                if (finder.getType().equalsIgnoreCase(className) == true)
                {
                    toBeRemovedFinder = finder;
                    break;
                }
            }

            if (toBeRemovedFinder != null)
            {
                list.remove(toBeRemovedFinder);

                // An emptied class is removed after the loop rather than during it, so the key set
                // is not changed while it is being iterated.
                if (list.size() == 0)
                {
                    toBeRemoved = clazz;
                }

                break;
            }
        }

        if (toBeRemoved != null)
        {
            m_classMap.remove(toBeRemoved);
        }
    }

    public String[] getAvailableAttributesTypes()
    {
        // Same walk, filter and sorting as getAvailableInputTypes.
        Vector vector = new Vector();

        Iterator iterator = m_types.iterator();

        while (iterator.hasNext())
        {
            String type = (String) iterator.next();

            Convertor convertor = m_typeConvertorTable.get(type.toLowerCase());

            if (convertor != null && isTypeValidForInput(type))
            {
                vector.add(type);
            }
        }

        String[] result = new String[vector.size()];

        vector.toArray(result);

        Arrays.sort(result);

        return result;
    }

    public static void main(String[] args)
    {
        // Only builds the shared converter, which runs every registration and the XML load.
        getSharedConverter();
    }

    public TypeDerivedAttribute getTypeDerivedAttribute(String type, String name)
    {
        TypeDerivedAttribute result = null;

        // Returns the first derived attribute whose name matches ignoring case, or null when the
        // type or the name is unknown.
        TypeQualifierDescription typedescription = qualifierDescriptionTable.get(type.toLowerCase());

        if (typedescription != null)
        {
            for (TypeDerivedAttribute typeDerivedAttribute : typedescription.getTypeDerivedAttribute())
            {
                if (typeDerivedAttribute.getName().equalsIgnoreCase(name) == true)
                {
                    result = typeDerivedAttribute;
                    break;
                }
            }
        }

        return result;
    }

    public void registerSDKQualifiers(SDKTypeDescription sdkTypeDescription, Class<FinderResult> serializer)
    {
        // The key is lowercased to match the lookups elsewhere; a description already stored for
        // this type, including one read from XML, is replaced.
        String type = sdkTypeDescription.getType().toLowerCase();

        TypeQualifierDescription typedescription = new TypeQualifierDescription();

        // Add quallifier relative to SDK
        typedescription.addQualifierName("visible");
        typedescription.addQualifierName("notVisible");
        typedescription.addQualifierName("mandatory");
        typedescription.addQualifierName("show-select-as");
        typedescription.addQualifierName("linkedEnumeration");
        typedescription.addQualifierName("sdkExpression");
        typedescription.addQualifierName("contextualParameter");
        typedescription.addQualifierName("sdkRootObject");
        typedescription.addQualifierName("defaultValue");
        typedescription.addQualifierName("dataBinding");
        typedescription.addQualifierName("authorizedOnly");
        typedescription.addQualifierName("ognlValidator");

        // Load Property list for relations
        SDKTypeRelation[] relations = sdkTypeDescription.getTypeRelation();

        // Each relation becomes a TypeDynamicDerivedList added as a derived attribute; a null or
        // empty relation array adds none.
        if (relations != null && relations.length > 0)
        {
            for (SDKTypeRelation relation : relations)
            {
                typedescription.addTypeDerivedAttribute(new TypeDynamicDerivedList(relation));
            }
        }

        // Register qualifier description
        qualifierDescriptionTable.put(type, typedescription);
    }

    public StringRepresentation toStringRepresentation(Object value) throws UnsupportedTypeException, ConvertorException
    {
        // Delegates entirely to StringRepresentation; the convertor tables are not consulted here.
        return new StringRepresentation(value);
    }

    public Object fromStringRepresentation(StringRepresentation representation, IObjectFactory objectFactory) throws UnsupportedTypeException, ConvertorException
    {
        // Delegates to the representation with the given factory.
        return representation.getObjectValue(objectFactory);
    }

    /**
     * Pairs a type name with an optional script class name. When several Finders are registered
     * for one Java class, getBestMatchingTypeForClass picks by script class, so a Finder built
     * with only a type has a null script class and is never picked that way.
     */
    public static final class Finder
    {
        private String type;

        private String linkedScriptClass;

        public Finder(String type)
        {
            this.type = type;
        }

        public Finder(String type, String linkedScriptClass)
        {
            this.type = type;
            this.linkedScriptClass = linkedScriptClass;
        }

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        public String getLinkedScriptClass()
        {
            return linkedScriptClass;
        }

        public void setLinkedScriptClass(String linkedScriptClass)
        {
            this.linkedScriptClass = linkedScriptClass;
        }
    }

    /**
     * Stands in for a null value. All instances are equal and print as NULL_VALUE, so a
     * deserialized copy still equals NULL_OBJECT.
     */
    public static class NullObject implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public NullObject()
        {
        }

        public boolean equals(Object obj)
        {
            if (obj instanceof NullObject)
            {
                return true;
            }

            return false;
        }

        public int hashCode()
        {
            return NULL_VALUE.hashCode();
        }

        public String toString()
        {
            return NULL_VALUE;
        }
    }
}
