/*
 * Adds the JNDI name and MBean object name under which Debugger publishes itself to the service
 * contract.
 */
package ch.dunes.scripting.debugger.mbean;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

public interface DebuggerMBean extends ServiceMBean, IDebugger
{
   public static final String JNDI_NAME = "java:/dunes/Debugger";
   public static final ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=Debugger");
}
