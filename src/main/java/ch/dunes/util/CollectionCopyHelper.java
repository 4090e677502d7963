package ch.dunes.util;

import java.util.Collection;
import java.util.Vector;

/**
 * Class used to simply clone a Collection
 */
public class CollectionCopyHelper
{
  /**
   * Method is used to deep copy any objects that implements implements
   * CLoneable interface
   *
   * @param sourceList Collection<T>
   * @return Collection<T> if  sourceList is null return null
   */
  @SuppressWarnings("unchecked")
  public static <T> Collection<T> deepCopy(final Collection<T> sourceList)
  {
    Collection<T> result = null;

    if(sourceList != null)
    {
      try
      {
        result = new Vector<T>();
        for( T o : sourceList)
        {
          if( o instanceof Cloneable)
          {
            // clone() is called by reflection, it must be public
            result.add((T)o.getClass().getMethod("clone", (Class[])null).
                invoke(o, (Object[])null));
          }
          else
          {
            IllegalArgumentException e = new IllegalArgumentException("Collection element not cloneable");
            throw e;
          }
        }

      }
      catch (Exception e)
      {
        IllegalArgumentException ex = new IllegalArgumentException("Collection cannot be cloned", e);
        throw ex;
      }
    }

    return result;
  }
}
