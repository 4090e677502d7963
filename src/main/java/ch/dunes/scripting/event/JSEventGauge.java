/*
 * Script wrapper for a PolicyEventGauge, registered under the JS class name EventGauge.
 * createInstance builds the scope-registered object through the current Rhino Context and attaches
 * the Java event. The jsGet_ methods then expose its source, timestamp, key, numeric value and
 * device as script properties, and consume marks the event as handled.
 */
package ch.dunes.scripting.event;

import ch.dunes.scripting.jsmodel.Definitions;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Javascript representation of a PolicyEventGauge,
 * for gauge events.
 */
public class JSEventGauge extends ScriptableObject {
  public static final String JS_NAME = "EventGauge";

  private PolicyEventGauge m_event;

  /**
   * Creates a link to a Java PolicyEventGauge instance
   */
  public static JSEventGauge createInstance(Scriptable scope, Object modelObject)
  {
    if (modelObject == null) {
      return null;
    }
    Context ctx = Context.getCurrentContext();
    JSEventGauge jsition = null;

    try {
      // EventGauge must already be defined in scope; failures there, or in the cast below, all
      // leave as EvaluatorException.
      jsition = (JSEventGauge) ctx.newObject(scope, JS_NAME, null);
      jsition.m_event = (PolicyEventGauge) modelObject;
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
    // A null source stays null; anything else is converted to its script form by Definitions.
    if (m_event.source != null)
      return Definitions.newScriptableObject(this, m_event.source);
    else
      return null;
  }

  public long jsGet_when() { return m_event.when; }

  /**
   * Script property perfKey reads the Java field key.
   */
  public String jsGet_perfKey() { return m_event.key; }

  public double jsGet_value() { return m_event.value; }

  public String jsGet_device() { return m_event.device; }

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
