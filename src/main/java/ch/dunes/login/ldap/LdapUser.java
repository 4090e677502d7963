/*
 * Models a directory user built from LDAP attributes or from stored properties, and answers
 * login-name matching and group membership questions. init reads the name attributes and an id
 * whose source attribute depends on LdapFactory.m_ldapSoftware, then loads the direct groups,
 * either from memberOf on Active Directory or by a member search. Membership checks and
 * getAllGroups start from these direct groups and climb through LdapGroup parent links. On Active
 * Directory, the primary group is also matched separately through primarygroupid and the group
 * SID.
 */
package ch.dunes.login.ldap;

import com.sun.jndi.ldap.LdapName;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapUser extends LdapElement
    implements Serializable
{

    /**
     * m_groups starts as an empty list so init and addGroup never see null; the other fields stay
     * null until init or initWithProperties.
     */
    public LdapUser(ILdapFactory factory)
    {
        super(factory);
        m_ldapLoginName = null;
        m_id = null;
        m_userPrincipalName = null;
        m_displayName = null;
        m_groups = new Vector<LdapGroup>();
        m_ldapServerChoice = null;
        m_primaryGroupID = null;
    }

    /**
     * Both m_ldapLoginName and m_userPrincipalName come from userPrincipalName. The id attribute
     * is chosen by a case-insensitive match on the software name, but the group branch below uses
     * exact equals. A name that differs only in case therefore sets the id and then reaches the
     * IllegalStateException.
     */
    public void init(InitialLdapContext context, Attributes attrs)
        throws NamingException
    {
        m_sn = getStringAttribute(attrs, "sn");
        m_givenName = getStringAttribute(attrs, "givenName");
        m_ldapLoginName = getStringAttribute(attrs, "userPrincipalName");
        m_userPrincipalName = getStringAttribute(attrs, "userPrincipalName");
        if(LdapFactory.m_ldapSoftware.equalsIgnoreCase("Active Directory"))
            m_id = getStringAttribute(attrs, "sAMAccountName");
        else
            if(LdapFactory.m_ldapSoftware.equalsIgnoreCase("OpenLdap"))
                m_id = getStringAttribute(attrs, "uid");
            else
                if(LdapFactory.m_ldapSoftware.equalsIgnoreCase("eDirectory"))
                    m_id = getStringAttribute(attrs, "uid");
                else
                    if(LdapFactory.m_ldapSoftware.equalsIgnoreCase("Sun One Directory"))
                        m_id = getStringAttribute(attrs, "uid");
        // A missing id falls back to the common name, and a missing display name falls back to the
        // id, so displayName is null only when both of those are.
        if(m_id == null)
            m_id = getCommonName();
        m_displayName = getStringAttribute(attrs, "displayName");
        if(m_displayName == null)
            m_displayName = m_id;
        m_email = getStringAttribute(attrs, "mail");
        m_groups.clear();
        if(LdapFactory.m_ldapSoftware.equals("Active Directory"))
        {
            // Only Active Directory records primarygroupid, kept as a string for
            // isPrimaryGroupEquals.
            m_primaryGroupID = getStringAttribute(attrs, "primarygroupid");
            Attribute attOfParents = attrs.get("memberOf");
            if(attOfParents != null)
            {
                NamingEnumeration namingEnumeration = attOfParents.getAll();
                while(namingEnumeration.hasMoreElements()) 
                {
                    Object obj = namingEnumeration.nextElement();
                    try
                    {
                        // Each memberOf DN is resolved and cast to LdapGroup, and a
                        // NamingException skips that entry silently. A resolved element that is
                        // not a group fails the cast and is logged, with the stack trace only when
                        // debug logging is on, before the loop moves on.
                        LdapGroup group = (LdapGroup)getFactory().findLdapElement(context, obj.toString());
                        if(group != null)
                            m_groups.add(group);
                    }
                    catch(NamingException e) { }
                    catch(Exception e)
                    {
                        if(log.isDebugEnabled())
                            log.error("LDAP Error : " + e, e);
                        else
                            log.error("LDAP Error : " + e);
                    }
                }
            }
        } else
        if(LdapFactory.m_ldapSoftware.equals("OpenLdap"))
        {
            // The other directory types search for groups whose member attribute holds this user's
            // DN. Every result is cast to LdapGroup, so a non-group result makes init throw
            // ClassCastException.
            List elements = getFactory().searchElements(LdapHelper.findGroupForUser(getDistinguishedName())).getElements();
            for(Iterator it = elements.iterator(); it.hasNext();)
                m_groups.add((LdapGroup)it.next());

        } else
        if(LdapFactory.m_ldapSoftware.equals("eDirectory"))
        {
            List elements = getFactory().searchElements(LdapHelper.findGroupForUser(getDistinguishedName())).getElements();
            for(Iterator it = elements.iterator(); it.hasNext();)
                m_groups.add((LdapGroup)it.next());

        } else
        if(LdapFactory.m_ldapSoftware.equals("Sun One Directory"))
        {
            List elements = getFactory().searchElements(LdapHelper.findGroupForUser(getDistinguishedName())).getElements();
            for(Iterator it = elements.iterator(); it.hasNext();)
                m_groups.add((LdapGroup)it.next());

        } else
        {
            // Reached when the software name matches none of the four; the attributes above are
            // already set when this is thrown.
            throw new IllegalStateException("LDAP type not set");
        }
    }

    /**
     * Restores names and id from properties without touching groups, mail or the primary group id.
     * When m_ldapSoftware is null or unknown, the id keeps its previous value, and unlike init
     * there is no fallback to the common name.
     */
    public void initWithProperties(Properties props)
    {
        super.initWithProperties(props);
        m_sn = props.getProperty("sn");
        m_givenName = props.getProperty("givenName");
        m_ldapLoginName = props.getProperty("userPrincipalName");
        if(LdapFactory.m_ldapSoftware != null)
            if(LdapFactory.m_ldapSoftware.equalsIgnoreCase("Active Directory"))
                m_id = props.getProperty("sAMAccountName");
            else
                if(LdapFactory.m_ldapSoftware.equalsIgnoreCase("OpenLdap"))
                    m_id = props.getProperty("uid");
                else
                    if(LdapFactory.m_ldapSoftware.equalsIgnoreCase("eDirectory"))
                        m_id = props.getProperty("uid");
                    else
                        if(LdapFactory.m_ldapSoftware.equalsIgnoreCase("Sun One Directory"))
                            m_id = props.getProperty("uid");
        m_displayName = props.getProperty("displayName");
        if(m_displayName == null)
            m_displayName = m_id;
        m_userPrincipalName = props.getProperty("userPrincipalName");
    }

    /**
     * There is no duplicate check, unlike LdapGroup.addUser, so adding the same group twice stores
     * it twice.
     */
    public void addGroup(LdapGroup group)
    {
        m_groups.add(group);
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public String getLdapLoginName()
    {
        return m_ldapLoginName;
    }

    public String getId()
    {
        return m_id;
    }

    public String getUserPrincipalName()
    {
        return m_userPrincipalName;
    }

    public String getIdString()
    {
        return "ldap:" + getDistinguishedName();
    }

    public String toString()
    {
        return "LDAP-USER-['" + getCommonName() + "'] - " + getDistinguishedName();
    }

    /**
     * Returns true when the input equals the DN, ignoring case. Otherwise the part after the first
     * backslash must equal the login name, the id or the user principal name exactly, with case.
     * For EX\jdoe and id jdoe, the stripped jdoe matches the id.
     */
    public boolean isMatchingLoginName(String user)
    {
        String distinguishedName = user;
        if(getDistinguishedName().equalsIgnoreCase(distinguishedName))
            return true;
        // strip a leading DOMAIN\ prefix
        int slashPos = distinguishedName.indexOf('\\');
        if(slashPos != -1)
            distinguishedName = distinguishedName.substring(slashPos + 1);
        String ldapLoginName = getLdapLoginName();
        if(ldapLoginName != null && ldapLoginName.equals(distinguishedName))
            return true;
        String id = getId();
        if(id != null && id.equals(distinguishedName))
            return true;
        String userPrincipalName = getUserPrincipalName();
        return userPrincipalName != null && userPrincipalName.equals(distinguishedName);
    }

    public String getAtomicalUserName()
    {
        if(getId() != null)
            return getId();
        if(getUserPrincipalName() != null)
        {
            String userPrincipalName = getUserPrincipalName();
            String userName = userPrincipalName;
            int atPos = userPrincipalName.indexOf('@');
            if(atPos != -1)
                userName = userPrincipalName.substring(0, atPos);
            return userName;
        } else
        {
            return null;
        }
    }

    /**
     * Holds direct groups only, and returns the internal list itself.
     */
    public Collection<LdapGroup> getGroups()
    {
        return m_groups;
    }

    public String getGivenName()
    {
        return m_givenName;
    }

    public String getSN()
    {
        return m_sn;
    }

    /**
     * Checks the primary group first, then asks each direct group, which climbs its own parents.
     * The primary group's parents are not climbed here unless that group is also in m_groups.
     */
    public boolean isMemberOfGroup(LdapGroup group)
    {
        if(isPrimaryGroupEquals(group))
            return true;
        Iterator it = getGroups().iterator();
        LdapGroup g;
        do
        {
            if(!it.hasNext())
                break;
            g = (LdapGroup)it.next();
            if(g.isMemberOfGroup(group))
                return true;
        } while(true);
        return false;
    }

    /**
     * Matches when the group's SID ends with a dash followed by the primary group id. Primary id
     * 513 matches a SID ending in -513 but not one ending in -1513. Any exception counts as no
     * match.
     */
    private boolean isPrimaryGroupEquals(LdapGroup group)
    {
        try
        {
            if(m_primaryGroupID != null && group.getSID() != null && group.getSID().endsWith("-" + m_primaryGroupID))
                return true;
        }
        catch(Exception e) { }
        return false;
    }

    /**
     * Uses the user search namespace %usearch; an empty or null namespace accepts every name and
     * an unparsable one rejects every name.
     */
    public boolean isInLookupBase(Name distinguishedName)
    {
        String searchNamespace = getFactory().getFormattedNamesapce("%usearch");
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

    public String getEmailAddress()
    {
        return m_email;
    }

    /**
     * Collects direct and inherited groups into a Hashtable keyed by DN, so each group appears
     * once even when reached by several paths; the result is the table's values view.
     */
    public Collection<LdapGroup> getAllGroups()
    {
        Hashtable allGroups = new Hashtable();
        findAllGroups(allGroups);
        return allGroups.values();
    }

    /**
     * Seeds the walk with the direct groups and lets LdapGroup.findAllGroups add their ancestors;
     * the shared table also serves as the visited set.
     */
    void findAllGroups(Hashtable allGroups)
    {
        Collection c = getGroups();
        if(allGroups != null)
        {
            for(Iterator i = c.iterator(); i.hasNext();)
            {
                LdapGroup g = (LdapGroup)i.next();
                if(allGroups.get(g.getDn()) == null)
                {
                    allGroups.put(g.getDn(), g);
                    g.findAllGroups(allGroups);
                }
            }

        }
    }

    private static final long serialVersionUID = 3L;
    private String m_sn;
    private String m_givenName;
    private String m_ldapLoginName;
    private String m_id;
    private String m_userPrincipalName;
    private String m_displayName;
    private Collection<LdapGroup> m_groups;
    private String m_email;
    private String m_ldapServerChoice;
    private String m_primaryGroupID;
}
