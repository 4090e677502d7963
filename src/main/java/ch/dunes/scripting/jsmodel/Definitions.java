/*
 * Lazily created singleton registry of ScriptingMapper instances, which define the object model in
 * a Rhino scope and wrap Java objects for scripts. Mappers are registered with status notLoaded
 * and are loaded on first use by loadMappers, which the do* methods call first, except
 * doCreateNewScriptableObject. defineModelInScope also installs DunesWrapFactory on the current
 * Context, so Java values handed to scripts pass through the mappers. toJavaObject goes the other
 * way: it converts script values such as dates, undefined, JSProperties, wrappers and arrays back
 * to plain Java objects.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.ScriptModuleHelper;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class Definitions {

	private static transient Definitions s_sharedDefinition;
	private enum MapperStatus {loaded, notLoaded};
	
	/**
	 * Keyed by mapper, with each value recording whether loadMapper has run. DunesWrapFactory
	 * reads the key set directly.
	 */
	protected Hashtable<ScriptingMapper, MapperStatus> s_mappers = new Hashtable<ScriptingMapper, MapperStatus>();;
	
	private Definitions() {
		// JSMapper is the only mapper registered at construction; others come in through
		// addMapper.
		this.addMapper(new JSMapper());
	}
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized Definitions getSharedDefinition() {
		if (s_sharedDefinition == null) {
			s_sharedDefinition = new Definitions();
		}
		return s_sharedDefinition;
	}
	
	public static Scriptable createNewScriptableObject(Scriptable pScope, String pObjectName) {
		return getSharedDefinition().doCreateNewScriptableObject(pScope, pObjectName, (Object[])null);
	}

	public static Scriptable createNewScriptableObject(Scriptable pScope, String pObjectName, Object [] pArgs) {
		return getSharedDefinition().doCreateNewScriptableObject(pScope, pObjectName, pArgs);
	}

	public static Object newScriptableObject(Scriptable pScope, Object pObject) {
		return getSharedDefinition().doNewScriptableObject(pScope, pObject);
	}

	public static void defineModelInScope (Scriptable pScope) {
		// The wrap factory is replaced only when a Context is active and is not already using
		// DunesWrapFactory, so repeated calls keep the existing factory.
		if (Context.getCurrentContext() != null && !(Context.getCurrentContext().getWrapFactory() instanceof DunesWrapFactory)) {
			Context.getCurrentContext().setWrapFactory(new DunesWrapFactory());
		}
		getSharedDefinition().doDefineModelInScope(pScope);
	}

	public static void undefineModelInScope (Scriptable pScope) {
		getSharedDefinition().doUndefineModelInScope(pScope);
	}

	public Scriptable doCreateNewScriptableObject(Scriptable pScope, String pObjectName, Object [] pArgs) {
		Context ctx = Context.getCurrentContext();
		Scriptable result = null;
		try {
			result = ctx.newObject(pScope, pObjectName, pArgs);
		} catch (Exception e) {
			System.err.println("ERROR  create Scriptable : " + pObjectName);
			e.printStackTrace();
		}
		return result;
	}
	
	public void addMapper (ScriptingMapper pMapper) {
		Logger.getLogger(Definitions.class).info("Adding mapper : " + pMapper);
		// A duplicate registration leaves the existing status unchanged and only prints a message.
		if (s_mappers.get(pMapper) == null) {
			s_mappers.put(pMapper, MapperStatus.notLoaded);
		} else {
			System.out.println("Scripting mapper added twice ");
		}
	}

	public void removeMapper (ScriptingMapper pMapper) {
		// unloadMapper runs only if the mapper was actually registered.
		if (s_mappers.remove(pMapper) != null) {
			pMapper.unloadMapper();
		}
	}
	
	public Object doNewScriptableObject(Scriptable pScope, Object pObject) {
		loadMappers();
	        return Context.javaToJS(pObject, pScope);
	}
	
	public void doDefineModelInScope(Scriptable pScope) {
		loadMappers();
		// Iterating over a copy of the key set keeps the loop stable if mappers are added or
		// removed while it runs.
		Iterator iter = new Vector(s_mappers.keySet()).iterator();
		while (iter.hasNext()) {
			ScriptingMapper mapper = (ScriptingMapper) iter.next();
			mapper.defineInScope(pScope);
		}
	}
	
	public void doUndefineModelInScope(Scriptable pScope) {
		loadMappers();
		Iterator iter = new Vector(s_mappers.keySet()).iterator();
		while (iter.hasNext()) {
			ScriptingMapper mapper = (ScriptingMapper) iter.next();
			mapper.undefineInScope(pScope);
		}
	}
	
	public void loadMappers() {
		ScriptModuleHelper.class.getName();
		Iterator iter = new Vector(s_mappers.keySet()).iterator();
		while (iter.hasNext()) {
			ScriptingMapper mapper = (ScriptingMapper) iter.next();
			// Loaded mappers are skipped, so in sequential use loadMapper runs once per
			// registration, and mappers added later are loaded on the next call.
			if (s_mappers.get(mapper) != MapperStatus.loaded) {
				mapper.loadMapper();
				s_mappers.put(mapper, MapperStatus.loaded);
			}
		}
	}
	
	public static Object toJavaObject(Object pObject) {
		Object o = pObject;
		if (o != null) {
			// NativeDate is detected by class name and converted to java.util.Date.
			if (o.getClass().getName().endsWith("javascript.NativeDate")) {
				return Context.jsToJava(o, Date.class);
			}
			if (o instanceof Undefined) {
				return null;
			}

			if (o instanceof JSProperties) {
				Hashtable<Object, Object> h = new Hashtable<Object, Object>();
				for (Map.Entry<Object, Object> e : ((JSProperties)o).getHashtable().entrySet()) {
					Object key = toJavaObject(e.getKey());
					Object value = toJavaObject(e.getValue());
					// Entries whose key or value converts to null, such as undefined, are dropped
					// from the resulting Hashtable.
					if (key != null && value != null) {
						h.put(key, value);
					}
				}
				o = h;
			} else	if (o instanceof Wrapper) {
				o = ((Wrapper)o).unwrap();
			} else	if (o instanceof NativeArray) {
				NativeArray arr = (NativeArray) o;
				int size = (int) arr.getLength();
				Object[] newArray = new Object[size];
				for (int i = 0; i<size; i++) {
					// Elements are converted recursively, so nested arrays become nested Object[].
					// For example, [1, undefined] gives a two-slot array whose second slot is
					// null.
					Object arrObj = arr.get(i, null);
					Object newOne = toJavaObject(arrObj);
					newArray[i] = newOne;
				}
				o = newArray;

			} else {
				// Any other value goes through Rhino's generic conversion to a plain Java object.
				o = Context.jsToJava(o, ScriptRuntime.ObjectClass);
			}
		} 
		
		return o;
	}
}
