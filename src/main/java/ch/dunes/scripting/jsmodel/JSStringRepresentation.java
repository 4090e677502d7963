/*
 * Wraps a StringRepresentation for scripts: a typed value kept as its string form.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.StringRepresentation;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSStringRepresentation extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "StringRepresentation";

	public static JSObject createInstance(Scriptable scope, Object dbElemObject) throws EvaluatorException {
		if (dbElemObject == null)
			return null;
		Context cx = Context.getCurrentContext();
		try {
			JSObject js = (JSObject) cx.newObject(scope, JS_NAME, null);
			// No type check happens here; a model object that is not a StringRepresentation only
			// fails when a getter casts it.
			js.setModelObject(dbElemObject);
			return js;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create StringRepresentation object : " + e);
		}
	}

	public String getClassName() {
		return JS_NAME;
	}

	private StringRepresentation getStringRepresentation() {
		return (StringRepresentation) m_dbObject;
	}

	public String jsGet_type() {
		return getStringRepresentation().getType();
	}

	public String jsGet_stringValue() {
		return getStringRepresentation().getStringValue();
	}

	/**
	 * The value converted back to its object, through the scripting factory.
	 */
	public Object jsGet_value() {
		try {
			// The factory from getFactory resolves the stored string into its object. A null
			// result stays null instead of being wrapped, and any failure is rethrown as an
			// EvaluatorException carrying the cause's message.
			Object value = getStringRepresentation().getObjectValue(getFactory());
			return value == null ? null : Definitions.newScriptableObject(this, value);
		} catch (Exception e) {
			throw new EvaluatorException("Unable to convert value : " + e.getMessage());
		}
	}

	public String toString() {
		// The string form doubles as the script-visible text of the object.
		return jsGet_stringValue();
	}
}
