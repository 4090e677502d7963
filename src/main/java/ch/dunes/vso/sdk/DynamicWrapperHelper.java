/*
 * Maps script property access onto a Java object by reflection. A name resolves first to a public
 * no-argument getX or isX with a return value, then to a public non-static field. Reads and
 * listing use the held object's runtime class, or the wrapper's class when no object is held;
 * writes need an object. Values entering Java pass through convertArgument, and results leaving it
 * pass through javaToJS.
 */
package ch.dunes.vso.sdk;

import ch.dunes.scripting.jsmodel.Definitions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.TreeSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * The Java side of a DynamicWrapper: reads and writes the wrapped object's bean properties (a
 * getter getX/isX, a setter setX, or a public field), lists them, converts script arguments to
 * the Java types wanted, and turns Java results into script values.
 */
public class DynamicWrapperHelper {

	/** What dynamicGet answers when the object has no such property. */
	public static final Object NOT_FOUND_OBJECT = new Object();

	private DynamicWrapperHelper() {
	}

	/**
	 * The sentinel separates a missing property from one whose value is null. With only a class, a
	 * known property reads as null. For "name" the lookup tries getName, then isName, then the
	 * field name.
	 */
	public static Object dynamicGet(DynamicWrapper wrapper, String javaName, String preferedResultType) {
		Object target = wrapper.getJavaObject();
		Class clazz = target != null ? target.getClass() : wrapper.getWrappedClass();
		if (clazz == null || javaName == null) {
			return NOT_FOUND_OBJECT;
		}
		Method getter = findGetter(clazz, javaName);
		try {
			if (getter != null) {
				return target == null ? null : getter.invoke(target);
			}
			Field field = findField(clazz, javaName);
			if (field != null) {
				return target == null ? null : field.get(target);
			}
		} catch (IllegalAccessException e) {
			throw new EvaluatorException("Unable to read '" + javaName + "' : " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw new EvaluatorException("Unable to read '" + javaName + "' : " + e.getTargetException());
		}
		return NOT_FOUND_OBJECT;
	}

	/**
	 * Uses the same lookups as dynamicGet, so both agree on which names exist.
	 */
	public static boolean dynamicHas(DynamicWrapper wrapper, String javaName) {
		Class clazz = wrapper.getJavaObject() != null ? wrapper.getJavaObject().getClass() : wrapper.getWrappedClass();
		return clazz != null && javaName != null && (findGetter(clazz, javaName) != null || findField(clazz, javaName) != null);
	}

	/**
	 * Sets the property through its one-argument setter or public field; false when there is none.
	 * A value of the wrong type is an IllegalArgumentException.
	 */
	public static boolean dynamicSet(DynamicWrapper wrapper, String javaName, Object value, String inputName) {
		Object target = wrapper.getJavaObject();
		if (target == null || javaName == null) {
			return false;
		}
		String setterName = "set" + capitalize(javaName);
		try {
			// The first public one-argument method named setX is used, whatever its parameter
			// type; among overloads, the order from getMethods decides.
			for (Method m : target.getClass().getMethods()) {
				if (m.getName().equals(setterName) && m.getParameterTypes().length == 1) {
					m.invoke(target, convertArgument(value, m.getParameterTypes()[0]));
					return true;
				}
			}
			Field field = findField(target.getClass(), javaName);
			// Final fields are skipped, so the method returns false rather than failing on set.
			if (field != null && !Modifier.isFinal(field.getModifiers())) {
				field.set(target, convertArgument(value, field.getType()));
				return true;
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new EvaluatorException("Unable to set '" + inputName + "' : " + e.getTargetException());
		}
		return false;
	}

	public static Object[] dynamicIds(DynamicWrapper wrapper) {
		Class clazz = wrapper.getJavaObject() != null ? wrapper.getJavaObject().getClass() : wrapper.getWrappedClass();
		Set<String> ids = new TreeSet<String>();
		if (clazz != null) {
			for (Method m : clazz.getMethods()) {
				String name = m.getName();
				// Only no-argument methods not declared by Object count, so getClass yields no
				// "class". For example, getFirstName gives "firstName" and isOpen gives "open";
				// the TreeSet sorts the names and drops duplicates.
				if (m.getParameterTypes().length == 0 && m.getDeclaringClass() != Object.class) {
					if (name.startsWith("get") && name.length() > 3) {
						ids.add(decapitalize(name.substring(3)));
					} else if (name.startsWith("is") && name.length() > 2) {
						ids.add(decapitalize(name.substring(2)));
					}
				}
			}
			for (Field f : clazz.getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					ids.add(f.getName());
				}
			}
		}
		return ids.toArray();
	}

	/** A script value as the Java type a method or constructor parameter wants. */
	public static Object convertArgument(Object arg, Class desired) {
		Object value = Definitions.toJavaObject(arg);
		if (value == null || desired == null) {
			return value;
		}
		if (desired.isInstance(value)) {
			return value;
		}
		if (desired == String.class) {
			return value.toString();
		}
		// The Number accessors convert between numeric types, so 3.7 wanted as int becomes 3.
		if (value instanceof Number) {
			Number n = (Number) value;
			if (desired == int.class || desired == Integer.class) return n.intValue();
			if (desired == long.class || desired == Long.class) return n.longValue();
			if (desired == double.class || desired == Double.class) return n.doubleValue();
			if (desired == float.class || desired == Float.class) return n.floatValue();
			if (desired == short.class || desired == Short.class) return n.shortValue();
			if (desired == byte.class || desired == Byte.class) return n.byteValue();
		}
		if ((desired == boolean.class || desired == Boolean.class) && value instanceof Boolean) {
			return value;
		}
		// Everything left, including a non-Boolean value for a boolean parameter, goes to Rhino's
		// conversion with the original argument rather than the unwrapped one.
		return Context.jsToJava(arg, desired);
	}

	/** A Java result as a script value: plain values stay, other objects are wrapped for the scope. */
	public static Object javaToJS(Scriptable scope, Object result) {
		if (result == null || result instanceof Scriptable || result instanceof String || result instanceof Number
				|| result instanceof Boolean) {
			return result;
		}
		return Definitions.newScriptableObject(scope, result);
	}

	private static Method findGetter(Class clazz, String javaName) {
		String cap = capitalize(javaName);
		// The get form is tried first, and a void method is skipped in favour of the next form.
		for (String name : new String[] { "get" + cap, "is" + cap }) {
			try {
				Method m = clazz.getMethod(name);
				if (m.getReturnType() != void.class) {
					return m;
				}
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		return null;
	}

	private static Field findField(Class clazz, String javaName) {
		try {
			Field f = clazz.getField(javaName);
			// Static fields are treated as absent, since they are not per-instance properties.
			return Modifier.isStatic(f.getModifiers()) ? null : f;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	private static String capitalize(String s) {
		// Only the first character changes, so "url" becomes "Url"; an empty name stays empty.
		return s.length() == 0 ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	private static String decapitalize(String s) {
		return s.length() == 0 ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}
}
