/*
 * JMX service interface that joins the JBoss ServiceMBean lifecycle with the IWorkflowEngine
 * operations, and fixes its JNDI and object names.
 */
package ch.dunes.workflow.engine.mbean;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

/**
 * Defines the interface for workflow execution
 */
public interface WorkflowEngineMBean extends ServiceMBean, IWorkflowEngine
{

   public static final String JNDI_NAME = "java:/dunes/WorkflowEngine";

   public static final ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=WorkflowEngine");

}
