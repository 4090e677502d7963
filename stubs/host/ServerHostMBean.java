/*
 * Stand-in for the JBoss 4 host program (see ServerHost): the management interface of its
 * jboss.system:type=Server MBean.
 */
package host;

public interface ServerHostMBean {

	void shutdown();
}
