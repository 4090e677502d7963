/*
 * Makes NotificationCenter a JBoss service MBean, with its default JMX object name and the JNDI
 * name under which the running instance is bound.
 */
package ch.dunes.notif.mbean;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

public interface NotificationCenterMBean extends ServiceMBean, INotificationCenter
{
	public static final ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=NotificationCenter");
	public static final String JNDI_INTERNAL_NAME = "java:/dunes/NotificationCenter";
}
