/*
 * Wraps a NotFoundObject so scripts get a NotFound placeholder that still reports the string form
 * and type recorded for a value that could not be resolved. createInstance builds it through the
 * current Context under JS_NAME and then sets the model object; the getters read that object back
 * through m_dbObject.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.type.NotFoundObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSNotFound
extends JSObject
implements Scriptable
{

	public static final String JS_NAME = "NotFound";

	public static JSObject createInstance(Scriptable scope, Object dbElemObject)
	throws EvaluatorException {
		if (dbElemObject==null)
			return null;
		Context cx = Context.getCurrentContext();
		JSObject js = null;
		try {
			js = (JSObject)cx.newObject(scope, JSNotFound.JS_NAME, new Object[]{dbElemObject});
			js.setModelObject(dbElemObject);
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create NotFound object : " + e);
		}
		return js;
	}	

	/**
	 * A null hint, used for default conversion, or a String hint gives the fixed text "notfound",
	 * so string concatenation in a script shows that text. Number and other hints fall through to
	 * the inherited conversion.
	 */
	public Object getDefaultValue(Class typeHint) {
		if (typeHint==null || String.class.isAssignableFrom(typeHint))
			return "notfound";
		return super.getDefaultValue(typeHint);
	}

	public String getClassName() {
		return JSNotFound.JS_NAME;
	}
	
	protected NotFoundObject getNotFoundObject() {
		return (NotFoundObject)m_dbObject;
	}
	
	public String jsGet_originalStringRepresentation() {
		return getNotFoundObject().getOriginalStringRepresentation();
	}
	
	public String jsGet_originalType() {
		return getNotFoundObject().getOriginalType();
	}
}
