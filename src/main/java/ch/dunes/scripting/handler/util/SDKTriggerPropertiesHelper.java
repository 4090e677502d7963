package ch.dunes.scripting.handler.util;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;

public class SDKTriggerPropertiesHelper {
	
	
	/**
	 * This function is used to extract the properties from
	 * the JMS message, where all property names which start with
	 * the prefix "SDK_" are put into the resulting properties list
	 */
	public static Properties extractProperties(Message message) throws JMSException {
		final Properties props = new Properties();
		for (Enumeration e = message.getPropertyNames(); e.hasMoreElements();) {
			// map JMSProperty names to SDK property names
			// note: 4 = "SDK_".length()
			String property = (String) e.nextElement();
			if (property.startsWith("SDK_")) {
				final String sdkProperty = property.substring(4);
				final String value = message.getStringProperty(property);
				if (value != null) {
					props.setProperty(sdkProperty, value);
				}
			}
		}
		return props;
	}	

}
