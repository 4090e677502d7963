package ch.dunes.scripting.server.log;

import org.jboss.system.ServiceMBean;

/**
 * Adds log queuing on top of the JBoss service lifecycle inherited from ServiceMBean.
 */
public interface PolicyLogCenterMBean extends ServiceMBean {
    
    /**
     * Queues a log message. Logs are sent at a regular interval.
     * 
     * @param ownerId Id of the owner of the log message
     * @param severity Severity of the message.
     * @param message Information message.
     */
    public void generateLogMessage(String ownerId, int severity, String message);
}
