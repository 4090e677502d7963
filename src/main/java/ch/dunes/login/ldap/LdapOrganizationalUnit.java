/*
 * Represents an LDAP organizational unit whose only own data is its ou attribute. It never belongs
 * to a group, and it counts as in scope when its DN starts with the base namespace %base rather
 * than one of the search namespaces.
 */
package ch.dunes.login.ldap;

import com.sun.jndi.ldap.LdapName;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapOrganizationalUnit extends LdapElement
{

    public LdapOrganizationalUnit(ILdapFactory parent)
    {
        super(parent);
    }

    public void init(InitialLdapContext context, Attributes attrs)
        throws NamingException
    {
        m_ouName = getStringAttribute(attrs, "ou");
    }

    public String getName()
    {
        return m_ouName;
    }

    public boolean isMemberOfGroup(LdapGroup group)
    {
        return false;
    }

    /**
     * An empty or null namespace accepts every name and an unparsable one rejects every name, as
     * in the user and group versions.
     */
    public boolean isInLookupBase(Name distinguishedName)
    {
        String searchNamespace = getFactory().getFormattedNamesapce("%base");
        if(searchNamespace == null || searchNamespace.length() <= 0)
            return true;
        try
        {
            LdapName userNamespace = new LdapName(searchNamespace);
            return distinguishedName.startsWith(userNamespace);
        }
        catch(InvalidNameException e)
        {
            log.debug("isInLookupBase-Error", e);
        }
        return false;
    }

    public String toString()
    {
        return "LDAP-OU-['" + getName() + "'] - " + getDistinguishedName();
    }

    private String m_ouName;
}
