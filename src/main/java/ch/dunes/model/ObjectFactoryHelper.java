/*
 * Refreshes a model object in place from another instance of the same class by reflection. Also
 * offers a null-safe equality test, used to skip fields whose values are unchanged.
 */
package ch.dunes.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jboss.logging.Logger;

public class ObjectFactoryHelper
{
	protected final static Logger s_log = Logger.getLogger( ObjectFactoryHelper.class ); 

	private ObjectFactoryHelper()
	{
		// just to be there but unreachable for the creation for this class
		// its not made abstract, to enable later the encapsulation of a instance
		// to specifiy a cache
	}

	/**
	 * Copies the public, non static, non transient field values of source into target.
	 * @param target IModelObject that needs to be refreshed.
	 * @param source IModelObject that will be use as reference.
	 */
	static public void resetObject(IModelObject target, IModelObject source)
	{
		// Null on either side, or classes that are not equal, make this a no-op. The same class
		// name loaded by two class loaders counts as different, which is why both loaders are
		// logged.
		if (target == null || source == null)
			return;
		else
			if (!target.getClass().equals(source.getClass()))
			{
				s_log.debug("**** Try to reset object of different class !!! *****");
				s_log.debug("Local  class : "+target.getClass() + " - "+ target + " CL : "+(target.getClass().getClassLoader()));
				s_log.debug("Other class : "+source.getClass() + " - "+ source + " CL : "+(source.getClass().getClassLoader()));
				s_log.debug("******************************************************");
				return;
			}

		// getFields returns public fields including inherited ones, so the isPublic test below
		// always holds; static and transient fields are left untouched.
		Field[] publicFields = target.getClass().getFields();
		int m; 
		for (int i = 0; i < publicFields.length ; i ++ )
		{
			m = publicFields[i].getModifiers();
			// If non transcient field... Should be Fine
			if (!Modifier.isTransient(m) && !Modifier.isStatic(m) && Modifier.isPublic(m))
			{
				try
				{
					s_log.trace("**** Updating fields : " + publicFields[i].getName() + " -- " + target.getClass());
					Object aFieldObject = publicFields[i].get(source);
					// Only values that differ by objectEquals are written. A field that cannot be
					// set, such as a final one, is logged at error level and skipped.
					if(!objectEquals(aFieldObject,publicFields[i].get(target)))
					{		
						s_log.trace("**** Updated !!!!");
						publicFields[i].set(target,aFieldObject);
					}
				}
				catch (Exception e)
				{
					s_log.error("Update field error : ",e);
				}
			}
		}

	}

	/**
	 * Check if both object are equal.
	 * @param first
	 * @param second
	 * @return true if first and second are equal, or if there are both null.
	 */
	static public boolean objectEquals(Object first, Object second)
	{
		if (first == null)
		{
			if (second == null)
				return true;
			else
				return false;
		}
		else if (second == null)
			return false;
		else 
			return first.equals(second);
	}
}
