/*
 * Exposes Java objects to Rhino scripts. defineWrapper registers a class-level wrapper that holds
 * the Java class, the factory and a map from script names to translators. Instances from construct
 * or the static createInstance use that wrapper as their prototype and hold the Java object.
 * Reads, checks and writes resolve the script name through getLocalName, which walks to the
 * prototype's map. They then try IPropertyBean, then DynamicWrapperHelper's dynamic access, then a
 * WrappedJavaMethod, all under one lock per wrapper, and values returned to scripts pass through
 * javaToJS.
 */
package ch.dunes.vso.sdk;

import ch.dunes.scripting.common.ISDKObject;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.util.ObjectCompare;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * TODO: use exposed method / Null handling <br>
 * follow up finder methods
 */
@SuppressWarnings("unchecked")
public class DynamicWrapper extends ScriptableObject implements Function, Wrapper, ISDKObject {

	/**
	 * Copied into every instance built from this prototype; used to build WrappedJavaMethod
	 * objects and to report getPluginName.
	 */
	private IWrapperFactory m_factory;

	/**
	 * scripting name (name used in the script)
	 */
	private String m_scriptingName;

	/**
	 * Held here instead of ScriptableObject's own slot because getPrototype and setPrototype are
	 * overridden to use it; instances cast it to DynamicWrapper in getLocalName and addMapping.
	 */
	private Scriptable m_prototype;

	/**
	 * Filled only on prototypes, keyed by script name with DynamicWrapperTranslator values;
	 * instances read their prototype's map instead.
	 */
	private Properties m_mapping = new Properties();

	/**
	 * Stays null on prototypes; set on instances by createInstance(Object[]) or setJavaObject.
	 */
	private Object javaObject;

	private Class javaClass;

	/**
	 * Set true only by defineWrapper; selects whether the mapping is read locally or from the
	 * prototype, and how equivalentValues compares.
	 */
	private boolean isPrototype = false;

	/**
	 * Per-wrapper monitor held while get, has and put touch the wrapped object.
	 */
	private final Object locking = new Object();

	/**
	 * Passed to the fallback translator that getLocalName builds for names with no mapping entry.
	 */
	private boolean m_strict;

	/**
	 * The returned object serves both as script-visible constructor and as prototype for
	 * instances; a failure while registering is printed and the wrapper is still returned.
	 */
	public static DynamicWrapper defineWrapper(Scriptable scope, String name, Class clazz, IWrapperFactory factory) {
		DynamicWrapper dObject = new DynamicWrapper(name);
		dObject.isPrototype = true;
		dObject.javaClass = clazz;
		// TODO: HashBased str  (may be used by context filter)
		dObject.m_factory = factory;

		try {
			// Binds the wrapper in scope under getClassName(), which is the name given here.
			definePrototype(scope, dObject, true);
		} catch (Exception e) {
			// TODO: log / exception
			e.printStackTrace();
		}
		return dObject;
	}

	public static void undefineWrapper(Scriptable scope, String name) {
		try {
			// Only the scope binding is removed; existing instances keep their prototype
			// reference.
			undefinePrototype(scope, name);
		} catch (Exception e) {
			// TODO: log / exception
			e.printStackTrace();
		}
	}

	private DynamicWrapper(String name) {
		m_scriptingName = name;
	}

	@Override
	public String getClassName() {
		return m_scriptingName;
	}

	@Override
	public Object get(String inputName, Scriptable start) {
		Context.getCurrentContext(); // TODO: find a better solution
		// Never null: unmapped names still get a translator using the script name as Java name.
		DynamicWrapperTranslator signature = getLocalName(inputName);
		Object result = null;
		boolean found = false;

		// we must call them each after the other, we can't call only
		// the one named after the attributeName, because there are
		// cases where both are defined. And the same for find.
		synchronized (locking) {

			// A property bean answers first; NoSuchPropertyException falls through to the special
			// attribute and dynamic lookup instead of failing.
			if (javaObject instanceof IPropertyBean) {
				try {

					result = ((IPropertyBean) javaObject).getProperty(inputName);
					found = true;
				} catch (NoSuchPropertyException e) {
					found = false;
				}
			}

			// The synthetic attribute is served only for SDKModuleDescription factories and is
			// returned directly, skipping javaToJS.
			if (!found && "_finderResultAttribute".equals(inputName)
					&& m_factory instanceof SDKModuleDescription) {
				return new ToFinderResultAttributeMethod(this);
			}

			if (!found) {
				// The NOT_FOUND_OBJECT sentinel separates a missing property from a property whose
				// value is null, so a null value still counts as found.
				result = DynamicWrapperHelper.dynamicGet(this, signature.getJavaName(), signature.getPreferedResultType());
				if (result == DynamicWrapperHelper.NOT_FOUND_OBJECT) {
					// When no property matches, the name is tried as a method; if the wrapped
					// class lacks it the read throws instead of yielding NOT_FOUND.
					WrappedJavaMethod njm = findMatchingMethod(signature, start, inputName);
					if (njm != null) {
						if (!njm.methodExists(this)) {
							throw new EvaluatorException(
									"Property named '" + inputName + "' not found on object : " + getClassName());
						}
						result = njm;
						found = true;
					}

				} else {
					found = true;
				}
			}
		}
		// Scriptable.NOT_FOUND lets Rhino treat the name as absent; found values, including nulls,
		// are converted by javaToJS.
		if (!found) {
			result = Scriptable.NOT_FOUND;
		} else {
			result = DynamicWrapperHelper.javaToJS(this, result);
		}
		return result;
	}

	private Object getByGetter(String attName) {
		return null;
	}

	/**
	 * A new WrappedJavaMethod is created on each call with this wrapper as parent scope; start is
	 * not consulted.
	 */
	public WrappedJavaMethod findMatchingMethod(DynamicWrapperTranslator sign, Scriptable start, String scriptingName) {
		WrappedJavaMethod njm = new WrappedJavaMethod(m_factory, sign, scriptingName, this);
		njm.setParentScope(this);
		return njm;
	}

	@Override
	public Object get(int index, Scriptable start) {
		// not used
		return null;
	}

	@Override
	public boolean has(String inputName, Scriptable start) {
		DynamicWrapperTranslator signature = getLocalName(inputName);
		if (signature == null) {
			return false;
		}
		boolean result = false;
		synchronized (locking) {

			// Unlike get, a property bean decides alone here: if it lacks the name, has returns
			// false without trying dynamic properties or methods.
			if (javaObject instanceof IPropertyBean) {
				try {
					((IPropertyBean) javaObject).getProperty(inputName);
					return true;
				} catch (NoSuchPropertyException e) {
					return false;
				}
			}

			// Answers true whatever the factory type, while get serves this name only for
			// SDKModuleDescription factories.
			if ("_finderResultAttribute".equals(inputName)) { // TODO : check finderResultAtt
				return true;
			}

			// Properties are checked before methods, matching the order used in get.
			result = DynamicWrapperHelper.dynamicHas(this, signature.getJavaName());
			if (!result) {// not found as property, test a code method
				WrappedJavaMethod njm = findMatchingMethod(signature, start, inputName);
				if (njm != null && njm.methodExists(this)) {
					result = true;
				}
			}
			return result;
		}
	}

	@Override
	public boolean has(int index, Scriptable start) {
		// not used
		return false;
	}

	@Override
	public void put(String inputName, Scriptable start, Object value) {
		// not memorized on this object
		DynamicWrapperTranslator signature = getLocalName(inputName);

		boolean found = false;
		synchronized (locking) {

			if (javaObject instanceof IPropertyBean) {
				try {
					// The value is converted to Java once here, and that converted value is also
					// what dynamicSet receives if the bean rejects the name.
					value = Definitions.toJavaObject(value);
					((IPropertyBean) javaObject).setProperty(inputName, value);
					found = true;
				} catch (NoSuchPropertyException e) {
					found = false;
				}
			}

			if (!found) {
				try {
					// The result tells whether a property was written; a SecurityException counts
					// as not found, while a type mismatch is rethrown naming the class, Java name,
					// value and value class.
					found = DynamicWrapperHelper.dynamicSet(this, signature.getJavaName(), value, inputName);
				} catch (SecurityException e) {
					// TODO: log / exception
					found = false;
				} catch (IllegalArgumentException e) {
					// TODO: log / exception
					throw new IllegalArgumentException("setter value type mismatch " //
							+ getClassName() + "." + signature.getJavaName()
							+ " = " + value + " [" + (value != null ? value.getClass() : null) + "] ");
				}
			}
		}

		// definePrototype writes "constructor" onto the prototype, which has no Java object, so
		// that name is exempt from the not-found error.
		if (!inputName.equals("constructor")) {
			if (!found) {
				throw new EvaluatorException(
						"Property or method '" + inputName + "' not found on object " + getClassName());
			}
		}
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
	}

	@Override
	public void delete(String name) {
	}

	@Override
	public void delete(int index) {
	}

	@Override
	public Scriptable getPrototype() {
		return m_prototype;
	}

	@Override
	public void setPrototype(Scriptable prototype) {
		m_prototype = prototype;
	}

	@Override
	public Scriptable getParentScope() {
		return super.getParentScope();
	}

	@Override
	public void setParentScope(Scriptable parent) {
		super.setParentScope(parent);
	}

	@Override
	public Object[] getIds() {
		return DynamicWrapperHelper.dynamicIds(this);
	}

	/**
	 * Both a String hint and no hint give the diagnostic text; any other hint, such as Number,
	 * yields null.
	 */
	@Override
	public Object getDefaultValue(Class hint) {
		if (hint == String.class) {
			// for concatenation ""+obj
			return _description();
		}
		if (hint == null) {
			// for print alert etc.
			return _description();
		}
		return null;
	}

	private String _description() {
		return "DynamicWrapper "
				+ (isPrototype ? "(Class)" : "(Instance)")
				+ " : [" + m_scriptingName + "]-[" + javaClass + "] -- VALUE : " + javaObject;
	}

	@Override
	public boolean hasInstance(Scriptable instance) {
		// Matches on the prototype's class name, so wrappers registered under the same name in
		// different scopes still count; other objects fall back to ScriptableObject.
		if (instance.getPrototype() instanceof DynamicWrapper) {
			DynamicWrapper otherProto = (DynamicWrapper) instance.getPrototype();
			String otherName = otherProto.getClassName();
			String thisName = getClassName();
			if (otherName.equals(thisName)) {
				return true;
			}
		}
		return super.hasInstance(instance);
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
		return null;
	}

	/**
	 * Each reflective failure is logged at debug level and rethrown as EvaluatorException; the
	 * illegal-argument case omits the cause message.
	 */
	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
		try {
			return createInstance(args);
		} catch (InstantiationException e) {
			Logger.getLogger(getClass()).debug("construct-ERROR", e);
			throw new EvaluatorException("Unable to create object : " + m_scriptingName + " : " + e.getMessage());
		} catch (IllegalAccessException e) {
			Logger.getLogger(getClass()).debug("construct-ERROR", e);
			throw new EvaluatorException("Unable to create object : " + m_scriptingName + " : " + e.getMessage());
		} catch (SecurityException e) {
			Logger.getLogger(getClass()).debug("construct-ERROR", e);
			throw new EvaluatorException("Unable to create object : " + m_scriptingName + " : " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Logger.getLogger(getClass()).debug("construct-ERROR", e);
			throw new EvaluatorException("Unable to create object, illegal arguments : " + m_scriptingName);
		} catch (InvocationTargetException e) {
			Logger.getLogger(getClass()).debug("construct-ERROR", e);
			throw new EvaluatorException("Unable to create object : " + m_scriptingName + " : " + e.getMessage());
		}
	}

	/**
	 * Links proto to the scope's Object prototype, makes it its own "constructor", binds it in
	 * scope under its class name and sets scope as its parent.
	 */
	public static void definePrototype(Scriptable scope, Scriptable proto, boolean sealed)
			throws IllegalAccessException, InstantiationException, InvocationTargetException {
		proto.setPrototype(getObjectPrototype(scope));

		proto.put("constructor", scope, proto);

		String className = proto.getClassName();

		scope.put(className, scope, proto);
		proto.setParentScope(scope);
	}

	public static void undefinePrototype(Scriptable scope, String name) throws IllegalAccessException,
			InstantiationException, InvocationTargetException {
		scope.delete(name);
	}

	private DynamicWrapper createInstance(Object[] args) throws InstantiationException, SecurityException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		DynamicWrapper object = new DynamicWrapper(m_scriptingName);
		object.javaClass = javaClass;
		object.javaObject = null; // Maybe done by default
		object.m_factory = m_factory;
		object.setParentScope(this);

		// params stays null without arguments; otherwise each entry is the argument's runtime
		// class, or null for a null argument, and is used for the jsConstructor lookup.
		Class[] params = null;
		if (args != null && args.length > 0) {
			params = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg != null) {
					params[i] = arg.getClass();
				} else {
					params[i] = null;
				}
			}
		}

		// Picks the first public constructor whose parameter count equals the argument count,
		// ignoring types; e.g. new X("a", 3) takes the first two-parameter constructor, and each
		// argument is converted to its declared type.
		Constructor[] constructs = javaClass.getConstructors();
		Constructor goodOne = null;
		int needed = 0;
		if (args != null) {
			needed = args.length;
		}
		for (Constructor constructor : constructs) {
			if (constructor.getParameterTypes().length == needed) {
				goodOne = constructor;
				break;
			}
		}
		if (goodOne != null) {
			Object[] realArgs = null;
			if (needed > 0) {
				realArgs = new Object[needed];
				for (int i = 0; i < needed; i++) {
					Class desired = goodOne.getParameterTypes()[i];
					Object arg = args[i];
					realArgs[i] = DynamicWrapperHelper.convertArgument(arg, desired);
				}
			}
			object.javaObject = goodOne.newInstance(realArgs);
		}

		boolean found = false;
		// Without a count match, the public no-argument constructor is used; if there is none,
		// InstantiationException reaches construct.
		if (object.javaObject == null) {
			// no constructor found, so use the default one.
			object.javaObject = javaClass.newInstance();
		} else {
			found = true;
		}

		if (!found) {
			try { // need to now exact signature
				// getMethod needs the exact runtime classes; with no arguments params is null and
				// a no-argument jsConstructor is found.
				Method m = javaClass.getMethod("jsConstructor", params);
				m.invoke(object.javaObject, args);
				found = true;
			} catch (NoSuchMethodException e) {
			}
		}

		if (!found && (args != null && args.length > 0)) {
			try { // need to now exact signature
				Method m = javaClass.getMethod("jsConstructor", params);
				m.invoke(object.javaObject, args);
				found = true;
			} catch (NoSuchMethodException e) {
			}
		}

		// Pointing the instance at this wrapper lets getLocalName and addMapping on the instance
		// reach this wrapper's mapping.
		object.setPrototype(this);

		return object;
	}

	/**
	 * Entries live only on the prototype, so calls on an instance are forwarded; a repeated script
	 * name keeps the first entry and prints a warning.
	 */
	public void addMapping(String scriptName, String className, String preferedResult) {
		DynamicWrapper wraper = this;
		if (wraper.isPrototype) {

			if (m_mapping.get(scriptName) == null) {
				m_mapping.put(scriptName, new DynamicWrapperTranslator(className, preferedResult, false));
			} else {
				// TODO: log exception
				System.err.println(
						"DynamicWrapper.addMapping in SDK added a method or attribute with the same name twice : "
								+ scriptName);
			}
		} else {
			((DynamicWrapper) getPrototype()).addMapping(scriptName, className, preferedResult);
		}
	}

	/**
	 * Reads the prototype's map for instances; the fallback translator uses the strict flag of
	 * this wrapper, not of the prototype.
	 */
	private DynamicWrapperTranslator getLocalName(String scriptName) {
		DynamicWrapper wraper = this;
		DynamicWrapperTranslator result = null;
		if (wraper.isPrototype) {
			result = (DynamicWrapperTranslator) m_mapping.get(scriptName);
		} else {
			result = ((DynamicWrapper) getPrototype()).getLocalName(scriptName);
		}

		if (result == null) {
			result = new DynamicWrapperTranslator(scriptName, null, isStrict());
		}

		return result;
	}

	@Override
	public Object unwrap() {
		return javaObject;
	}

	public void setJavaObject(Object original) {
		javaObject = original;
	}

	public Object getJavaObject() {
		return javaObject;
	}
	public void setStrict(boolean b) {
		m_strict = b;
	}
	public boolean isStrict() {
		return m_strict;
	}

	public Class getWrappedClass() {
		return javaClass;
	}

	public boolean isPrototype() {
		return isPrototype;
	}

	@Override
	protected Object equivalentValues(Object value) {
		// Prototypes compare by their scripting names, instances by their wrapped Java objects; a
		// prototype never equals an instance.
		if (value instanceof DynamicWrapper) {
			DynamicWrapper other = (DynamicWrapper) value;
			if (isPrototype()) {
				if (other.isPrototype()) {
					if (ObjectCompare.equals(this.getClassName(),
							other.getClassName())) {
						return Boolean.TRUE;
					}
				}
				return Boolean.FALSE;
			} else {
				if (!other.isPrototype()) {
					if (ObjectCompare.equals(this.getJavaObject(),
							other.getJavaObject())) {
						return Boolean.TRUE;
					}
				}
				return Boolean.FALSE;
			}
		}

		return super.equivalentValues(value);
	}

	/**
	 * Finds the prototype bound to typeName in the top-level scope and makes an instance with no
	 * Java object yet, to be filled by setJavaObject; returns null when the name is unbound or not
	 * a DynamicWrapper.
	 */
	public static DynamicWrapper createInstance(Scriptable scope,
			String typeName) {
		Scriptable root = ScriptableObject.getTopLevelScope(scope);
		Object obj = root.get(typeName, scope);
		if (obj instanceof DynamicWrapper) {
			DynamicWrapper dw = (DynamicWrapper) obj;
			DynamicWrapper result = new DynamicWrapper(typeName);
			result.javaClass = dw.javaClass;
			result.isPrototype = false;
			// TODO: HashBased str (may be used by context filter)
			result.m_factory = dw.m_factory;
			result.setParentScope(scope);
			// TODO: verifier si je dois mettre sca_proto
			result.setPrototype(dw);
			return result;
		}
		return null;
	}

	@Override
	public String toString() {
		return super.toString() + " / " + _description();
	}

	/**
	 * "Server" is reported when no factory is attached.
	 */
	public String getPluginName() {
		if (m_factory != null)
			return m_factory.getWrapperName();
		return "Server";
	}

	protected IWrapperFactory getWrappedFactory() {
		return m_factory;
	}

}
