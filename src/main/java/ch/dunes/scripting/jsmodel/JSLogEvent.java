/*
 * Read-only script view of a LogEvent: its identifier, severity, timestamp, short and long
 * descriptions, and originator details. createInstance builds the script object by class name and
 * binds the event. Each getter then reads through getLogEvent, which casts the shared m_dbObject
 * field.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.LogEvent;

import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Javascript representation for LogEvent objects.
 */
public class JSLogEvent extends JSObject
{
  private static final long serialVersionUID = 1L;
  public static final String JS_NAME = "LogEvent";

  public static JSObject createInstance(
    Scriptable scope, Object object) throws EvaluatorException
  {
    JSObject result = null;
    // A null model object yields null instead of an empty wrapper.
    if (object == null) return null;
    Context context = Context.getCurrentContext();
    Object construct = null;
    try {
      // The object is built through the scope's constructor registered as JS_NAME, then the event
      // is bound to it explicitly.
      result = (JSObject)context.newObject(scope, JS_NAME, new Object[] {object});
      result.setModelObject(object);
    } catch (Exception e){
      throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
    }
    return result;
  }

  @Override
  public String getClassName()
  {
    return JS_NAME;
  }

  @Override
  public String jsGet_id()
  {
    // The id comes from the inherited getID rather than from a LogEvent getter.
    return getID();
  }

  public int jsGet_severity()
  {
    return getLogEvent().getSeverity();
  }

  public Date jsGet_logTimeStamp()
  {
    return getLogEvent().getLogTimeStamp();
  }

  public String jsGet_shortDescription()
  {
    return getLogEvent().getShortDescription();
  }

  public String jsGet_longDescription()
  {
    return getLogEvent().getLongDescription();
  }

  public String jsGet_originatorUri()
  {
    return getLogEvent().getOriginatorUri();
  }

  public String jsGet_originatorUserName()
  {
    return getLogEvent().getOriginatorUserName();
  }

  public String jsGet_originatorId()
  {
    return getLogEvent().getOriginatorId();
  }

  private LogEvent getLogEvent()
  {
    return (LogEvent)m_dbObject;
  }
}
