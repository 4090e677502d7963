/*
 * Loads attribute values on a background thread and tells listeners about each finished load.
 * Callers queue attributes through setup or loadAttribute, which mark them waiting in a status map
 * and wake the worker. run then picks one waiting entry, marks it loading, calls getValue with the
 * shared factory outside the lock, and finally marks it loaded and fires the listeners. The status
 * map is also the monitor for every wait and notify. Nothing loads until start is called, and stop
 * ends the loop once the current attribute is done.
 */
package ch.dunes.vso.attributes.editor;

import ch.dunes.model.Attribute;
import ch.dunes.model.IVSOFactory;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Instances of this class are able to load values for Attribute object.
 */
public class AttributeValueLoader implements Runnable{

	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_LOADING = 1;
	public static final int STATUS_LOADED = 2;
	
	/**
	 * Status of each queued attribute; this map is also the lock and wait/notify monitor shared by
	 * callers and the worker thread.
	 */
	private Hashtable<Attribute,Integer>  	loadingStatusMap;
	private boolean 			alive;
	private IVSOFactory		factory;
	private Vector<AttributeValueLoaderListener>	listeners;
	
	public AttributeValueLoader(){
		this.loadingStatusMap = new Hashtable<Attribute,Integer> ();
		this.alive = true;
		this.listeners =new Vector<AttributeValueLoaderListener>();
	}
	
	/**
	 * Replaces the factory and queues every Attribute in the collection that is not already
	 * tracked; other element types are skipped, and the worker is woken only if something new was
	 * added.
	 */
	public void setup(IVSOFactory factory,Collection aList){
		if (factory==null) throw new NullPointerException("Factory is null");
		synchronized(loadingStatusMap){
			this.factory = factory;
			boolean shouldNotify = false;
			if (aList != null){
				Iterator iter = aList.iterator();
				while (iter.hasNext()) { 
					Object element = iter.next();
					if (element instanceof Attribute) {
						Attribute attribute = (Attribute)element;
						if (!loadingStatusMap.containsKey(attribute)){
							loadingStatusMap.put((Attribute)element,new Integer(STATUS_WAITING));
							shouldNotify = true;
						}
					}
				}
			}
			if (shouldNotify){
				loadingStatusMap.notifyAll();
			}
		}
	}
	
	/**
	 * Add an attribute to load.
	 * 
	 * @param attribute
	 * @return the current status of the attribute
	 */
	public int loadAttribute(Attribute attribute) {
		// A tracked attribute keeps its current status, so this call never requeues an attribute
		// that has already loaded.
		synchronized(loadingStatusMap){
			if (loadingStatusMap.containsKey(attribute)){
				return loadingStatusMap.get(attribute).intValue();
			}
			loadingStatusMap.put(attribute,new Integer(STATUS_WAITING));
			loadingStatusMap.notifyAll();
			return STATUS_WAITING;
		} 
	}
	
	/**
	 * Returns the loading status of the attribute.
	 * 
	 * @param attribute
	 * @return the status, or STATUS_UNKNOWN if the attribute is not known
	 */
	public synchronized int getAttributeStatus(Attribute attribute){
		synchronized(loadingStatusMap){
			Integer value = loadingStatusMap.get(attribute);
			return (value==null)?STATUS_UNKNOWN:value.intValue();
		}
	}
		

	
	/**
	 * Start AttributeValueLoader to retrieve values of Attributes.
	 */
	public void start(){
		Thread thread = new Thread(this, "Attribute View loader");
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}
	
	public void stop(){
		this.alive = false;
		synchronized(loadingStatusMap){
			loadingStatusMap.notifyAll();
		}
	}
	
	/**
	 * Main loop for automatic update thread.
	 */
	public void run(){
		// stop sets alive and then notifies under the lock, so a worker blocked in wait wakes up,
		// finds nothing, and leaves the loop here.
		while (alive) {
			Attribute attribute = null;
			try {
				synchronized(loadingStatusMap){
					// Takes the first waiting attribute in enumeration order; Hashtable order is
					// unspecified, so attributes are not necessarily loaded in the order they were
					// queued.
					Enumeration enumeration = loadingStatusMap.keys();
					while (enumeration.hasMoreElements()) {
						Attribute candidate = (Attribute)enumeration.nextElement();
						int status = loadingStatusMap.get(candidate).intValue();
						if (status==STATUS_WAITING){
							attribute = candidate;
							break;
						}
					}
					if (attribute != null){
						// Marking the attribute as loading before the lock is released stops a
						// later pass from picking the same attribute again.
						loadingStatusMap.put(attribute,new Integer(STATUS_LOADING));
					}else{
						// Nothing is waiting, so unless stop was already called the worker blocks
						// until setup, loadAttribute or stop calls notifyAll.
						if (alive) loadingStatusMap.wait();
					}
				}
				if (attribute!= null){
					try{
						// Runs outside the lock so that callers can queue or query while a slow
						// load is in progress; any exception is swallowed and the attribute is
						// still marked loaded.
						attribute.getValue( factory );
					}catch(Exception e){
					}
					synchronized(loadingStatusMap){
						// If clear removed the attribute during the load, no status is written
						// back and no listener is told.
						if (loadingStatusMap.containsKey(attribute)){
							loadingStatusMap.put(attribute,new Integer(STATUS_LOADED));
							// Listeners run on the loader thread while the map lock is still held.
							fireAttributeLoaded( attribute );
						}
					}
				}
			} catch (InterruptedException e) {
				this.alive = false;
			}
		}
	}

	/**
	 * Add AttributeValueLoaderListener
	 * @param listener
	 */
	public void addAttributeValueLoaderListener(AttributeValueLoaderListener listener){
		this.listeners.add(listener);
	}
	
	/**
	 * Remove AttributeValueLoaderListener
	 * @param listener
	 */
	public void removeAttributeValueLoaderListener(AttributeValueLoaderListener listener){
		this.listeners.remove(listener);
	}

	/**
	 * Notify that an Attribute is loaded.
	 * 
	 * @param attribute
	 */
	protected void fireAttributeLoaded(Attribute attribute) {
		synchronized(listeners){
			// Walks the listeners from last to first while holding the vector's own lock.
			for(int i=listeners.size()-1;i>-1;i--){
				AttributeValueLoaderListener listener = listeners.get(i);
				listener.attributeLoaded(attribute);
			}
		}
	}

	public IVSOFactory getFactory() {
		return factory;
	}
	
	
	public void setFactory(IVSOFactory acl) {
		factory = acl;
	}

	/**
	 * Drops all statuses without notifying; an attribute that is loading at that moment will not
	 * be reported when it finishes.
	 */
	public void clear() {
		this.loadingStatusMap.clear();
	}

}
