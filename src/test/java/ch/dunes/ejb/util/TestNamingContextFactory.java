/*
 * Stands in for JNDI in tests by keeping bindings in one static map that every context it creates
 * reads. bind registers this factory through the INITIAL_CONTEXT_FACTORY system property, so an
 * InitialContext made afterwards resolves names here; clear empties the map and removes the
 * property. Each context is a dynamic proxy answering only lookup and close.
 */
package ch.dunes.ejb.util;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * Test helper: an in-memory naming context holding the names the server code looks up
 * (java:comp/env entries, java:/DunesDS), as the container binds them.
 */
public class TestNamingContextFactory implements InitialContextFactory {

	/**
	 * Static and concurrent, so bindings made in setup are seen by contexts created later, on any
	 * thread.
	 */
	private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

	public static void bind(String name, Object value) {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNamingContextFactory.class.getName());
		BINDINGS.put(name, value);
	}

	public static void clear() {
		BINDINGS.clear();
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, (proxy,
				method, args) -> {
			// The key is String.valueOf of the argument, so a Name object matches by its text; an
			// unbound name throws NameNotFoundException.
			if (method.getName().equals("lookup")) {
				Object value = BINDINGS.get(String.valueOf(args[0]));
				if (value == null) {
					throw new NameNotFoundException(String.valueOf(args[0]));
				}
				return value;
			}
			if (method.getName().equals("close")) {
				return null;
			}
			// Any other Context method throws, so code under test that binds, lists or renames
			// shows up at once.
			throw new UnsupportedOperationException(method.getName());
		});
	}
}
