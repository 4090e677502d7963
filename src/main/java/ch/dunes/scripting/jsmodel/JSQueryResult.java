/*
 * Exposes a DunesQueryResult to scripts as QueryResult: the matched elements, the total count and
 * whether the result is partial. createInstance builds it through the current Context and attaches
 * the model object, which the getters cast back. Elements are converted one by one through
 * Definitions.newScriptableObject.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.query.DunesQueryResult;

import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSQueryResult extends JSObject
implements Scriptable {

	public static final String JS_NAME = "QueryResult";

	public static JSObject createInstance(Scriptable scope, Object dbElemObject)
	throws EvaluatorException {
		if (dbElemObject==null)
			return null;
		Context cx = Context.getCurrentContext();
		JSObject js = null;
		try {
			js = (JSObject)cx.newObject(scope, JSQueryResult.JS_NAME, new Object[]{dbElemObject});
			js.setModelObject(dbElemObject);
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create QueryResult object : " + e);
		}
		return js;
	}

	private DunesQueryResult getDunesQueryResult() {
		return (DunesQueryResult)m_dbObject;
	}

	/**
	 * A null element list yields null rather than an empty array. Otherwise a plain Java Object[]
	 * is returned without wrapping the array itself, unlike the category getters.
	 */
	public Object jsGet_elements() {
		List elements = getDunesQueryResult().getElements();
		Object[] jsArr = null;
		if (elements!=null) {
			jsArr = new Object[elements.size()];
			int i = 0;
			Iterator it = elements.iterator();
			while(it.hasNext()) {
				Object el = it.next();
				jsArr[i] = Definitions.newScriptableObject(this, el);
				i++;
			}
		}
		return jsArr;
	}

	/**
	 * Declared as Number so the count reaches scripts as a script number.
	 */
	public Number jsGet_totalCount() {
		return getDunesQueryResult().getTotalCount();
	}

	public Boolean jsGet_partial() {
		return getDunesQueryResult().isPartialResult();
	}

	public String getClassName() {
		return JS_NAME;
	}
}
