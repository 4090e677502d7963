/*
 * Combines the JBoss ServiceMBean lifecycle with the scheduler operations and fixes the JNDI name
 * and JMX object name used to bind and register it.
 */
package ch.dunes.workflow.signal.mbean;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

public interface WorkflowSignalSchedulerMBean extends ServiceMBean, IWorkflowSignalScheduler
{
    public static final String JNDI_NAME = "java:/dunes/WorkflowSignalScheduler";
    public static final ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=WorkflowSignalScheduler");
}
