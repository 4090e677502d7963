/*
 * Declares the management operations of the LDAP service: the JBoss lifecycle, element search and
 * lookup, login, the properties path and a reconnect that rebuilds the connection.
 */
package ch.dunes.ldap.mbean;

import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.UserToken;

import org.jboss.system.ServiceMBean;

public interface LdapCenterMBean extends ServiceMBean {
	DunesQueryResult searchLdapElements(DunesQuery query);
	LdapElement findLdapElement(String fullLdapName);

	LdapUser loginUser(UserToken ut) throws LdapAuthenticationException;

	/**
	 * @return ldap root domain
	 */
	LdapDomain getLdapDomain();
	
	String getLdapPropertiesPath();
	void setLdapPropertiesPath(String value);

	// service management
	String getLdapUrl();
	/**
	 * Drops the current LDAP connection and opens a new one from the settings the service holds.
	 */
	void reconnect() throws Exception;

}
