/*
 * Authenticates users against LDAP through an MBean registered as dunes:name=LdapConnection, and
 * builds user tokens for outside connections. loginLdap logs the user in, raises rights to
 * administrator when the user belongs to the group named by a system property, and looks up the
 * LDAP domain. Only the login step can fail that call. The static token builders take credentials
 * from system properties or from the logged-in user.
 */
package ch.dunes.model.util;

import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.users.VSOInternalUser;
import ch.dunes.model.users.VSOUser;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.UserToken;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;

public class VSOLoginHelper {
	private Logger log = Logger.getLogger(this.getClass().getName());

	private ObjectName m_sdkModulesObjectName = null;

	public VSOLoginHelper() throws MalformedObjectNameException {
		m_sdkModulesObjectName = new ObjectName("dunes:name=LdapConnection");
	}

	/**
	 * Uses the first MBean server in this JVM. An MBeanException is unwrapped, so the LDAP MBean's
	 * own exception, such as an LdapAuthenticationException, reaches the caller. Any other
	 * failure, including finding no server, is wrapped in a DunesMBeanException.
	 */
	private Object invokeMBean(String op, Object[] args, String[] sign) throws Exception {
		try {
			// Goes through the first mbean server found in the local vm
			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			return server.invoke(m_sdkModulesObjectName, op, args, sign);
		} catch (MBeanException ex) {
			throw ex.getTargetException();
		} catch (Exception ex) {
			throw new DunesMBeanException(5L,
					"Unable to invoke method '" + op + "'", ex);
		}
	}

	/**
	 * Same server lookup and exception handling as invokeMBean, used to read an attribute.
	 */
	private Object getMBeanAttribute(String name) throws Exception {
		try {
			// Goes through the first mbean server found in the local vm
			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			return server.getAttribute(m_sdkModulesObjectName, name);
		} catch (MBeanException ex) {
			throw ex.getTargetException();
		} catch (Exception ex) {
			throw new DunesMBeanException(5L,
					"Unable to get attribute  '" + name + "'", ex);
		}
	}

	public VSOUser loginLdap(UserToken ut) throws LoginException {

		VSOUser.Rights rights = null;
		String domainName = null;

		LdapUser user = null;
		try {
			String op = "loginUser";
			Object[] args = { ut };
			String[] sign = { UserToken.class.getName() };
			// Authentication failures keep their own message, and other failures get a reason
			// prefix; both become a LoginException.
			user = (LdapUser) invokeMBean(op, args, sign);
		} catch (LdapAuthenticationException e) {
			log.debug("Unable to login in ldap", e);
			throw new LoginException(e.getMessage());
		} catch (Exception e) {
			log.debug("Unable to login in ldap", e);
			throw new LoginException("Unable to login (reason : " + e.getMessage() + ")");
		}

		String adminGroupName = System.getProperty(PolicyConstants.LDAP_VSO_ADMIN_GROUP);

		if (adminGroupName != null) {
			try {
				String op = "findLdapElement";
				Object[] args = { adminGroupName };
				String[] sign = { String.class.getName() };
				// Any exception during the group lookup or membership check is only logged. rights
				// then stays unset, and the user falls back to USER.
				LdapGroup adminGroup = (LdapGroup) invokeMBean(op, args, sign);

				if (user.isMemberOfGroup(adminGroup)) {
					rights = VSOUser.Rights.ADMINISTRATOR;
				}
			} catch (Exception e) {
				log.error("Unable to find VSO Admin group !");
			}
		} else {
			log.error("No VSO Administration group found with ldap name : '" + adminGroupName + "'");
		}

		try {
			// A missing domain is not an error; the user simply gets a null domain name.
			LdapDomain domain = (LdapDomain) getMBeanAttribute("LdapDomain");
			if (domain != null) {
				domainName = domain.getDomainName();
			}
			if (domainName == null) {
				log
						.info("No domain found in LDAP, verify the LDAP properties. This is not an error if your base LDAP is not the same as the domain name.");
			}
		} catch (Exception e) {
			log.warn("Unable to find root domain !");
		}

		if (rights == null) {
			rights = VSOUser.Rights.USER;
		}

		return new VSOUser(user, ut, rights, domainName);
	}

	public static UserToken getVMAUserToken(VSOUser vsoUser) {
		if (vsoUser instanceof VSOInternalUser) {
			String username = System.getProperty(PolicyConstants.VC_CONNECTION_USERNAME);
			String password = EncryptHelper.decrypt(System.getProperty(PolicyConstants.VC_CONNECTION_PASSWORD));
			return new UserToken(username, password);

		} else {
			LdapUser ldapUser = vsoUser.getLdapUser();
			if (ldapUser != null) {
				String domainName = null;

				if (Boolean.getBoolean(PolicyConstants.VC_CONNECTION_DOMAIN_USE)) {
					domainName = System.getProperty(PolicyConstants.VC_CONNECTION_DOMAIN);
				}

				String username = ldapUser.getAtomicalUserName();
				if (domainName == null && vsoUser.getDomainName() != null) {
					domainName = vsoUser.getDomainName();
				}

				if (domainName != null && domainName.length() > 0) {
					username = domainName + "\\" + ldapUser.getAtomicalUserName();
				}

				char[] password = vsoUser.getPassword();

				return new UserToken(username, password);
			}
		}
		return null;
	}
	
	/**
	 * Every caller gets the same configured account; the vsoUser argument is not read.
	 */
	public static UserToken getMVSUserToken(VSOUser vsoUser) {
		String username = System.getProperty(PolicyConstants.MVS_CONNECTION_USERNAME);
		String password = EncryptHelper.decrypt(System.getProperty(PolicyConstants.MVS_CONNECTION_PASSWORD));
		return new UserToken(username, password);

	}
}
