/*
 * Stand-in for the JBoss host's java:/ namespace (see ServerHost). Inside a bean the container
 * resolves java: names in the bean's own context; a name it does not hold there is handed to the
 * java URL context factories of the other naming packages, this one among them, which looks it up
 * in the container's naming root, where ServerHost and the services bind what JBoss held under java:/.
 */
package host.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

import host.ServerHost;

public class javaURLContextFactory implements ObjectFactory {

	/** Set while a name is looked up in the root, whose own misses come back here. */
	private static final ThreadLocal<Boolean> LOOKING_UP = new ThreadLocal<Boolean>();

	/** The object bound under name in the naming root, or null when the root holds none. */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		if (name == null || LOOKING_UP.get() != null)
			return null;
		LOOKING_UP.set(Boolean.TRUE);
		try {
			return ServerHost.rootContext().lookup(name.toString());
		}
		catch (NamingException ex) {
			return null;
		}
		finally {
			LOOKING_UP.remove();
		}
	}
}
