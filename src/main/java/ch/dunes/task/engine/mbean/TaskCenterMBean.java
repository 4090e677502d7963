package ch.dunes.task.engine.mbean;

import ch.dunes.task.engine.ITaskCenter;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

/**
 * TaskCenter
 */
public interface TaskCenterMBean 
extends 
	ServiceMBean, ITaskCenter
{
	// =========================
	// === Constants
	// =========================
	
    /**
     * Jndi internal name.
     */
    public static final String JNDI_NAME = "java:/dunes/" + "TaskCenter";
	
    /**
     * ObjectName 
     */
    public static final ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=" + "TaskCenter");
}
