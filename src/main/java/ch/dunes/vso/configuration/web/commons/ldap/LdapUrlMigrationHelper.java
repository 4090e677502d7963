/*
 * Rewrites stored LDAP URLs by turning an encoded "%20" in front of an "ldap:" or "ldaps:" scheme
 * back into a real space, and leaves every other value, including null, unchanged.
 */
package ch.dunes.vso.configuration.web.commons.ldap;

public class LdapUrlMigrationHelper
{
	/**
	 * Migrates an Ldap Url from previous version(s) according to web specifications fixes
	 * @param ldapUrl the original URL to migrate
	 * @return migrated URL according to specifications
	 */
	public static String migrateLdapUrl(String ldapUrl)
	{
		if(!needsChange(ldapUrl))
		{
			// no url change needed
			return ldapUrl;
		}
		// else try migration
		String migrated = ldapUrl;
		
		if (migrated.indexOf("%20ldap:") > 0)
		{
			migrated = migrated.replace("%20ldap:"," ldap:");
		}
		if (migrated.indexOf("%20ldaps:") > 0)
		{
			migrated = migrated.replace("%20ldaps:", " ldaps:");
		}
		
		return migrated;
	}
	
	/**
	 * verify if provided URL needs change or not (according to actual specification constraints
	 * @param ldapUrl original url to verify
	 * @return true if change needed, false otherway
	 */
	private static boolean needsChange(String ldapUrl)
	{
		if(ldapUrl != null)
		{
			if (ldapUrl.indexOf("%20ldap:") > 0)
			{
				return true;
			}
			else if (ldapUrl.indexOf("%20ldaps:") > 0)
			{
				return true;
			}
		}
		return false;
	}
}
