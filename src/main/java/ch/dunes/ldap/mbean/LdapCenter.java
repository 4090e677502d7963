/*
 * Runs as a JBoss service that loads LDAP settings from a properties file, builds one shared LDAP
 * factory from them, and routes root-domain lookup, element search and find, and user login
 * through that factory. startService must load the properties before connecting, because every
 * connection setting is read from m_ldapProperties. Each query method first calls the
 * checkFileHasChanged hook, then reads sharedFactory once into a local. It throws
 * IllegalStateException when no factory is connected, and turns a NamingException into a logged
 * warning and a null result. stopService and reconnect disconnect and clear the factory, and
 * reconnect then builds a new one from the properties already in memory.
 */
package ch.dunes.ldap.mbean;

import ch.dunes.ldap.demo.DemoLdapFactory;
import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapFactory;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.UserToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.StringPropertyReplacer;

/**
 * There is only one instance of LDAP factory instantiated.
 */
public class LdapCenter extends ServiceMBeanSupport implements LdapCenterMBean {

	protected Logger log = Logger.getLogger(getClass());
	private Properties m_ldapProperties;
	private String m_propertiesPath;
	/**
	 * Written under the connectToLdap lock and read by query threads without one; volatile makes a
	 * newly published factory visible to those readers.
	 */
	private volatile ILdapFactory sharedFactory;

	
	protected void startService() throws Exception {
		initProperties();
		connectToLdap();

		// Runs only after a successful connect, so a failed LDAP connection makes the service
		// start fail.
		super.startService();
		
		log.info("LDAP Center started.");
	}

	protected void stopService() throws Exception {
		if (sharedFactory != null) {
			sharedFactory.disconnect();
			sharedFactory = null;
		}
	}

	public LdapDomain getLdapDomain() {
		LdapDomain result = null;
		checkFileHasChanged();
		// Reading the field once means a concurrent reconnect or stop that sets it to null between
		// the check and the call cannot cause a NullPointerException.
		ILdapFactory factory = sharedFactory;
		if (factory == null) {
			throw new IllegalStateException("Ldap factory not connected");
		}
		try {
			result = factory.getRootDomain();
		} catch (NamingException e) {
			// more robust on failure
			log.warn("Unable to fetch root domain from LDAP : " + e.getMessage() + "[" + e.getClass().getName() + "]");
			log.debug(e, e);			
       	}
		// Null when the LDAP call failed, so callers must handle a null domain.
		return result;
	}
	
	public DunesQueryResult searchLdapElements(DunesQuery query) {
		DunesQueryResult result = null;
		checkFileHasChanged();
		ILdapFactory factory = sharedFactory;
		if (factory == null)
			throw new IllegalStateException("Ldap factory not connected");
		try {
			result = factory.searchElements(query);
		} catch (NamingException e) {
			// more robust on failure
			log.warn("Unable to fetch all elements from LDAP : " + e.getMessage() + "[" + e.getClass().getName() + "]");
			log.debug(e, e);			
       	}
		return result;
	}

	public LdapElement findLdapElement(String fullLdapName) {
		LdapElement result = null;
		checkFileHasChanged();
		ILdapFactory factory = sharedFactory;
		if (factory == null)
			throw new IllegalStateException("Ldap factory not connected");
		try {
			result = factory.findElement(fullLdapName);
		} catch (NamingException e) {
			// more robust on failure
			log.warn("Unable to fetch element '" + fullLdapName + "' from ldap : " + e.getMessage() + "[" + e.getClass().getName() + "]");
			log.debug(e, e);			
       	}
		return result;
	}
	
	/**
	 * LdapAuthenticationException from the factory reaches the caller, while a NamingException is
	 * only logged and yields null.
	 */
	public LdapUser loginUser(UserToken ut) throws LdapAuthenticationException {
		LdapUser result = null;
		checkFileHasChanged();
		ILdapFactory factory = sharedFactory;
		if (factory == null)
			throw new IllegalStateException("Ldap factory not connected");
		try {
			result = factory.loginUser(ut.getUserName(), ut.getPassword());
		} catch (NamingException e) {
			// more robust on failure
			log.warn("Unable to login user '" + ut.getUserName() + "' from ldap : "
					+ e.getMessage() + "[" + e.getClass().getName() + "]");
			log.debug(e, e);
		}
		return result;
	}
	
	/**
	 * Loads the file only while no properties are held, so properties given through setProperties
	 * before start stop the file from being read and the admin group from being copied.
	 */
	private void initProperties() throws IOException {
		if (m_ldapProperties == null) {
			m_ldapProperties = new Properties();
			File file = new File(m_propertiesPath);
			FileInputStream fis = new FileInputStream(file);
			try {
				m_ldapProperties.load(fis);
			} finally {
				// Closing in finally releases the stream even when load throws.
				fis.close();
			}
			
			// The admin group for Vso is extracted from the ldap properties and copied into the system properties of the JVM.
			// The admin group is loaded before connecting to Ldap !
			String adminGroup = m_ldapProperties.getProperty("ch.dunes.ldap.vso-admin-group");
			if (adminGroup != null)
				System.setProperty("ch.dunes.ldap.vso-admin-group", adminGroup);
		}
	}
	
	/**
	 * Replaces the settings in use; a later reconnect builds the factory from these values.
	 */
	public void setProperties(Properties prop) {
		m_ldapProperties = prop;
	}
	
	/**
	 * Connects the shared LDAP factory if it is not connected yet.
	 * @throws NamingException 
	 */
	private synchronized void connectToLdap() throws NamingException, LdapAuthenticationException {
		// A no-op when a factory already exists, so repeated calls never open a second connection.
		if (sharedFactory == null) {
			// In demo mode, the LDAP connection is simulated
			if (Boolean.getBoolean("ch.dunes.ldap.demo")) {
				log.info("\n****\nLDAP Center started in Demo mode !\n****\n");
				sharedFactory = DemoLdapFactory.getSharedFactory();
			} else {
				// create a property for the ldap factory
				Properties prop = new Properties();

				if (getLdapSoftware() != null) {
					prop.setProperty("ch.dunes.ldap.ldap-software", getLdapSoftware());
				}
				// Properties rejects null values, so a missing group-search, user-search,
				// principal or url key makes this method throw NullPointerException, unlike the
				// optional keys checked above.
				prop.setProperty("ch.dunes.ldap.group-search", getGroupSearchPattern());
				prop.setProperty("ch.dunes.ldap.user-search", getUserSearchPattern());
				prop.setProperty("ch.dunes.ldap.principal", getPrincipalFullName());
				prop.setProperty("ch.dunes.ldap.password", getPrincipalPassword());
				// The filter and deref flags default to "false" when absent, so these two lines
				// never receive null.
				prop.setProperty("ch.dunes.ldap.filter-attribute-in-search", isFilterEnable());
				prop.setProperty("ch.dunes.ldap.deref-link-in-search", isDerefEnable());

				prop.setProperty("ch.dunes.ldap.password", getPrincipalPassword());
				prop.setProperty("ch.dunes.ldap.url", getLdapUrl());

				// optional: referral, security.authentication
				if (getLdapReferral() != null) {
					prop.setProperty(Context.REFERRAL, getLdapReferral());
				}
				if (getLdapSecurityAuthentication() != null) {
					prop.setProperty(Context.SECURITY_AUTHENTICATION, getLdapSecurityAuthentication());
				}

				// connect to LDAP and get the factory
				ILdapFactory factory = LdapFactory.connect(prop);
				// The timeout is set before the factory is published, so readers never see it
				// without one.
				factory.setRequestTimeout(getRequestTimeout());
				sharedFactory = factory;				

			}
		}
	}
	
	public String getLdapPropertiesPath() {
		return m_propertiesPath;
	}

	public void setLdapPropertiesPath(String value) {
		// Expands ${...} system property references in the path before it is stored.
		m_propertiesPath = StringPropertyReplacer.replaceProperties(value);
	}
	
	// Hook for subclasses; does nothing here
	protected void checkFileHasChanged() {
	}
	
	// Properties management
	private String getLdapSoftware() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.ldap-software");
	}
	private String getGroupSearchPattern() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.group-search");
	}
	public String getLdapUrl() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.url");
	}
	public String getLdapReferral() {
		return m_ldapProperties.getProperty(Context.REFERRAL);
	}
	public String getLdapSecurityAuthentication() {
		return m_ldapProperties.getProperty(Context.SECURITY_AUTHENTICATION);
	}
	private String getPrincipalFullName() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.principal");
	}
	private String isDerefEnable() {
		String ret = m_ldapProperties.getProperty("ch.dunes.ldap.deref-link-in-search");
		if (ret == null)
			ret = Boolean.toString(Boolean.FALSE);
		return ret;
	}
	private String isFilterEnable() {
		String ret = m_ldapProperties.getProperty("ch.dunes.ldap.filter-attribute-in-search");
		if (ret == null)
			ret = Boolean.toString(Boolean.FALSE);
		return ret;
	}

	private String getPrincipalPassword() {
		// The stored password goes through EncryptHelper.decrypt before it reaches the factory.
		return EncryptHelper.decrypt(m_ldapProperties.getProperty("ch.dunes.ldap.password"));
	}
	private String getUserSearchPattern() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.user-search");
	}
	/**
	 * Falls back to 5000 when the key is absent or not an integer: for example, "3000" gives 3000
	 * and "abc" gives 5000.
	 */
	private int getRequestTimeout() {
		String to = m_ldapProperties.getProperty("ch.dunes.ldap.timeout");
		if (to != null) {
			try {
				return Integer.parseInt(to);
			} catch (NumberFormatException e) {
				// return default
			}
		}
		return 5000;
	}

	/**
	 * Does not reload the properties file; it reconnects with the settings already held in
	 * m_ldapProperties.
	 */
	public void reconnect() throws Exception {
		/*
		 * if factory already existed, force its deconnection
		 */
		if (sharedFactory != null) {
			try {
				sharedFactory.disconnect();
			} catch (NamingException e) {
				// ignore it
				log.warn("Cannot disconnect LDAP");
			}
			// Cleared even when disconnect failed, so the connectToLdap call below builds a new
			// factory.
			sharedFactory = null;
		}
		/*
		 * Re-instanciate factory with new parameters
		 */
		connectToLdap();
	}
	
}
