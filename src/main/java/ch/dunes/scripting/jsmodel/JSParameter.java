/*
 * Gives scripts read-only access to a ScriptModuleParameter's name, description and type under the
 * Parameter class name. createInstance builds the host object through the current Context and then
 * attaches the model object. getParameter casts that object back on every read. No jsSet_ methods
 * exist, so script assignments to these properties never reach the model.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.ScriptModuleParameter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSParameter extends JSObject implements Scriptable {

	public static final String JS_NAME = "Parameter";

	public static JSObject createInstance(Scriptable scope, Object dbElemObject)
	throws EvaluatorException {
		if (dbElemObject==null)
			return null;
		Context cx = Context.getCurrentContext();
		JSObject js = null;
		try {
			js = (JSObject)cx.newObject(scope, JSParameter.JS_NAME, new Object[]{dbElemObject});
			js.setModelObject(dbElemObject);
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create Parameter object : " + e);
		}
		return js;
	}	

	private ScriptModuleParameter getParameter() {
		return (ScriptModuleParameter)m_dbObject;
	}

	public String jsGet_name() {
		return getParameter().getName();
	}
	
	public String jsGet_description() {
		return getParameter().getDescription();
	}

	public String jsGet_type() {
		return getParameter().getType();
	}

	/**
	 * @see org.mozilla.javascript.Scriptable#getClassName()
	 */
	public String getClassName() {
		return JSParameter.JS_NAME;
	}
}
