/*
 * Stand-in for the JBoss 4 host program (see ServerHost): the management interface of its
 * jboss.system:type=Server MBean, which only sends notifications.
 */
package host;

public interface ServerHostMBean {
}
