/*
 * Script wrapper for a PolicyEventTrigger, registered as EventTrigger and built through
 * createInstance like the other event wrappers. Beyond source, timestamp and consume, it exposes
 * the trigger name and a getValue function that reads one named entry from the trigger's
 * Properties.
 */
package ch.dunes.scripting.event;

import ch.dunes.scripting.jsmodel.Definitions;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSEventTrigger extends ScriptableObject {
  public static final String JS_NAME = "EventTrigger";

  private PolicyEventTrigger m_event;

  /**
   * Creates a link to a Java PolicyEventTrigger instance
   */
  public static JSEventTrigger createInstance(Scriptable scope, Object modelObject)
  {
    if (modelObject == null) {
      return null;
    }
    Context ctx = Context.getCurrentContext();
    JSEventTrigger jsition = null;

    try {
      // EventTrigger must already be defined in scope; a model that is not a PolicyEventTrigger
      // fails the cast and becomes EvaluatorException.
      jsition = (JSEventTrigger) ctx.newObject(scope, JS_NAME, null);
      jsition.m_event = (PolicyEventTrigger) modelObject;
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

  public String jsGet_triggerName() { return m_event.triggerName; }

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

  /**
   * Returns null both when the trigger carries no Properties and when the name is absent;
   * Properties.getProperty also consults its defaults.
   */
  public String jsFunction_getValue(String name) {
    if (m_event.properties != null)
      return m_event.properties.getProperty(name);
    return null;
  }
}
