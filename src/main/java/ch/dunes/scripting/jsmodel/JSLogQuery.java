/*
 * Lets scripts build and adjust a LogQuery: its fetch limit, date range, originator id, target URI
 * and severity threshold. A script-side constructor call binds a new, empty LogQuery, and
 * createInstance binds an existing one in its place. Every property then reads or writes through
 * getLogQuery. Setters check script input and report bad values as EvaluatorException.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.client.LogQuery;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Javascript representation for LogQuery objects.
 */
public class JSLogQuery extends JSObject
{
  private static final long serialVersionUID = 1L;
  public static final String JS_NAME = "LogQuery";

  public static JSObject createInstance(
    Scriptable scope, Object object) throws EvaluatorException
  {
    JSObject result = null;
    if (object == null) return null;
    Context context = Context.getCurrentContext();
    Object construct = null;
    try {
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

  public void jsConstructor()
  {
    // Each script construction starts from an empty LogQuery.
    setModelObject(new LogQuery());
  }

  public int jsGet_fetchLimit()
  {
    return getLogQuery().getFetchLimit();
  }

  public void jsSet_fetchLimit(int fetchLimit)
  {
    getLogQuery().setFetchLimit(fetchLimit);
  }

  public Date jsGet_fromDate()
  {
    return getLogQuery().getFromDate();
  }

  public void jsSet_fromDate(Object date)
  {
    // Null and undefined are rejected as empty; any other value is converted to a Java object and
    // must then be a Date.
    if(date != null && !(date instanceof Undefined))
    {
      date = Definitions.toJavaObject(date);
      if(date instanceof Date)
      {
        // The value goes through a Calendar and back, so the query stores a new Date for the same
        // instant rather than the caller's instance.
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime((Date)date);
        getLogQuery().setFromDate(fromCalendar.getTime());
      }
      else
      {
        throw new EvaluatorException("'date' parameter is not a Date object !");
      }
    }
    else
    {
      throw new EvaluatorException("'date' parameter is empty !");
    }
  }

  public Date jsGet_toDate()
  {
    return getLogQuery().getToDate();
  }

  public void jsSet_toDate(Object date)
  {
    // Same checks and conversion as jsSet_fromDate, applied to the upper bound of the range.
    if(date != null && !(date instanceof Undefined))
    {
      date = Definitions.toJavaObject(date);
      if(date instanceof Date)
      {
        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime((Date)date);
        getLogQuery().setToDate(toCalendar.getTime());
      }
      else
      {
        throw new EvaluatorException("'date' parameter is not a Date object !");
      }
    }
    else
    {
      throw new EvaluatorException("'date' parameter is empty !");
    }
  }

  public String jsGet_originatorId()
  {
    return getLogQuery().getOriginatorId();
  }

  public void jsSet_originatorId(String originatorUri)
  {
    getLogQuery().setOriginatorId(originatorUri);
  }


  public String jsGet_targetUri()
  {
    return getLogQuery().getTargetUri().toString();
  }

  public void jsSet_targetUri(String targetUri)
  {
    try
    {
      // A string the URI class cannot parse is reported as an EvaluatorException that carries the
      // parse message.
      getLogQuery().setTargetUri(new URI(targetUri));
    }
    catch(MalformedURIException e)
    {
      throw new EvaluatorException("Unable to set target uri (Reason : "+e.getMessage()+")");
    }
  }

  public int jsGet_severityThreshold()
  {
    return getLogQuery().getSeverityThreshold();
  }

  public void jsSet_severityThreshold(int severityThreshold)
  {
    getLogQuery().setSeverityThreshold(severityThreshold);
  }

  private LogQuery getLogQuery()
  {
    return (LogQuery)m_dbObject;
  }
}
