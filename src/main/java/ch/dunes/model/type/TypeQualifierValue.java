/*
 * Stores one qualifier setting on a type as string properties (name, kind and type) plus a text
 * content, and turns it into a value on demand. The kind decides how getValue reads the content:
 * static content is converted by its type, ognl content is evaluated as an expression, and a
 * missing kind marks a legacy format. getLegacyValue rewrites legacy content in place into one of
 * the two other kinds and then reads it again. The content is built from SAX events or set
 * directly, and appendXml writes it back as a p-qual element.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.type.qualifier.TQDataBinding;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQLinkedEnumeration;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQSDKExpression;
import ch.dunes.model.type.qualifier.TQSDKRootObject;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import ognl.OgnlException;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TypeQualifierValue implements Cloneable {

    protected static Logger log = Logger.getLogger(TypeQualifierValue.class);
    /**
     * These are the values of the kind property; a missing kind is treated as legacy content.
     */
    public static final String KIND_STATIC = "static";
    public static final String KIND_OGNL = "ognl";
    public static final String KIND_OLD = "old";
    /**
     * Raw content text, which may hold nested markup copied from SAX events.
     */
    private StringBuffer contentBuffer;
    /**
     * Holds name, kind and type; setProperty with a null value removes the key, so missing entries
     * read as null.
     */
    private Properties properties;

    public TypeQualifierValue(String name) {
        super();
        this.contentBuffer = new StringBuffer();
        this.properties = new Properties();
        setProperty("name", name);
    }

    /**
     * Builds a static value whose content is already a string in the given type.
     */
    public static TypeQualifierValue createStaticTypeQualifierValue(TypeQualifier qualifier, String type, String value) {
        TypeQualifierValue val = new TypeQualifierValue(qualifier.getName());
        val.setKind(KIND_STATIC);
        val.setType(type);
        val.setContentValue(value);
        return val;
    }

    /**
     * Derives both the type and the content text from the object through setValue.
     */
    public static TypeQualifierValue createStaticTypeQualifierValue(TypeQualifier qualifier, Object value) {
        TypeQualifierValue val = new TypeQualifierValue(qualifier.getName());
        val.setKind(KIND_STATIC);
        val.setValue(value);
        return val;
    }

    public static TypeQualifierValue createStaticTypeQualifierValue(String qualifier, String type, String value) {
        TypeQualifierValue val = new TypeQualifierValue(qualifier);
        val.setKind(KIND_STATIC);
        val.setContentValue(value);
        val.setType(type);
        return val;
    }

    public static TypeQualifierValue createOgnlTypeQualifierValue(TypeQualifier qualifier, String type, String value) {
        TypeQualifierValue val = new TypeQualifierValue(qualifier.getName());
        val.setKind(KIND_OGNL);
        val.setType(type);
        val.setContentValue(value);
        return val;
    }

    public String getContentValue() {
        return contentBuffer.toString();
    }

    public String getName() {
        return getProperty("name");
    }

    public String getKind() {
        return getProperty("kind");
    }

    public void setKind(String kind) {
        setProperty("kind", kind);
    }

    public String getType() {
        return getProperty("type");
    }

    public void setType(String type) {
        setProperty("type", type);
    }

    /**
     * Append the xml representation of the value
     * 
     * @param buffer
     */
    public void appendXml(StringBuffer buffer) {
        // Every property becomes an attribute in hashtable order, so the attribute order is not
        // fixed; the content goes inside a CDATA section.
        buffer.append("<p-qual ");
        for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
            Object obj = iter.next();
            String key = obj.toString();
            String value = properties.getProperty(key);
            buffer.append(obj + "=\"" + value + "\" ");
        }
        buffer.append(">");
        buffer.append("<![CDATA[");
        XmlEncodingHelper.appendValideCDATA(buffer, getContentValue());
        buffer.append("]]>");
        buffer.append("</p-qual>");
    }

    /**
     * process the xml sax event to construct the value
     * 
     * @param qName
     * @param attrs
     * @throws SAXException
     */
    public void processStartElement(String qName, Attributes attrs) throws SAXException {
        // Nested elements inside the qualifier are written back as text into the content instead
        // of being parsed, e.g. an element a with attribute x=1 appends <a x="1" >.
        StringBuffer buffer = new StringBuffer("<" + qName + " ");
        for (int i = 0; i < attrs.getLength(); i++) {
            String key = attrs.getQName(i);
            String value = attrs.getValue(i);
            buffer.append(key + "=\"" + value + "\" ");
        }
        buffer.append(">");
        contentBuffer.append(buffer.toString());
    }

    /**
     * Process the xml sax event to construct the value
     * 
     * @param qName
     * @throws SAXException
     */
    public void processEndElement(String qName) throws SAXException {
        // Closes what processStartElement opened, so the copied markup stays balanced.
        contentBuffer.append("</" + qName + ">");
    }

    /**
     * Process the xml sax event to construct the value
     * 
     * @throws SAXException
     */
    public void characters(char[] text, int start, int length) throws SAXException {
        if (contentBuffer != null) {
            contentBuffer.append(text, start, length);
        }
    }

    /**
     * Helper method based on the content value to consider if the type qualif. is true
     */
    public boolean getBooleanValue(IObjectFactory factory, Map<String, ? extends Object> context) throws ValueConvertionException {
        // Starts true and becomes false for null, blank text, a Number equal to a Double zero, or
        // the text "false"; any other value, such as "no", stays true.
        boolean b = true;
        // Reads the value without forcing printable form, so ognl content is evaluated.
        Object object = getValue(factory, context, false, new ConvertorContext(ConvertorContext.Mode.Remote));
        if (object == null) {
            b = false;
        } else if (StringUtil.isBlank(object.toString())) {
            b = false;
        } else if (object instanceof Number) {
            Number n = (Number) object;
            Double d = new Double("0");
            if (n.equals(d)) {
                b = false;
            }
        } else if ("false".equals(object.toString())) {
            b = false;
        }
        return b;
    }

    /**
     * Helper method returning the value as a double: -1 when there is no value, 0 when it is not a number
     */
    public double getDoubleValue(IObjectFactory factory, Map<String, ? extends Object> context) throws ValueConvertionException {
        double d = -1;
        Object object = getValue(factory, context, false, new ConvertorContext(ConvertorContext.Mode.Remote));
        if (object != null) {
            try {
                // Parses the text form, e.g. "3.5" gives 3.5 while "abc" gives 0.
                d = Double.parseDouble(object.toString());
            } catch (NumberFormatException e) {
                d = 0;
            }
        }
        return d;
    }

    public TypeQualifier getTypeQualifier() {
        TypeQualifierFactory factory = TypeQualifierFactory.getDefaultFactory();
        TypeQualifier qualifier = factory.getTypeQualifier(getName());
        if (qualifier == null) {
            // A missing genericEnumeration qualifier is expected and not logged; other missing
            // names are logged, and null is returned either way.
            if (!(getName().equals("genericEnumeration"))) {
                log.warn("TypeQualifier with name '" + getName() + "' not found !");
            }
        }
        return qualifier;
    }

    public void setContentValue(String stringValue) {
        if (stringValue == null) {
            stringValue = "";
        }
        // Replaces the whole buffer; null is stored as empty text.
        contentBuffer.replace(0, contentBuffer.length(), stringValue);
    }

    public void setValue(Object object) {
        String typeBased = null;
        // A known qualifier fixes the type through its editor type; otherwise the type comes from
        // the object itself.
        if (getTypeQualifier() != null) {
            typeBased = getRealEditorType();
        } else {
            typeBased = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(object);
        }
        try {
            String value = null;
            if (typeBased == null) {
                String foundType = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(object);
                value = TypeConverter.getSharedConverter().toString(foundType, object, new ConvertorContext());
                setType(foundType);
            } else {
                value = TypeConverter.getSharedConverter().toString(typeBased, object, new ConvertorContext());
                setType(typeBased);
            }
            setContentValue(value);
        } catch (UnsupportedTypeException e) {
            e.printStackTrace();
            setContentValue("");
        } catch (ConvertorException e) {
            e.printStackTrace();
            setContentValue("");
        }
    }

    public Object getDirectValue(IObjectFactory factory) {
        Object object = null;
        // Without a known qualifier no conversion is tried and null is returned.
        if (getTypeQualifier() != null) {
            String type = getRealEditorType();
            try {
                object = TypeConverter.getSharedConverter().toObject(type, getContentValue(), factory, new ConvertorContext());
            } catch (UnsupportedTypeException e) {
                log.warn("Unsupported type exception : " + type, e);
                object = null;
            } catch (ConvertorException e) {
                log.warn("Convertion exception : " + type, e);
                object = null;
            }
        } else {
            return object;
        }
        // The converter's NullObject marker reaches callers as plain null.
        if (object instanceof TypeConverter.NullObject) {
            object = null;
        }
        return object;
    }

    public String getProperty(String propertyName) {
        return properties.getProperty(propertyName);
    }

    public void setProperty(String propertyName, String propertyValue) {
        if ((propertyName != null) && (propertyValue != null)) {
            properties.setProperty(propertyName, propertyValue);
        } else {
            // a null value removes the property
            if (propertyName != null) {
                properties.remove(propertyName);
            }
        }
    }

    /**
     * Resolves the type in three steps: first the qualifier's editor type for the stored type
     * ("any" when none is stored), then the stored type itself, then "void". The result is never
     * null, e.g. no qualifier and no type gives "void".
     */
    public String getRealEditorType() {
        String def = null;
        TypeQualifier qualifier = getTypeQualifier();
        if (qualifier != null) {
            String type = getProperty("type");
            if (type == null) {
                type = "any";
            }
            def = qualifier.getEditorType(type);
        }
        if (def == null) {
            def = getProperty("type");
        }
        if (def == null) {
            def = "void";
        }
        return def;
    }

    @Override
    public Object clone() {
        // The copy gets its own properties table and buffer, so later changes to either object
        // don't affect the other.
        TypeQualifierValue newVal = new TypeQualifierValue(getName());
        newVal.properties.putAll(this.properties);
        newVal.setContentValue(getContentValue());
        return newVal;
    }

    /**
     * Dispatches on the kind, compared ignoring case; checked failures from conversion, the server
     * or OGNL are wrapped in a ValueConvertionException with a short reason.
     */
    public Object getValue(IObjectFactory factory, Map<String, ? extends Object> context, boolean forcePrintablePresentation, ConvertorContext convertorContext) throws ValueConvertionException {
        Object value = null;
        try {
            String kind = getKind();
            if (kind == null) {
                value = getLegacyValue(factory, context, forcePrintablePresentation, convertorContext);
            } else if (KIND_STATIC.equalsIgnoreCase(kind)) {
                // Static content is paired with the type property and converted by
                // StringRepresentation.
                StringRepresentation strep = new StringRepresentation(getType(), getContentValue());
                value = strep.fetchObjectValue(factory, convertorContext);
            } else if (KIND_OGNL.equalsIgnoreCase(kind)) {
                // The printable form returns the expression text itself without evaluating it.
                if (forcePrintablePresentation) {
                    value = getContentValue();
                } else {
                    value = OgnlInvoker.getValue(getContentValue(), factory, context, false, convertorContext);
                }
            } else {
                // A kind other than static, ognl or none is rejected.
                throw new ValueConvertionException("unknown type");
            }
        } catch (RemoteException e) {
            throw new ValueConvertionException("Communication error", e);
        } catch (UnsupportedTypeException e) {
            throw new ValueConvertionException("Type not defined", e);
        } catch (ConvertorException e) {
            throw new ValueConvertionException("Convertion error", e);
        } catch (DunesServerException e) {
            throw new ValueConvertionException("Server error", e);
        } catch (OgnlException e) {
            throw new ValueConvertionException("OGNL error : " + e.getMessage(), e);
        }
        return value;
    }

    public void fillFrom(TypeQualifierValue t) {
        // Both values must share a name; the copy then replaces the content and all properties,
        // including kind and type.
        if (!(t.getName().equals(getName()))) {
            throw new RuntimeException("Not the same name");
        }
        // Fill the content value
        setContentValue(t.getContentValue());
        // Fill the properties
        properties.clear();
        properties.putAll(t.properties);
    }

    /**
     * Rewrites the legacy content into an ognl or static value according to the qualifier class,
     * stores the new kind, type and content on this object, and calls getValue again. Because kind
     * is now set, the second call takes the static or ognl branch, and later reads skip this
     * conversion entirely.
     */
    protected Object getLegacyValue(IObjectFactory factory, Map<String, ? extends Object> context, boolean forcePrintablePresentation, ConvertorContext convertorContext) throws ValueConvertionException {
        if ((getTypeQualifier() instanceof TQDefaultValue)) {
            Convertor convertor = new DefaultValueConvertor();
            try {
                DefaultValue value = (DefaultValue) convertor.toObject(getContentValue(), factory, new ConvertorContext());
                // Content starting with D in either case becomes an expression prefixed with #;
                // any other content becomes static content.
                if (getContentValue() != null && getContentValue().toUpperCase().startsWith("D")) {
                    // OGNL
                    setKind(KIND_OGNL);
                    setType(value.getStaticType());
                    setContentValue("#" + value.getContentValue());
                    return getValue(factory, context, forcePrintablePresentation, convertorContext);
                } else {
                    // static
                    setKind(KIND_STATIC);
                    setType(value.getStaticType());
                    setContentValue(value.getContentValue());
                    return getValue(factory, context, forcePrintablePresentation, convertorContext);
                }
            } catch (ConvertorException e) {
                throw new ValueConvertionException("Old convertion error", e);
            }
        } else if (getTypeQualifier() instanceof TQLinkedEnumeration) {
            Convertor convertor = new DynamicLinkedParameterConvertor();
            try {
                DynamicLinkedParameter value = (DynamicLinkedParameter) convertor.toObject(getContentValue(), factory, new ConvertorContext());
                setKind(KIND_OGNL);
                setContentValue(value.getOgnlInvocation());
                return getValue(factory, context, forcePrintablePresentation, convertorContext);
            } catch (ConvertorException e) {
                throw new ValueConvertionException("Old convertion error", e);
            }
        } else if (getTypeQualifier() instanceof TQDataBinding) {
            Convertor convertor = new DataBindingConvertor();
            try {
                DataBinding value = (DataBinding) convertor.toObject(getContentValue(), factory, new ConvertorContext());
                setKind(KIND_OGNL);
                // Builds a path from the source parameter, e.g. source in and query name give
                // #in.name.
                setContentValue("#" + value.getSourceParameterName() + "." + value.getOgnlQuery());
                return getValue(factory, context, forcePrintablePresentation, convertorContext);
            } catch (ConvertorException e) {
                throw new ValueConvertionException("Old convertion error", e);
            }
        } else if (getTypeQualifier() instanceof TQSDKRootObject) {
            String old = getContentValue().trim();
            // A ${...} form is turned into #..., e.g. ${vm} gives #vm; content that already starts
            // with # is kept as it is.
            if (old.startsWith("${") && old.endsWith("}")) {
                old = "#" + old.substring(2, old.length() - 1);
            } else if (old.startsWith("#")) {
                // OK nothing to change
            }
            setKind(KIND_OGNL);
            setContentValue(old);
            return getValue(factory, context, forcePrintablePresentation, convertorContext);
        } else if (getTypeQualifier() instanceof TQVisibleEditor) {
            Convertor convertor = new DynamicLinkedParameterConvertor();
            try {
                DynamicLinkedParameter value = (DynamicLinkedParameter) convertor.toObject(getContentValue(), factory, new ConvertorContext());
                setKind(KIND_OGNL);
                // The derived attribute name becomes a # reference.
                setContentValue("#" + value.getDerivedAttributeName());
                return getValue(factory, context, forcePrintablePresentation, convertorContext);
            } catch (ConvertorException e) {
                throw new ValueConvertionException("Old convertion error", e);
            }
        } else if (getTypeQualifier() instanceof TQNotVisibleEditor) {
            Convertor convertor = new DynamicLinkedParameterConvertor();
            try {
                DynamicLinkedParameter value = (DynamicLinkedParameter) convertor.toObject(getContentValue(), factory, new ConvertorContext());
                setKind(KIND_OGNL);
                setContentValue("#" + value.getDerivedAttributeName());
                return getValue(factory, context, forcePrintablePresentation, convertorContext);
            } catch (ConvertorException e) {
                throw new ValueConvertionException("Old convertion error", e);
            }
        } else if (getTypeQualifier() instanceof TQCallerParameter) {
            // Caller parameters drop their content and fall through to the static default below.
            setContentValue("");
        } else if (getTypeQualifier() instanceof TQSDKExpression) {
            setKind(KIND_OGNL);
            String trim = getContentValue().trim();
            // References to #this. are redirected to #__current., e.g. #this.name becomes
            // #__current.name.
            trim = trim.replace("#this.", "#__current.");
            setContentValue(trim);
            return getValue(factory, context, forcePrintablePresentation, convertorContext);
        }
        // Every other qualifier, and the caller parameter case, becomes static content typed by
        // the qualifier's editor type for any.
        if (getTypeQualifier() == null) {
            throw new ValueConvertionException("Type qualifier not defined : " + getName());
        }
        setKind(KIND_STATIC);
        setType(getTypeQualifier().getEditorType("any"));
        return getValue(factory, context, forcePrintablePresentation, convertorContext);
    }

    public void replaceOgnlProperty(String oldValue, String newValue) {

    }
}
