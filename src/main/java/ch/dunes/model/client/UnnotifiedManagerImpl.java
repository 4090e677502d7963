/*
 * Counts how many times each object has been flagged as unnotified. An object stays unnotified
 * until its count drops to zero or it is cleared. The map holds its keys weakly, so an entry
 * disappears once its object is garbage-collected. Every access locks the map, and null objects
 * are ignored.
 */
package ch.dunes.model.client;

import java.util.WeakHashMap;

/**
 * Reference-counted registry of objects flagged as unnotified.
 * 
 *
 */
public class UnnotifiedManagerImpl implements IUnnotifiedManager {
	
	private final WeakHashMap<Object, Long> unnotifiedTable = new WeakHashMap<Object, Long>();
	
	public UnnotifiedManagerImpl () {

	}
	
	/**
	 * 
	 * @see ch.dunes.model.client.IUnnotifiedManager#addUnnotified(java.lang.Object)
	 */
	public void addUnnotified(Object obj) {
		if (obj == null) return;
		synchronized (unnotifiedTable) {
			// The first add stores 1, and each later add increments it. For example, two adds give
			// a count of 2.
			Long beanId = unnotifiedTable.get(obj);
			Long newValue;
			if (beanId != null) {
				newValue = new Long(beanId.longValue() + 1L);	
			}
			else {
				newValue = new Long(1L);
			}
			unnotifiedTable.put(obj,  newValue);
		}
		
	}
	
	public void clearAllUnnotified() {
		synchronized (unnotifiedTable) {
			unnotifiedTable.clear();
		}
	}

	/**
	 * @see ch.dunes.model.client.IUnnotifiedManager#clearUnnotified(java.lang.Object)
	 */
	public void clearUnnotified(Object obj) {
		if (obj == null) return;
		synchronized (unnotifiedTable) {
			// Drops the object whatever its count, unlike removeUnnotified.
			unnotifiedTable.remove(obj);
		}
	}

	/**
	 * @see ch.dunes.model.client.IUnnotifiedManager#isObjectUnnotified(java.lang.Object)
	 */
	public boolean isObjectUnnotified(Object obj) {
		if (obj == null) return false;
		synchronized (unnotifiedTable) {
			return unnotifiedTable.get(obj) != null;
		}
	}
	
	/**
	 * @see ch.dunes.model.client.IUnnotifiedManager#removeUnnotified(java.lang.Object)
	 */
	public void removeUnnotified(Object obj) {
		if (obj == null) return;
		synchronized (unnotifiedTable) {
			Long val = unnotifiedTable.get(obj);

			if (val != null) {
	
				// Decrements the count and removes the entry when it reaches zero. After two adds
				// and one remove, the count is 1 and the object is still unnotified.
				long newVal = val.longValue() - 1;
				if (newVal <= 0) {
					unnotifiedTable.remove(obj);
				} else {
					unnotifiedTable.put(obj, new Long(newVal));
				}
			}
		}
		
	}

}
