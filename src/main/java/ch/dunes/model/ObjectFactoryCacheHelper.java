/*
 * Keeps one object instance per ID in an object factory's registry. The two getOrRegister methods
 * first copy incoming objects when the factory is not remote. If an object with the same ID is
 * already registered, they refresh it through ObjectFactoryHelper.resetObject and return it.
 * Otherwise they register the new object, then drop it again if AccessRightsHelper.canRegister
 * refuses it. registerObject, unregisterObject and unregisterAll maintain a Hashtable keyed by
 * getId, each while holding that table's lock.
 */
package ch.dunes.model;

import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.SerializationUtils;

/**
 * This class offers methods to manage a Hashtable of IModelObjects. It is specially
 * suited for the use in ObjectFactory implementations.
 */
public class ObjectFactoryCacheHelper
{
	/**
	 * Private and empty, so only the static methods can be used.
	 */
	private ObjectFactoryCacheHelper()
	{
		// just to be there but unreachable for the creation for this class
		// its not made abstract, to enable later the encapsulation of a instance
		// to specifiy a cache
	}
	
	/**
	 * Get the Object corresponding to every collection member. If object already registered, 
	 * use the local version instead of the remote one.
	 * 
	 * The List returned contains:
	 * <li> Elements in the collection are replaced by the reference of the same object that has already been
	 * registered. The elements returned are based on ID comparison.
	 * <li> If an element with the same ID is already registered, the registered element is reseted to contain 
	 * localy all theinformation of the object given in parameter. This object is replaced by the existing, 
	 * registrered object in the list.
	 * <li> Don't forget that the elements of the collection parameter are remote objects !!!! (Externalized/Internalized Object are not supported
	 * with this helper class)
	 * 
	 * @param objectFactory The object factory which will be used to reference the object.
	 * @param ht The objects to get from the local cache or register.
	 * @return The list, with all its member references obtained and registered through the
	 * given ObjectFactory. 
	 */
	@SuppressWarnings("unchecked")
	static public List<? extends IModelObject> getOrRegisterObjects(IObjectFactory objectFactory, Collection ht)
	{
		if (ht==null) return new Vector<IModelObject>();
		
		// Sized to the input, but the result can be shorter: objects refused by access rights or
		// failing registration are left out.
		Vector<IModelObject> tmpVector = new Vector<IModelObject>(ht.size());
		
		IModelObject toRegister;
		IModelObject existing;
		for (Object o: ht)
		{
			toRegister = (IModelObject) o;
			// If client objects clone remote objects so they can reset them localy (if object already localy available) 
			// without causing trouble over the RMI calls
			try
			{
				// The serialize and deserialize round trip makes an independent deep copy, so
				// later resetObject writes into the registered object share nothing with the
				// received one. If copying fails, the error is printed and the original object is
				// used.
				if (!objectFactory.isRemote())
					toRegister = (IModelObject)SerializationUtils.clone(toRegister);
			}
			catch (Exception e)
			{
				e.printStackTrace(); // FIXME use a logger...
			}
			
			
			existing=null;
			
			// Check if the object is already registered
			try
			{
				// RemoteException and DunesServerException from the lookup are printed and
				// existing stays null. The object is then treated as new and registration is
				// attempted.
				existing = objectFactory.getRegisteredObjectWithId(toRegister.getId());		
			
				// If something was already registered, we reset to keep the same reference for the same ID,
				if (existing !=null) {
					// resetObject copies public fields from the incoming copy into the object
					// already held, so references other code holds for this ID see the new values.
					ObjectFactoryHelper.resetObject(existing, toRegister);
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace(); // FIXME use a logger...
			}
			catch (DunesServerException e1)
			{
				e1.printStackTrace(); // FIXME use a logger...
			}
			
			
			IModelObject objToRegisterInAR = null;
			IModelObject returnObject = null;
			// If there is no object registered with the same ID, we create it...
			if (existing==null)
			{
				try
				{	
					// If register throws AlreadyRegisteredException, the trace is printed and
					// nothing is added to the result for this element.
					toRegister.register(objectFactory);
					tmpVector.add(toRegister);
					objToRegisterInAR = toRegister;
					returnObject = toRegister;
					
				}
				// Should not happen !
				catch (AlreadyRegisteredException e)
				{
					e.printStackTrace();// FIXME use a logger...
				}
			}
			// If object with the same ID is already registered, return the registered object instead of the given one
			else
			{
				tmpVector.add(existing);
				// Leaving objToRegisterInAR null means access rights are checked only for objects
				// registered during this call, never for ones already held.
				objToRegisterInAR = null;
				returnObject = existing;
			}
			
			// Check the access rights of the newly registered objects only
			if (objToRegisterInAR instanceof IAccessRightsOwner && 
					! AccessRightsHelper.canRegister((IAccessRightsOwner)objToRegisterInAR,objectFactory))
			{
				// unregister the object!
				try
				{
					// Example: three inputs, where the second is new and refused by canRegister,
					// give a two-element result, and that second object is unregistered again.
					tmpVector.remove(returnObject);
					if (objToRegisterInAR!= null)
						objToRegisterInAR.unregister();
				}
				catch (NotRegisteredException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return tmpVector;
	}
	
	/**
	 * Get the Object corresponding to the param. If object already registered, 
	 * use the local version instead of the remote one.
	 * 
	 * The object returned is:
	 * <li> the reference of the same object that has already been
	 * registered. The element is based on ID comparison.
	 * <li> If an element with the same ID is already registered, the registered element is reseted to contain 
	 * localy all the information of the object given in parameter, and is returned instead of it.
	 * <li> Don't forget that the object given as parameter is a remote object!!!! (Externalized/Internalized Object are not supported
	 * with this helper class)
	 * 
	 * @param objectFactory The object factory which will be used to reference the object.
	 * @param toRegisterParam The object to get from the local cache or register.
	 * @return The object, obtained and registered through the
	 * given ObjectFactory, or null if the access rights do not allow registering it. 
	 */
	
	static public IModelObject getOrRegisterObject(IObjectFactory objectFactory, IModelObject toRegisterParam)
	{
		IModelObject existing = null;
		IModelObject returnObject = null;
		IModelObject objectToRegister = toRegisterParam;
		IModelObject objToRegisterInAR = null;
		
		// Prevent NPEs...
		if (objectToRegister==null) return null;
		
		// If client receives a clone of the remote sent object so it can be reseted
		// over local object with no trouble with the RMI oparations (Current object
		// will not be seen as a future update of the local copy)
		try
		{
			// Same deep copy as in getOrRegisterObjects, with the same fallback to the original
			// object on failure.
			if (!objectFactory.isRemote())
				objectToRegister = (IModelObject)SerializationUtils.clone(objectToRegister);
		}
		catch (Exception e)
		{
			e.printStackTrace(); // FIXME Use a logger...
		}
		
		// Check if the object is already registered
		try
		{
			// As in the collection version, lookup exceptions are printed and lead to an attempt
			// to register the object as new.
			existing = objectFactory.getRegisteredObjectWithId(objectToRegister.getId());
			// If something was already registered, we reset to keep the same reference for the same ID,
			if (existing != null) {
				ObjectFactoryHelper.resetObject(existing, objectToRegister);
			} 
		}
		catch (RemoteException e)
		{
			e.printStackTrace(); // FIXME use a logger...
		}
		catch (DunesServerException e1)
		{
			e1.printStackTrace(); // FIXME use a logger...
		}
		
		
		// If there is no object registered with the same ID, we create it...
		if (existing == null)
		{
			try
			{	
				// A failed registration prints the trace and leaves returnObject null, so the
				// method returns null.
				objectToRegister.register(objectFactory);
				returnObject = objectToRegister;
				objToRegisterInAR = objectToRegister;
			}
			// Should not happen !
			catch (AlreadyRegisteredException e)
			{
				e.printStackTrace();// FIXME use a real logger !!!
			}
		}
		// Return the already registered object
		else
		{
			returnObject = existing;
		}
		
		
		// Check against AR to see if the use has the right for this object
		// We return null if this is not the case !!!
		if (objToRegisterInAR instanceof IAccessRightsOwner && 
				! AccessRightsHelper.canRegister((IAccessRightsOwner)objToRegisterInAR,objectFactory))
		{
			// unregister the object!
			try
			{
				if (objToRegisterInAR!= null)
					objToRegisterInAR.unregister();
			}
			catch (NotRegisteredException e)
			{
				e.printStackTrace();
			}
			// Null here means refused by access rights, after the just-registered object has been
			// unregistered; an object that was already registered is never refused.
			return null;
		}
		
		return returnObject;
	}
	
	
	/**
	 * Register given IModelobjects in a Hashtable.
	 * @param ht The hashtable to keep all the IModelObjects in.
	 * @param obj The object to be registered.
	 * @throws AlreadyRegisteredException If an object having the same ID is already registered.
	 */
	@SuppressWarnings("unchecked")
	static public void registerObject(Hashtable ht, IModelObject obj) throws AlreadyRegisteredException
	{
		// Locking object ht as hashtable supports multi-thread access
		synchronized(ht)
		{
			// Holding ht's own monitor makes the get-then-put a single step, because Hashtable
			// methods lock the same monitor. Registering the same instance twice does nothing,
			// while a different instance with that ID throws with the ID as message.
			String key = obj.getId();
			Object o = ht.get(key);
			
			if (o!=null)
			{
				// If hashtable only contains reference which is given, do nothing
				if (o!=obj) 
				{
					throw new AlreadyRegisteredException(key);
				}
			}
			else
			{
				ht.put(key, obj);
			}
		}
	}

	/**
	 * Unregister given IModelobjects in a Hashtable.
	 * @param ht The hashtable to keep all the IModelObjects in.
	 * @param obj The object to be unregistered.
	 * @throws NotRegisteredException If an object with the same ID has not been registered previously.
	 */
	@SuppressWarnings("unchecked")
	static public void unregisterObject(Hashtable ht, IModelObject obj) throws NotRegisteredException
	{
		// Locking object ht as hashtable supports multi-thread access
		synchronized(ht)
		{
			// Throws unless exactly this instance, compared by reference, is stored under its ID;
			// an absent ID also throws, since the lookup gives null.
			String key = obj.getId();
			// Check if given object is registered
			IModelObject o = (IModelObject) ht.get(key);
			
			//If given ID does not correspond to the expected object, returns a NotRegisteredException
			if (o!=obj) throw new NotRegisteredException(key);
			// Remove given object from hashtable given as parameter
			ht.remove(key);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	static public void unregisterAll(Hashtable ht)
	{
		// Locking object ht as hashtable supports multi-thread access
		synchronized(ht)
		{
			// Works on a copy of the values, so the loop does not walk the table while each
			// unregister call runs. A failing unregister is printed and the rest continue. The
			// table is emptied at the end regardless.
			Vector v = new Vector(ht.values());
			IModelObject obj;
			for (Iterator i = v.iterator(); i.hasNext();)
			{
				obj = (IModelObject)i.next();
				
				// report a not registered exception and go on
				try {obj.unregister();} catch (NotRegisteredException e)
				{
					e.printStackTrace();
				}
			}
			
			ht.clear();
		}
	}
	
}
