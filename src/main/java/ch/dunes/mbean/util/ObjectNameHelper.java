package ch.dunes.mbean.util;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Finds registered MBeans by name.
 */
public class ObjectNameHelper {

	private ObjectNameHelper() {
	}

	/**
	 * @param name an ObjectName, or an ObjectName pattern
	 * @return a registered MBean's name that matches name, or null when none is registered
	 */
	public static ObjectName findAnyObjectName(MBeanServer server, String name) throws MalformedObjectNameException {
		Set<ObjectName> names = server.queryNames(new ObjectName(name), null);
		if (names == null || names.isEmpty()) {
			return null;
		}
		return names.iterator().next();
	}
}
