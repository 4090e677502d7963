/*
 * Turns Java objects into JSON-style text by passing each value to an ordered list of converters
 * until one accepts it. Converters append their output straight into a single shared StringBuffer.
 * Arrays, collections, maps, FinderResults and DunesObjects call back into convertToJson for their
 * parts, so nested values go through the same converter list recursively. Scalars such as null,
 * numbers, strings, booleans and dates are written directly. A value that no converter accepts
 * aborts the whole conversion with a ConvertorException.
 */
package ch.dunes.model;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Utilities class for converting to JSon format.
 */
public class ObjectToJson {
    /**
     * Created lazily by getSharedInstance and then reused, so every caller of getSharedInstance
     * shares one converter list and the per-converter state it holds.
     */
    public static ObjectToJson _shared = null;
    /**
     * Order matters: convertToJson stops at the first converter that returns true, so a value
     * matched by two converters gets the earlier one's format. A value matched by none causes an
     * exception.
     */
    public JsonConverter[] _converters = new JsonConverter[] {
        new JsonConverterNull(),
        new JsonConverterNumber(),
        new JsonConverterString(),
        new JsonConverterBoolean(),
        new JsonConverterArray(),
        new JsonConverterHash(),
        new JsonConverterFinderResult(),
        new JsonConverterDunesObject(),
        new JsonConverterDate(),
        new JsonConverterNotFound(),
        new JsonConverterMimeAttachement()
    };

    /**
     * Convert specified object to Json format.
     * @param object the object to convert
     * @return the Json representation of the object
     * @throws ConvertorException
     */
    public String convertToJson(Object object) throws ConvertorException {
        // A fresh buffer is used per top-level call, and the recursive overload appends everything
        // into it.
        StringBuffer s = new StringBuffer();
        convertToJson(s, object);
        return s.toString();
    }
    /**
     * Recursive entry point used by the container converters. Each converter either appends and
     * returns true, or appends nothing and returns false, so the loop can retry the same buffer
     * with the next converter.
     */
    protected void convertToJson(StringBuffer buffer, Object object) throws ConvertorException {
        boolean success = false;
        for (JsonConverter converter : _converters) {
            success = converter.appendJson(buffer, object);
            if (success) break;
        }
        // The object cannot be null at this point, because JsonConverterNull always accepts null
        // before the loop could fail.
        if (!success) throw new ConvertorException("Unable to convert object of class '" + object.getClass() + "' to Json format");
    }
    /**
     * Null becomes an empty quoted string. Backslashes are doubled before quotes are escaped, so
     * the backslashes added for quotes are not doubled again. For example, a"b\c becomes a\\c,
     * then a\"b\\c, and is returned as "a\"b\\c".
     */
    protected String convertString(String orig) {
        if (orig == null) return "\"\"";
        orig = orig.replace("\\", "\\\\");
        orig = orig.replace("\"", "\\\"");
        return "\"" + orig + "\"";
    }

    
    public static ObjectToJson getSharedInstance() {
        if (_shared == null) {
            _shared = new ObjectToJson();
        }
        return _shared;
    }

    /*
     ******************************************
     ******* Json converter interface *********
     ******************************************
     */
    public static interface JsonConverter {
        /**
         * Returns true only after appending this object's text. When it returns false it must
         * leave the buffer untouched, because convertToJson then offers the same buffer to the
         * next converter.
         */
        boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException;
    }
    
    /*
     ******************************************
     ******* Json converter for null **********
     ******************************************
     */
    public class JsonConverterNull implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            // A TypeConverter.NullObject is written exactly like a Java null.
            if (object == null || object instanceof TypeConverter.NullObject) {
                buffer.append("null");
                return true;
            }
            return false;
        }
    }

    /*
     ******************************************
     ******* Json converter for numbers *******
     ******************************************
     */
    public class JsonConverterNumber implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof Number) {
                // Relies on the number's own toString, so 42 gives 42 and 3.5 gives 3.5, with no
                // quotes.
                buffer.append(object.toString());
                return true;
            }
            return false;
        }
    }

    /*
     ******************************************
     ******* Json converter for strings *******
     ******************************************
     */
    public class JsonConverterString implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof String) {
                String s = convertString(object.toString());
                // Runs after convertString, so the backslash it inserts is not doubled. Any \n,
                // optionally with \r before or after it, becomes the two characters backslash and
                // n. For example, "a\r\nb" becomes "a\nb". The replacement text is written with
                // four backslashes because both the Java literal and replaceAll consume one level
                // of escaping.
                s = s.replaceAll("\r?\n\r?", "\\\\n");
                buffer.append(s);
                return true;
            }
            return false;
        }
    }

    /*
     ******************************************
     ******* Json converter for boolean *******
     ******************************************
     */
    public class JsonConverterBoolean implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof Boolean) {
                buffer.append(object.toString());
                return true;
            }
            return false;
        }
    }

    /*
     ******************************************
     ******* Json converter for arrays ********
     ******************************************
     */
    public class JsonConverterArray implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            // Only reference arrays match here. A primitive array such as int[] is not an
            // Object[], matches no converter, and ends in a ConvertorException.
            if (object instanceof Object[]) {
                Object[] array = (Object[]) object;
                appendArray(buffer, array);
                return true;
            }
            else if (object instanceof Collection) {
                Collection<?> collection = (Collection<?>) object;
                // A collection is flattened with toArray, so elements appear in the collection's
                // iteration order.
                appendArray(buffer, collection.toArray());
                return true;
            }
            return false;
        }
        /**
         * Each element is converted recursively, with a comma written between elements only. An
         * empty array gives [].
         */
        private void appendArray(StringBuffer buffer, Object[] array) throws ConvertorException {
            buffer.append("[");
            for (int i = 0; i < array.length; ++i) {
                convertToJson(buffer, array[i]);
                if (i < array.length - 1) {
                    buffer.append(",");
                }
            }
            buffer.append("]");        
        }
    }

    /*
     ******************************************
     ******* Json converter for hashes ********
     ******************************************
     */
    public class JsonConverterHash implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof Map) {
                buffer.append("{");
                // Keys go through convertToJson as well, so a String key is quoted while a Number
                // key is written bare. Each value is looked up again with get for its key.
                Iterator<?> iter = ((Map<?,?>)object).keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    Object value = ((Map<?,?>)object).get(key);
                    
                    convertToJson(buffer, key);
                    buffer.append(":");
                    convertToJson(buffer, value);
                    // A comma is written only when another key follows, so there is never a
                    // trailing comma. An empty map gives {}.
                    if (iter.hasNext()) buffer.append(",");
                }
                buffer.append("}");
                return true;
            }
            return false;
        }
    }

    /*
     ******************************************
     ******* Json converter for DunesObjects **
     ******************************************
     */
    public class JsonConverterDunesObject implements JsonConverter {
        /**
         * Lists the bean properties to output for each class. Lookups use the exact runtime class,
         * so a subclass of Workflow or Task finds no entry and gets only dunes_uri and dunes_type.
         */
        private Hashtable<Class,String[]> invocationMap = new Hashtable<Class,String[]>();
        public JsonConverterDunesObject() {
            invocationMap.put(Workflow.class, new String[] { "name", "description" });
            invocationMap.put(WorkflowCategory.class, new String[] { "name", "description" });
            invocationMap.put(WorkflowToken.class, new String[] { "name", "businessState", "globalState", "startDate", "endDate", "exception", "workflowInputId" });
            invocationMap.put(Task.class, new String[] { "name", "description", "lastExecutionDate", "executionDate" });
            invocationMap.put(Policy.class, new String[] { "name", "description" });
        }
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof DunesObject) {
                DunesObject dunesObject = (DunesObject) object;
                StringRepresentation rep = null;
                try {
                    // An UnsupportedTypeException returns false before anything is appended. The
                    // later converters are then tried, and if none fits, convertToJson throws.
                    rep = new StringRepresentation(dunesObject);
                }
                catch (UnsupportedTypeException e) {
                    return false;
                }
                buffer.append("{");
                // Produces output of the form {dunes_uri:"…",dunes_type:"…",name:…}, with the
                // property names written without quotes.
                buffer.append("dunes_uri:" + convertString(rep.toParam()) + ",");
                String type = rep.getType();
                buffer.append("dunes_type:" + convertString(type) + ",");
                try {
                    String[] properties = invocationMap.get(object.getClass());
                    if (properties != null) {
                        for (int i = 0 ; i<properties.length ; i++) {
                            String property = properties[i];
                            // A listed property that has no matching descriptor leaves propValue
                            // null, so it is written as null.
                            BeanInfo bi = Introspector.getBeanInfo(object.getClass());
                            Object propValue = null;
                            for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                                if (pd.getName().equals(property)) {
                                    // Calls the getter with no arguments. Any failure here, and
                                    // any ConvertorException from the nested value, is wrapped by
                                    // the catch below into a new ConvertorException.
                                    propValue = pd.getReadMethod().invoke(object, (Object[]) null);
                                    break;
                                }
                            }
                            buffer.append(property + ":");
                            convertToJson(buffer, propValue);
                            if (i<properties.length-1) buffer.append(",");
                        }
                    }
                }
                catch (Exception e) {
                    throw new ConvertorException("DunesObject convertion error : " + e.getMessage(), e);
                }
                buffer.append("}");
                return true;
            }
            return false;
        }
    }

    /*
     ******************************************
     ******* Json converter for FinderResult **
     ******************************************
     */
    public class JsonConverterFinderResult implements JsonConverter {
        public final String DUNES_URI = convertString("_dunesuri");
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof FinderResult) {
                FinderResult result = (FinderResult) object;
                buffer.append("{");
                // The URI is the type and the URI text joined by a comma. For the FinderResult
                // built in main this gives "Dunes:BlablaObject,jamesbond007".
                String dunesUri = convertString(result.getType() + "," + result.getUri().toString());
                buffer.append("dunes_uri:" + dunesUri + ",");
                String type = result.getType();
                buffer.append("dunes_type:'" + type + "'");
                Enumeration<?> keysIter = result.getProperties().keys();
                // The comma after dunes_type is written only when at least one property follows,
                // so a FinderResult with no properties ends right after the type.
                if (keysIter.hasMoreElements()) {
                    buffer.append(",");
                }
                while (keysIter.hasMoreElements()) {
                    Object key = keysIter.nextElement();
                    // Keys come from getProperties() and are cast to String to fetch each value
                    // through result.get.
                    Object value = result.get((String)key);
                    convertToJson(buffer, key);
                    buffer.append(":");
                    convertToJson(buffer, value);
                    if (keysIter.hasMoreElements()) {
                        buffer.append(",");
                    }
                }
                buffer.append("}");
                return true;
            }
            return false;
        }
    }
    
    /*
     ******************************************
     ******* Json converter for Dates *********
     ******************************************
     */
    public class JsonConverterDate implements JsonConverter {
        /**
         * The double quotes are literal characters in the pattern, so the formatted date is
         * already a quoted string with a 24-hour clock. Each ObjectToJson instance owns one such
         * formatter through this converter.
         */
        private DateFormat dateFormat = new SimpleDateFormat("\"yyyy/MM/dd HH:mm:ss\"");
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof Date) {
                Date date = (Date) object;
                String dateFormatted;
                synchronized (dateFormat) {
                    dateFormatted = dateFormat.format(date);
                }
                buffer.append(dateFormatted);
                return true;
            }
            return false;
        }
    }

    /*
     ******************************************
     ******* Json converter for NotFound ******
     ******************************************
     */
    public class JsonConverterNotFound implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof NotFoundObject) {
                // "NotFound" rather than "null",
                // so that undefined objects can be identified from null ones
                buffer.append("NotFound");
                return true;
            }
            return false;
        }
    }
    
    /*
     ******************************************
     ******* Json converter for MimeAttachement 
     ******************************************
     */
    public class JsonConverterMimeAttachement implements JsonConverter {
        public boolean appendJson(StringBuffer buffer, Object object) throws ConvertorException {
            if (object instanceof MimeAttachment) {
                MimeAttachment mimeAttachment = (MimeAttachment) object;
                buffer.append("{");
                buffer.append("mimeType:" + convertString(mimeAttachment.getMimeType()) + ",");
                buffer.append("name:" + convertString(mimeAttachment.getName()) + ",");
                // The attachment body is never read. The content field always carries the fixed
                // text held in dato.
                String dato = "not available";
                buffer.append("content:" + convertString(dato) + "");
                buffer.append("}");
                return true;
            }
            return false;
        }
    }



    /*
     ******************************************
     ******* Main for testing *****************
     ******************************************
     */
    public static void main(String[] args) {
        // Builds a Properties map, which the map converter handles, holding an array and a
        // FinderResult, then prints the converted result.
        try {

            ScriptModuleHelper.init();
            Properties prop = new Properties();
            Object[] firstArray = new Object[4];
            FinderResult finderResult = new FinderResult("Dunes:BlablaObject", "jamesbond007");
            finderResult.put("one", "A1");
            finderResult.put("two", "A-second value");

            FinderResult finderResult2 = new FinderResult("Dunes:MagicObject", "jamesbond008");
            finderResult2.put("one", "B1");
            finderResult2.put("two", "B-second value");

            Workflow wf = new Workflow(null, "007");
            wf.setName("My workflow name");
            wf.setDescription("This is a  workflow description");


            prop.put("firstArray", firstArray);
            prop.put("aFinderResult", finderResult);

            // The array is filled after being put into prop. This still shows up in the output,
            // because the map holds a reference to the same array.
            firstArray[0] = finderResult;
            firstArray[1] = finderResult2;
            firstArray[2] = wf;
            firstArray[3] = new Date();
            String res = getSharedInstance().convertToJson(prop);
            System.out.println(res);

        }
        catch (ConvertorException e) {
            e.printStackTrace();
        }
    }
}
