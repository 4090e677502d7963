/*
 * Stand-in for the JBoss host's NonSerializableFactory (JBoss 4 is not rebuilt). Under JBoss, the
 * object stayed in a map and its name held a Reference that the JBoss naming service turned back
 * into the object on lookup. The container used here hands bound objects back as they are and
 * does not resolve such References, so the object itself is bound under its name.
 */
package org.jboss.util.naming;

import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class NonSerializableFactory {

	/** Binds target under name; the container creates the missing subcontexts itself. */
	public static synchronized void rebind(Name name, Object target, boolean createSubcontexts) throws NamingException {
		new InitialContext().rebind(name, target);
	}

	public static synchronized void unbind(String key) throws NameNotFoundException {
		try {
			new InitialContext().unbind(key);
		}
		catch (NameNotFoundException ex) {
			throw ex;
		}
		catch (NamingException ex) {
			NameNotFoundException notFound = new NameNotFoundException(key);
			notFound.setRootCause(ex);
			throw notFound;
		}
	}
}
