/*
 * Presents a FinderResult, a type and id pair that carries string key/value properties, as the
 * script class "SDKObject". Property reads and writes are sent to the FinderResult before normal
 * Rhino property handling, so scripts can use arbitrary keys as fields.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.sdk.FinderResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSFinderResult extends JSObject
{
  public static final String JS_NAME =  "SDKObject";

  public static JSFinderResult createInstance(
    Scriptable scope, Object object) throws EvaluatorException
  {
    JSFinderResult result = null;
    if (object == null) return null;
    Context context = Context.getCurrentContext();
    Object construct = null;
    try {
      // The script constructor receives type and id, so jsConstructor builds a fresh FinderResult,
      // which setModelObject then replaces with the original object.
      result = (JSFinderResult)context.newObject(scope,
                                                 JS_NAME,
                                                 new Object[] {((FinderResult)object).getType(),
                                                 ((FinderResult)object).getId()});
      result.setModelObject(object);
    } catch (Exception e){
      throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
    }
    return result;
  }

  public String getClassName()
  {
    return JS_NAME;
  }
  
  public void jsConstructor(Object type, Object id)
  {
    // An existing FinderResult passed as the first argument is used directly; otherwise a null
    // type or id becomes an empty string.
    if (type instanceof FinderResult)
    {
      setModelObject(type);
    }
    else
    {
      String localType = (type != null)?type.toString():"";
      String localId = (id != null)?id.toString():"";
      setModelObject(new FinderResult(localType, localId));
    }
  }
  
  protected FinderResult getFinderResult()
  {
    return (FinderResult)getDatabaseObject();  
  }
  
  /**
   * Override get function to support retrieval of params
   * @param key key of parameter to be retrieved
   * @param start scope to start search in prototype-chain
   * @return value of parameter with key
   */
  public Object get(String key, Scriptable start)
  {
    // A stored value wins over prototype-chain properties such as type and id; a key the
    // FinderResult lacks falls through to the normal lookup.
    if (getFinderResult() != null)
    {
      String result = getFinderResult().get(key);
      if (result != null)
      {
        return result;
      }
    }
    return super.get(key, start);
  }
  
  public void put(String key, Scriptable start, Object value)
  {
    // While a FinderResult is bound, every assignment is stored as its string form, or a null
    // removes the key, and never reaches the ordinary property map.
    if (getFinderResult() != null)
    {
      if (value == null)
        getFinderResult().getProperties().remove(key);
      else
        getFinderResult().put(key, value.toString());
    }
    else
    {
      super.put(key, start, value);
    }
  }
  
  public String jsGet_type()
  {
    return getFinderResult().getType();
  }
  
  public String jsGet_id()
  {
    return getFinderResult().getId();
  }
}
