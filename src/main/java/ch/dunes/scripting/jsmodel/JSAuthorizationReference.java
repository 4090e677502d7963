/*
 * Script view of an AuthorizationReference: its relation name, return type, object type, the
 * referenced object, its string representation and the objects it authorizes. The two getters that
 * produce objects pass their result through Definitions to get a script value. Any failure in them
 * is logged at debug level and rethrown as EvaluatorException with the cause's message.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.type.ConvertorContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSAuthorizationReference extends JSObject implements Scriptable {

    public static final String JS_NAME = "AuthorizationReference";

    /**
     * Creates a link to a Java AuthorizationReference instance
     */
    public static JSObject createInstance(Scriptable scope, Object modelObject) throws EvaluatorException {
        if (modelObject == null) {
            return null;
        }
        Context ctx = Context.getCurrentContext();
        JSObject jsition = null;
        try {
            // AuthorizationReference must already be defined in scope; the model is given both as
            // the constructor argument and through setModelObject.
            jsition = (JSObject) ctx.newObject(scope, JS_NAME, new Object[]{modelObject});
            jsition.setModelObject(modelObject);
        } catch (Exception ex) {
            throw new EvaluatorException("Cannot create AuthorizationReference object : " + ex);
        }
        return jsition;
    }

    public String getClassName() {
        return JS_NAME;
    }

    private AuthorizationReference getAuthorizationReference() {
        return (AuthorizationReference) m_dbObject;
    }

    /*=======================================================================
    JS getter/setter methods
     =======================================================================*/

    public String jsGet_relationName() {
        return getAuthorizationReference().getRelationName();
    }

    public String jsGet_returnType() {
        return getAuthorizationReference().getReturnType();
    }

    public String jsGet_type() {
        // Script property type maps to objType, the same value JSAuthorizationElement sets to
        // either a type name or a StringRepresentation type.
        return getAuthorizationReference().getObjType();
    }

    public Object jsGet_value() {
        try {
            return Definitions.newScriptableObject(this, getAuthorizationReference().getReferenceObject());
        } catch (Exception ex) {
            log.debug("Unable to get AuthorizationReference value", ex);
            throw new EvaluatorException("Unable to get AuthorizationReference value : " + ex.getMessage());
        }
    }

    public Object jsGet_authorizedObjects() {
        try {
            // The reference's own factory is cast to IVSOFactory and used for the server-side
            // fetch.
            IVSOFactory ivsoFactory = (IVSOFactory) getAuthorizationReference().getFactory();
            String type = getAuthorizationReference().getObjType();
            // An object type ending in ":" yields null without any fetch; a null type throws here
            // and becomes EvaluatorException.
            if (type.endsWith(":")) {
                return null;
            }
            Object authorizedObjects = getAuthorizationReference().fetchAuthorizedObjects(ivsoFactory, ConvertorContext.SERVER_CONTEXT);
            return Definitions.newScriptableObject(this, authorizedObjects);
        } catch (Exception ex) {
            log.debug("Unable to get AuthorizationReference value", ex);
            throw new EvaluatorException("Unable to get AuthorizationReference value : " + ex.getMessage());
        }
    }

    public Object jsGet_stringRepresentation() {
        // Raw value, not wrapped; it is empty for references built from a type name by
        // JSAuthorizationElement.addReference.
        return getAuthorizationReference().getObjStringRep();
    }
}
