/*
 * Models a directory domain whose name is its "dc" value, taken from directory attributes by init
 * or from a properties map by initWithProperties; membership and lookup-base checks always answer
 * true.
 */
package ch.dunes.login.ldap;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapDomain extends LdapElement implements Serializable {
	private static final long serialVersionUID = 2L;
	private String m_domainName;

	public LdapDomain(ILdapFactory factory) {
		super(factory);
	}

	/** @see LdapElement#init(InitialLdapContext, Attributes) */
	@Override
	public void init(InitialLdapContext ctx, Attributes attributes)
			throws NamingException {
		// Stays null when the entry has no "dc" attribute, since getStringAttribute returns null
		// then.
		m_domainName = getStringAttribute(attributes, "dc");
	}

	@Override
	public void initWithProperties(Properties environment) {
		// The parent call fills dn, cn and description from the same map before the "dc" key is
		// read.
		super.initWithProperties(environment);
		m_domainName = environment.getProperty("dc");
	}

	@Override
	public String toString() {
		return "LDAP-DOMAIN-['" + getDomainName() + "'] - "
				+ getDistinguishedName();
	}

	public String getDomainName() {
		return m_domainName;
	}

	/** @see LdapElement#isMemberOfGroup(LdapGroup) */
	@Override
	public boolean isMemberOfGroup(LdapGroup group) {
		return true;
	}

	@Override
	public boolean isInLookupBase(Name n) {
		return true;
	}
}
