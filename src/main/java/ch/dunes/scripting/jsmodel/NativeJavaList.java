/*
 * Presents a java.util.List to Rhino scripts as an array-like object. Numeric indexes read and
 * write list elements, "length" reports the size, and the scope's Array prototype supplies array
 * methods. Named lookups that are neither Java members nor prototype properties raise a runtime
 * error. The length is read once in the constructor and never updated, so index checks always use
 * that size.
 */
package ch.dunes.scripting.jsmodel;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * This extends the Ecma Script implementation of e simple object to make List active
 * instead of generating the default pickup of members as defined in the
 * basic java->JS infrastructure
 * 
 */
public class NativeJavaList extends NativeJavaObject
{
	static final long serialVersionUID = 1L;

	public String getClassName() 
	{
        return "JavaList";
    }
	
	/**
     * Wraps a Java array into a NativeJavaArray.
     */
    public static NativeJavaArray wrap(Scriptable scope, Object array) 
	{
		return new NativeJavaArray(scope, array);
    }

	// the list object
	List list;
	// the length of the list
	int length;
	// the class of the elements
	Class cls;
	// cached Array prototype
	Scriptable prototype;
	
	public Object unwrap() 
	{
		return list;
	}

	public NativeJavaList(Scriptable scope, Object list) 
	{
		// The superclass receives no Java object; the list is held in its own field and returned
		// by unwrap.
		super(scope, null, ScriptRuntime.ObjectClass);
		
		// Anything other than a List is rejected at construction.
		if (!(list instanceof List))
			throw new RuntimeException("java.util.List expected");

		this.list = (List) list;
		this.length = ((List)list).size();
		// With Object as the element class, reads wrap by each element's runtime type and writes
		// convert with jsToJava to Object.
		this.cls = Object.class;
	}
	
	/**
	 * Returns true if the named property is defined.
	 *
	 * @param name the name of the property
	 * @param start the object where the lookup began
	 * @return true if and only if the property was found in the object
	 */
	public boolean has(String name, Scriptable start) 
	{
		// Reports "length" as present in addition to the members the superclass finds.
		return name.equals("length") || super.has(name, start);
	}

	/**
	 * Returns true if the property index is defined.
	 *
	 * @param index the numeric index for the property
	 * @param start the object where the lookup began
	 * @return true if and only if the property was found in the object
	 */
	public boolean has(int index, Scriptable start) 
	{
		// Valid only inside the captured length. For example, with length 3, indexes 0 to 2 are
		// true, while -1 and 3 are false.
		return 0 <= index && index < length;
	}

	/**
	 * Gets a named property from the object.
	 *
	 * @param name the name of the property
	 * @param start the object where the lookup began
	 * @return the value of the property (may be null), or NOT_FOUND
	 */
	public Object get(String name, Scriptable start) 
	{
		if (name.equals("length"))
			return new Integer(length);
		
		Object result = super.get(name, start);
		// Unknown names fail only if the Array prototype also lacks them, so array methods still
		// resolve through the prototype.
		if (result == NOT_FOUND &&
			!ScriptableObject.hasProperty(getPrototype(), name))
		   {
			throw Context.reportRuntimeError(
				ScriptRuntime.getMessage2(
					"msg.java.member.not.found", 
					list.getClass().getName(), 
					name));
		}
		return result;
	}

	public Object get(int index, Scriptable start) 
	{
		if (0 <= index && index < length) 
		{
			Context cx = Context.getCurrentContext();
			Object obj = list.get(index);
			// Each read wraps the element again through the context's WrapFactory.
			return cx.getWrapFactory().wrap(cx, this, obj, cls);
        }
		// An out-of-range index gives undefined, as a script array does.
		return Undefined.instance;
	}
	
	public void put(String id, Scriptable start, Object value) 
	{
        // Writes to "length" are ignored, so the list cannot be resized through it.
        if (!id.equals("length"))
			super.put(id, start, value);
	}

	public void put(int index, Scriptable start, Object value) 
	{
		if (0 <= index && index < length) 
		{
			int arrayIndex = index;
			// Replaces the element in place through List.set.
			list.set(arrayIndex, Context.jsToJava(value, cls));
		} 
		else
			super.put(index, start, value);
	}

	/**
	 * Gets the default value of the object.
	 * 
	 * Strings give the list text, booleans give true, numbers give NaN;
	 * any other hint returns the object itself.
	 */
	public Object getDefaultValue(Class hint) 
	{
        // A null hint is treated as a string request.
        if (hint == null || hint == ScriptRuntime.StringClass)
            return list.toString();
		if (hint == ScriptRuntime.BooleanClass)
			return Boolean.TRUE;
		if (hint == ScriptRuntime.NumberClass)
			return ScriptRuntime.NaNobj;
		return this;
	}	

	/**
	 * Returns the indexes of the list elements, numbered from 0 to length-1.
	 *
	 * @return an array of all numeric ids for this object.
	 */
	public Object[] getIds() 
	{
        // Only indexes are returned, so for-in enumerates 0 to length-1. For example, length 3
        // gives 0, 1, 2.
        Object[] result = new Object[length];
		
		int j = length;
		while (--j >= 0) 
			result[j] = new Integer(j);
		
		return result;
	}
	
	/** 
	 * Returns true if the wrapped value is an instance of the element class.
	 */
	public boolean hasInstance(Scriptable value) 
	{
	    if (!(value instanceof Wrapper))
			return false;
	    Object instance = ((Wrapper)value).unwrap();
	    // Since cls is Object, any wrapper whose unwrapped value is non-null counts as an
	    // instance.
	    return cls.isInstance(instance);
	}	
	
	public Scriptable getPrototype()
	{
        // The Array prototype is looked up once from the parent scope and then cached.
        if (prototype == null)
			prototype = ScriptableObject.getClassPrototype(getParentScope(), "Array");
	    return prototype;
	}
}
