/*
 * Serializable holder for an authenticated user's directory entry, the token given at login, a
 * rights level and a domain name. Getters expose these values, and admin status is derived from
 * the rights mask.
 */
package ch.dunes.model.users;

import ch.dunes.login.ldap.LdapUser;
import ch.dunes.util.UserToken;

import java.io.Serializable;

public class VSOUser
        implements
            Serializable
{

    private static final long serialVersionUID = 2L;

    /**
     * Rights levels are bit masks: bit 0x01 is set for DEVELOPER and ADMINISTRATOR, and bit 0x02
     * is set only for ADMINISTRATOR.
     */
    public enum Rights
            implements
                Serializable
    {

        USER (0x00),
        DEVELOPER (0x01),
        ADMINISTRATOR (0x03);

        private static final long serialVersionUID = 1L;

        private int mask;

        Rights (int mask)
        {
            this.mask = mask;
        }
    }

    /**
     * Bit that hasAdminRights tests against the mask of the current rights level.
     */
    private static final int RIGHTS_ADMINISTRATOR_MASK = 0x02;

    private LdapUser m_ldapUser;
    private UserToken m_inputUserToken;
    private Rights m_rights;
    private String m_domain;

    protected VSOUser ()
    {
    }

    public VSOUser (LdapUser ldapUser,
                    UserToken userToken,
                    Rights rights,
                    String domainName)
    {
        m_ldapUser = ldapUser;
        m_inputUserToken = userToken;
        m_rights = rights;
        m_domain = domainName;
    }

    public LdapUser getLdapUser ()
    {
        return m_ldapUser;
    }

    public String getDisplayName()
    {
        // Requires a non-null LdapUser, since the display name is read from the directory entry.
        return m_ldapUser.getDisplayName();
    }

    public char[] getPassword()
    {
        return m_inputUserToken.getPassword();
    }

    public UserToken getInputUserToken ()
    {
        return m_inputUserToken;
    }

    /**
     * ADMINISTRATOR gives 0x03 & 0x02 = 0x02, so true; DEVELOPER gives 0x01 & 0x02 = 0 and USER
     * gives 0, so both are false.
     */
    public boolean hasAdminRights()
    {
        return (m_rights.mask & RIGHTS_ADMINISTRATOR_MASK) > 0;
    }

    public String getDomainName ()
    {
        return m_domain;
    }
}
