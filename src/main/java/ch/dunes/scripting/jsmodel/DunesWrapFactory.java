/*
 * Rhino wrap factory that decides how Java values appear to scripts. wrap passes through null,
 * undefined, scriptables, strings, numbers and booleans unchanged, turns chars into strings or
 * codes, and hands everything else to wrapAsJavaObject. That method turns dates and calendars into
 * JS Date objects and arrays into JS arrays, then asks each mapper registered in Definitions in
 * turn. If no mapper claims the object, iterators, lists, other collections and maps get JS
 * equivalents, and anything left falls back to Rhino's default Java wrapper. Element conversion
 * recurses through wrap.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.type.TypeConverter;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;

public class DunesWrapFactory extends WrapFactory {

	public DunesWrapFactory() {
		setJavaPrimitiveWrap(false); // use scriptable objects for all primitive types.
	}
	
	public Object wrap(Context cx, Scriptable scope,
            Object obj, Class staticType)
	{
		if (obj == null || obj == Undefined.instance) {
			return obj;
		}
		if (obj instanceof Scriptable) {
			return obj;

		}
		// A primitive static type comes from a method's declared return type. A void return
		// becomes undefined, and a char becomes its numeric code, so 'A' becomes 65.
		if (staticType != null && staticType.isPrimitive())
        {
            if (staticType == Void.TYPE)
                return Undefined.instance;
            if (staticType == Character.TYPE)
                return new Integer(((Character) obj).charValue());
            return obj;
        }
        if (obj instanceof String || obj instanceof Number 
        		|| obj instanceof Boolean)
            return obj;
        // A boxed Character with no primitive static type becomes a one-character string instead,
        // so 'A' becomes "A".
        if (obj instanceof Character) {
        	return String.valueOf(((Character)obj).charValue());
        }
		return wrapAsJavaObject(cx, scope, obj, staticType);
	}

	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope,
			Object javaObject, Class staticType) {
		// NullObject values wrap to null, so scripts see null for them.
		if (javaObject instanceof TypeConverter.NullObject) {
			return null;
		}
		Scriptable wrap = null;
        if (javaObject instanceof Scriptable) {
        	wrap = (Scriptable) javaObject;
        } else if (javaObject instanceof Date) {
        	// Rhino's Date constructor takes milliseconds since the epoch as a number.
        	Number time = new Double (((Date)javaObject).getTime());
            Object args[] = { time };
            Scriptable result = cx.newObject(scope, "Date", args);
            wrap = result;
        } else	if (javaObject.getClass().isArray()) {
        	int len = Array.getLength(javaObject);
        	Scriptable retVal = cx.newArray(scope, len);
	        	for (int i=0; i<len; i++) {
	        		Object oIn = Array.get(javaObject, i);
	        		// Elements are wrapped recursively with no static type, so nested arrays,
	        		// collections and dates convert as well.
	        		Object newVal = wrap(cx, scope, oIn, null);
	        		retVal.put(i, retVal, newVal);
	        	}
        	wrap = retVal;
        } else if (javaObject instanceof Calendar) {
        	Number time = new Double (((Calendar)javaObject).getTime().getTime());
            Object args[] = { time };
            Scriptable result = cx.newObject(scope, "Date", args);
            wrap = result;
        } else if (!(javaObject instanceof TypeConverter.NullObject)){
        	// The first mapper that returns non-null wins. The order follows the Hashtable key
        	// set, which is not specified.
        	Iterator iter = new Vector(Definitions.getSharedDefinition().s_mappers.keySet()).iterator();
    		Scriptable result = null;
    		while (iter.hasNext()) {
    			ScriptingMapper mapper = (ScriptingMapper) iter.next();
    			result = mapper.wrapObjectInScope(scope, javaObject);
    			if (result != null) {
    				break;
    			}
    		}
    		wrap = result;
        } else {
        	wrap = null;
        }
		
		// Only objects that no mapper claimed reach this generic handling of iterators and
		// collections.
		if (wrap == null) {
			if (javaObject instanceof java.util.Iterator) {
				wrap = cx.newObject(scope, "Iterator", new Object[] { javaObject });
			} else if (javaObject instanceof List) {
				List in = (List)javaObject;
				int len = in.size();
				Scriptable retVal = cx.newArray(scope, len);
				for (int i=0; i<len; i++) {
					Object oIn = in.get(i);
					Object newVal = wrap(cx, retVal, oIn, null);
					retVal.put(i, retVal, newVal);
				}
				wrap = retVal;

			} else if (javaObject instanceof Collection) {
				// The collection is copied into a Vector to get indexed access, so element order
				// follows the collection's own iterator.
				List in = new Vector<Object>((Collection)javaObject);
				int len = in.size();
				Scriptable retVal = cx.newArray(scope, len);
				for (int i=0; i<len; i++) {
					Object oIn = in.get(i);
					Object newVal = wrap(cx, retVal, oIn, null);
					retVal.put(i, retVal, newVal);
				}
				wrap = retVal;

          	} else if (javaObject instanceof Map) {
          		wrap = cx.newObject(scope);
          		Map in = (Map) javaObject;
          		Iterator iter =  in.keySet().iterator();
          		while (iter.hasNext()) {
          			Object key = iter.next();
          			Object val = in.get(key);
          			Object value = wrap(cx, wrap, val, null);
          			// Keys are turned into strings, so two keys with equal toString collide and
          			// the later one overwrites the earlier.
          			wrap.put(key.toString(), wrap, value);
          		}
          	} else {
				// Anything else gets Rhino's default Java object wrapper.
				wrap = super.wrapAsJavaObject(cx, scope, javaObject, staticType);
			}
		}
		 
		return wrap;
	}

	
}
