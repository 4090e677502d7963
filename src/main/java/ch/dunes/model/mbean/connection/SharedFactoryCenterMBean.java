/*
 * JMX management interface exposing lookup-or-create of per-user shared factory names and their
 * retain and release counting.
 */
package ch.dunes.model.mbean.connection;

import ch.dunes.util.UserToken;

import javax.security.auth.login.LoginException;

import org.jboss.system.ServiceMBean;

public interface SharedFactoryCenterMBean extends ServiceMBean {
	public String getFactoryJndiNameForUser(UserToken user, boolean withJms) throws LoginException;
	public void retainJndiName( String name );
	public void releaseJndiName( String name );
}
