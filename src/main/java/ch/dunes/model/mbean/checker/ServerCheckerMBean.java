/*
 * JMX management interface joining the JBoss service lifecycle and checker operations, with the
 * default object name.
 */
package ch.dunes.model.mbean.checker;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

public interface ServerCheckerMBean
    extends ServiceMBean, IServerChecker {
    public final static ObjectName OBJECT_NAME = ObjectNameFactory
    .create("dunes:name=ServerChecker");
}
