/*
 * Exposes a PolicyEvent to Rhino scripts as an object of JS class Event: the jsGet_ methods become
 * script properties and jsFunction_consume becomes a script function. Instances are meant to come
 * from createInstance, which asks the Context bound to the current thread to build a
 * scope-registered Event and then attaches the Java event. The getters assume m_event is set, so
 * an object built any other way cannot be read.
 */
package ch.dunes.scripting.event;

import ch.dunes.scripting.jsmodel.Definitions;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Javascript representation of a PolicyEvent.
 */
public class JSEvent extends ScriptableObject {
  public static final String JS_NAME = "Event";

  private PolicyEvent m_event;

  /**
   * Creates a link to a Java PolicyEvent instance
   */
  public static JSEvent createInstance(Scriptable scope, Object modelObject)
  {
    if (modelObject == null) {
      return null;
    }
    Context ctx = Context.getCurrentContext();
    JSEvent jsition = null;

    try {
      // Event must already be defined in scope; any failure here, including a model that fails the
      // cast below, is rethrown as EvaluatorException.
      jsition = (JSEvent) ctx.newObject(scope, JS_NAME, null);
      jsition.m_event = (PolicyEvent) modelObject;
    }
    catch( Exception ex ) {
      throw new EvaluatorException("Cannot create Date object : " + ex );
    }
    return jsition;
  }

  public String getClassName() {
    return JS_NAME;
  }

  public Object jsGet_source() {
    if (m_event.source != null)
      return Definitions.newScriptableObject(this, m_event.source);
    else
      return null;
  }

  public long jsGet_when() { return m_event.when; }

  public String jsGet_valueOf() {
    return "" + JS_NAME + ": (" + m_event.source + ")";
  }
  
  /**
   * @see org.mozilla.javascript.ScriptableObject#getDefaultValue(java.lang.Class)
   */
  public Object getDefaultValue(Class hint) {
    return getClassName() + ":" + this.toString();
  }

  public void jsFunction_consume(String consumer) { m_event.consume(consumer); }
}
