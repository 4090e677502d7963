package ch.dunes.mbean.util;

import org.jboss.util.StringPropertyReplacer;

/**
 * Reads the value of a service MBean attribute as the service list gives it: ${name} and
 * ${name:default} references to system properties are replaced by their values.
 */
public class MBeanAttributeHelper {

	private MBeanAttributeHelper() {
	}

	public static String parseMBeanAttribute(String attribute) {
		if (attribute == null) {
			return null;
		}
		return StringPropertyReplacer.replaceProperties(attribute.trim());
	}
}
