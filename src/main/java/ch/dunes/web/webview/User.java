/*
 * Wraps an LDAP user for webview pages. It resolves a display name with fallbacks and answers
 * group-membership questions. The String overloads look the group or group array up as an
 * attribute of the page given at construction and delegate to the Object overloads. Those
 * overloads require LdapGroup instances and throw ApplicationRuntimeException for anything else.
 */
package ch.dunes.web.webview;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;

import org.apache.hivemind.ApplicationRuntimeException;
import org.jboss.logging.Logger;

public class User {
	public final static Logger log = Logger.getLogger(User.class);

	private LdapUser ldapUser;
	private String displayName;
	private WebviewPage page;

	public User(LdapUser ldapUser, WebviewPage page) {
		this.ldapUser = ldapUser;
		this.displayName = null;
		this.page = page;
	}

	/**
	 * Takes the first non-null, non-empty value among display name, common name and login name.
	 * For example, an empty display name and a common name of "Jo" give "Jo". The result is cached
	 * after the first non-null value, and later LDAP changes are not seen.
	 */
	public String getDisplayName() {
		if (displayName == null) {
			displayName = ldapUser.getDisplayName();
			if (displayName == null || displayName.length() == 0) {
				displayName = ldapUser.getCommonName();
				if (displayName == null || displayName.length() == 0) {
					displayName = ldapUser.getLdapLoginName();
				}
			}
		}
		return displayName;
	}

	/**
	 * A null group is not an LdapGroup and so throws. A missing ldapUser answers false instead of
	 * throwing.
	 */
	public boolean isMemberOfGroup(Object ldapGroup) {
		if (ldapGroup instanceof LdapGroup) {
			return (ldapUser != null && ldapUser
					.isMemberOfGroup((LdapGroup) ldapGroup));
		} else {
			log.error(String.valueOf(ldapGroup)
					+ " is not an instance of LdapGroup.");
			throw new ApplicationRuntimeException(
					"ldapGroup is not an instance of LdapGroup.");
		}
	}

	public boolean isMemberOfGroup(String attributeName) {
		return isMemberOfGroup(page.getAttribute(attributeName));
	}

	/**
	 * Returns true at the first group the user belongs to and false for an empty array. Each
	 * element is type-checked before it is tested, so a non-group element throws only if no
	 * earlier element matched.
	 */
	public boolean isMemberOfGroups(Object[] ldapGroups) {
		if (ldapGroups != null) {
			for (int i = 0; i < ldapGroups.length; i++) {
				if (!(ldapGroups[i] instanceof LdapGroup)) {
					log.error("ldapGroups[" + i
							+ "] is not an instance of LdapGroup.");
					throw new ApplicationRuntimeException("ldapGroups[" + i
							+ "] is not an instance of LdapGroup.");
				}
				LdapGroup ldapGroup = (LdapGroup) ldapGroups[i];

				if (ldapGroups[i] != null && ldapUser != null
						&& (ldapUser.isMemberOfGroup(ldapGroup))) {
					return true;
				}
			}
			return false;
		} else {
			log.error("ldapGroups is null or not of type 'Array of LdapGroup'.");
			throw new ApplicationRuntimeException(
					"ldapGroups is null or not of type 'Array of LdapGroup'.");
		}
	}

	public boolean isMemberOfGroups(String attributeName) {
		// A null attribute reaches the error branch. A non-array attribute fails the cast with
		// ClassCastException.
		return isMemberOfGroups((Object[]) page.getAttribute(attributeName));
	}
}
