/*
 * Lets scripts walk a Java iterator, a script array, a Java array or a single value through
 * hasNext and next properties. The constructor turns its argument into the m_iterator field, and
 * each read of next wraps the element through Definitions.newScriptableObject.
 */
package ch.dunes.scripting.jsmodel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

public class JSIterator extends JSObject
{
  public static final String JS_NAME = "Iterator";
   
  private Iterator m_iterator;
  
  public static JSIterator createInstance(
    Scriptable scope, Object object) throws EvaluatorException
  {
    JSIterator result = null;
    if (object == null) return null;
    Context context = Context.getCurrentContext();
    Object construct = null;
    try {
      // The object is passed to the constructor, which turns it into m_iterator; an Iterator
      // argument is also kept as is.
      result = (JSIterator)context.newObject(scope, JS_NAME, new Object[] { object });
      if (object instanceof Iterator)
      {
        result.m_iterator = (Iterator)object;
      }
    } catch (Exception e){
      throw new EvaluatorException("Cannor create "+JS_NAME+" object : "+e);
    }
    return result;
  }
  
  public String getClassName()
  {
    return JS_NAME;
  }
  
  public Object jsGet_next() 
  {
    // Returns null once the iterator is exhausted instead of throwing.
    return (m_iterator != null && m_iterator.hasNext()) ? Definitions.newScriptableObject(this, m_iterator.next()) : null;
  }  
  
  public boolean jsGet_hasNext() {
    return (this.m_iterator != null && this.m_iterator.hasNext()) ? true : false;
  }
  
  public void jsConstructor(Object collection) 
	{
    if (collection instanceof Iterator)
    {
  		this.m_iterator = (Iterator)collection;
    }
    else if (collection instanceof NativeArray) 
    {
			// The script array is copied element by element into a Vector, so later changes to the
			// array do not affect the iteration.
			NativeArray nativeArray = (NativeArray) collection;
    	long length = nativeArray.getLength();
      Vector vector = new Vector();
      for (long i = 0; i < length; i++) 
      {
        vector.add(nativeArray.get((int)i, null));
      }
      this.m_iterator = vector.iterator();			
		}
    else if (collection instanceof Object[]) 
    {
      // Arrays.asList iterates over the Java array in place rather than copying it.
      this.m_iterator = Arrays.asList((Object[])collection).iterator();
		}
    else if (collection != null) 
    {
      // Any other non-null value becomes a one-element sequence; null leaves m_iterator null.
      Vector vector = new Vector(1);
      vector.add(collection);
      this.m_iterator = vector.iterator();
		}
	}
}
