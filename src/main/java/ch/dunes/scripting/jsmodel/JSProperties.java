/*
 * The Properties object of scripts: a map of keys to values backed by a Hashtable. Scripts build
 * it with new Properties(), fill it with put and read it back with get, keys and values. A Java
 * Hashtable reaching a script is wrapped in one, sharing the same table.
 */
package ch.dunes.scripting.jsmodel;

import java.util.Hashtable;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSProperties extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "Properties";

	public static JSProperties createInstance(Scriptable scope, Object table) throws EvaluatorException {
		if (table == null)
			return null;
		Context cx = Context.getCurrentContext();
		try {
			JSProperties js = (JSProperties) cx.newObject(scope, JS_NAME, null);
			js.setModelObject(table);
			return js;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create Properties object : " + e);
		}
	}

	public JSProperties() {
		setModelObject(new Hashtable<Object, Object>());
	}

	public void jsConstructor() {
	}

	public String getClassName() {
		return JS_NAME;
	}

	/**
	 * A Map other than a Hashtable is copied into a new table.
	 */
	protected void setModelObject(Object h) {
		if (h instanceof Hashtable) {
			super.setModelObject(h);
		} else if (h instanceof Map) {
			super.setModelObject(new Hashtable<Object, Object>((Map<Object, Object>) h));
		} else {
			throw new IllegalArgumentException("Unable to wrap scriptable object : " + h);
		}
	}

	public Hashtable<Object, Object> getHashtable() {
		return (Hashtable<Object, Object>) m_dbObject;
	}

	/**
	 * Keys are stored as strings. A null or undefined value removes the key, as a Hashtable holds
	 * no nulls.
	 */
	public void jsFunction_put(String key, Object value) {
		if (key == null)
			throw new EvaluatorException("Properties key cannot be null");
		Object javaValue = Definitions.toJavaObject(value);
		if (javaValue == null) {
			getHashtable().remove(key);
		} else {
			getHashtable().put(key, javaValue);
		}
	}

	/**
	 * Returns null for a missing key.
	 */
	public Object jsFunction_get(String key) {
		if (key == null)
			return null;
		Object value = getHashtable().get(key);
		if (value == null || value instanceof Scriptable)
			return value;
		return Definitions.newScriptableObject(this, value);
	}

	public void jsFunction_remove(String key) {
		if (key != null)
			getHashtable().remove(key);
	}

	public boolean jsFunction_containsKey(String key) {
		return key != null && getHashtable().containsKey(key);
	}

	public void jsFunction_clear() {
		getHashtable().clear();
	}

	public Object jsGet_keys() {
		Object[] keys = getHashtable().keySet().toArray();
		return Context.getCurrentContext().newArray(ScriptableObject.getTopLevelScope(this), keys);
	}

	public Object jsGet_values() {
		Object[] values = getHashtable().values().toArray();
		return Context.getCurrentContext().newArray(ScriptableObject.getTopLevelScope(this), values);
	}

	public int jsGet_size() {
		return getHashtable().size();
	}

	public String toString() {
		return getHashtable().toString();
	}
}
