/*
 * Script wrapper for a PolicyEventSchedule, registered as EventSchedule and built through
 * createInstance, which attaches the Java event to a scope-registered object. Execution times come
 * in two forms. lastExec and nextExec give the raw millisecond values, including the -1 marker for
 * no time. The Date getters turn the same fields into script dates and map -1 to null.
 */
package ch.dunes.scripting.event;

import ch.dunes.scripting.jsmodel.Definitions;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Javascript representation of a PolicyEventSchedule.
 */
public class JSEventSchedule extends ScriptableObject {
  public static final String JS_NAME = "EventSchedule";

  private PolicyEventSchedule m_event;

  /**
   * Creates a link to a Java PolicyEventSchedule instance
   */
  public static JSEventSchedule createInstance(Scriptable scope, Object modelObject)
  {
    if (modelObject == null) {
      return null;
    }
    Context ctx = Context.getCurrentContext();
    JSEventSchedule jsition = null;

    try {
      // EventSchedule must already be defined in scope; any failure, including the cast, surfaces
      // as EvaluatorException.
      jsition = (JSEventSchedule) ctx.newObject(scope, JS_NAME, null);
      jsition.m_event = (PolicyEventSchedule) modelObject;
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

  public long jsGet_lastExec() { return m_event.lastExecTime; }

  public Object jsGet_nextExecutionDate() {
    long t = m_event.nextExecTime;
    // Only -1 means no next run; for example 0 still gives a Date at the epoch, and only -1 gives
    // null.
    if (t != -1) {
      Date date = new Date();
      date.setTime(t);
      return Definitions.newScriptableObject(this, date);
    }
    else {
      return null;
    }
  }

  public long jsGet_nextExec() { return m_event.nextExecTime; }

  public Object jsGet_lastExecutionDate() {
    long t = m_event.lastExecTime;
    // Same -1 rule as nextExecutionDate, applied to lastExecTime.
    if (t != -1) {
      Date date = new Date();
      date.setTime(t);
      return Definitions.newScriptableObject(this, date);
    }
    else {
      return null;
    }
  }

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
