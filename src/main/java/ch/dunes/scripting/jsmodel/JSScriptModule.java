/*
 * Wraps a ScriptModule (an action) for scripts: its name, module, description, version, result
 * type, parameters and script.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;

import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Scripts see this class under the name "Action"; every getter reads the wrapped ScriptModule on
 * each call.
 */
public class JSScriptModule extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "Action";

	public static JSObject createInstance(Scriptable scope, Object dbElemObject) throws EvaluatorException {
		if (dbElemObject == null)
			return null;
		Context cx = Context.getCurrentContext();
		try {
			JSObject js = (JSObject) cx.newObject(scope, JS_NAME, null);
			// No type check happens here; a model object that is not a ScriptModule only fails
			// when getScriptModule casts it.
			js.setModelObject(dbElemObject);
			return js;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create Action object : " + e);
		}
	}

	public String getClassName() {
		return JS_NAME;
	}

	private ScriptModule getScriptModule() {
		return (ScriptModule) m_dbObject;
	}

	public String jsGet_name() {
		return getScriptModule().getName();
	}

	public String jsGet_module() {
		// Returns the category's name, or null when the action has no category.
		return getScriptModule().getScriptModuleCategory() == null ? null : getScriptModule().getScriptModuleCategory().getName();
	}

	public String jsGet_description() {
		return getScriptModule().getDescription();
	}

	public String jsGet_version() {
		return getScriptModule().getVersion();
	}

	public String jsGet_returnType() {
		return getScriptModule().getResultType();
	}

	/**
	 * Wraps each parameter as a JSParameter and then wraps the array; a null collection gives an
	 * empty array.
	 */
	public Object jsGet_parameters() {
		Collection<ScriptModuleParameter> params = getScriptModule().getParameters();
		JSParameter[] result = new JSParameter[params == null ? 0 : params.size()];
		if (params != null) {
			int i = 0;
			for (Iterator<ScriptModuleParameter> it = params.iterator(); it.hasNext(); i++) {
				result[i] = (JSParameter) Definitions.newScriptableObject(this, it.next());
			}
		}
		return Definitions.newScriptableObject(this, result);
	}

	public String jsGet_script() {
		// loadContent is called before the content is read so the script text is present; the
		// result is null when the action has no content.
		getScriptModule().loadContent();
		return getScriptModule().getScriptModuleContent() == null ? null : getScriptModule().getScriptModuleContent().getScript();
	}

	public String toString() {
		// With no category, string concatenation gives "null/name".
		return jsGet_module() + "/" + jsGet_name();
	}
}
