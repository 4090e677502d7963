/*
 * Models a directory group loaded from LDAP attributes and links it into a two-way graph of parent
 * groups and sub groups. init fills the name, mail and member DNs and resolves parent groups: it
 * reads memberOf on Active Directory, and on the other directory types chosen by
 * LdapFactory.m_ldapSoftware it searches for groups that list this DN. addParentGroup and
 * addSubgroup keep both sides of each link in step. isMemberOfGroup and findAllGroups walk the
 * parent links upward with visited sets, so cyclic nesting ends. Active Directory groups also
 * carry their objectSid as an S-string, which LdapUser compares against a user's primary group id.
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
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * Members are kept as DN strings, while parent groups and sub groups are held as objects;
 * LdapUserHelper.convertDNCollection can turn the member DNs into elements.
 */
public class LdapGroup extends LdapElement
    implements Serializable
{

    /**
     * The member, sub group and parent lists start empty rather than null, so init and the add
     * methods can call contains and add without null checks; m_sid stays null until an Active
     * Directory init.
     */
    public LdapGroup(ILdapFactory parent)
    {
        super(parent);
        m_members = new Vector();
        m_users = null;
        m_subGroups = new Vector();
        m_parentGroups = new Vector();
        m_sid = null;
    }

    /**
     * Expects LdapFactory.m_ldapSoftware to equal one of the four names below, matched
     * case-sensitively; any other value leaves the member list empty and adds no parents.
     * m_members is cleared on each call but m_parentGroups is not, so a repeated init only adds
     * parent links and relies on addParentGroup to skip duplicates.
     */
    public void init(InitialLdapContext context, Attributes attrs)
        throws NamingException
    {
        // The name attribute is preferred, with cn as the fallback when name is absent.
        m_groupName = getStringAttribute(attrs, "name");
        if(m_groupName == null)
            m_groupName = getStringAttribute(attrs, "cn");
        m_email = getStringAttribute(attrs, "mail");
        m_members.clear();
        if(LdapFactory.m_ldapSoftware.equals("Active Directory"))
        {
            // A missing or unconvertible SID leaves m_sid null.
            m_sid = extractSID(attrs);
            Attribute attOfParents = attrs.get("memberOf");
            if(attOfParents != null)
            {
                NamingEnumeration namingEnumeration = attOfParents.getAll();
                while(namingEnumeration.hasMoreElements())
                {
                    Object obj = namingEnumeration.nextElement();
                    try
                    {
                        // Each memberOf value is a DN resolved through the factory, and resolved
                        // elements that are not groups are ignored. A NameNotFoundException skips
                        // only that entry, so one stale reference does not abort init; other
                        // NamingExceptions propagate.
                        LdapElement element = getFactory().findLdapElement(context, obj.toString());
                        if(element != null && (element instanceof LdapGroup))
                        {
                            LdapGroup ldapgroup = (LdapGroup)element;
                            addParentGroup(ldapgroup);
                        }
                    }
                    catch(NameNotFoundException e) { }
                }

            }
            Attribute attOfChildren = attrs.get("member");
            if(attOfChildren != null)
            {
                NamingEnumeration namingEnumeration = attOfChildren.getAll();
                // The loop header itself stores each member value through addMemberDN, which
                // removes duplicates; members stay DN strings and are not resolved here.
                for(; namingEnumeration.hasMoreElements(); addMemberDN(namingEnumeration.nextElement().toString()));
            }
        } 
        else
            if(LdapFactory.m_ldapSoftware.equals("OpenLdap"))
            {
                // Without memberOf, the directory is searched with the LdapHelper.findGroupForUser
                // filter for elements whose member attribute holds this group's DN, and only
                // LdapGroup results become parents. The filter uses this element's DN, which init
                // itself does not set.
                List elements = getFactory().searchElements(LdapHelper.findGroupForUser(getDistinguishedName())).getElements();
                for(Iterator it = elements.iterator(); it.hasNext();)
                {
                    LdapElement ele = (LdapElement)it.next();
                    if(ele instanceof LdapGroup)
                        addParentGroup((LdapGroup)ele);
                }

                Attribute attOfChildren = attrs.get("member");
                if(attOfChildren != null)
                {
                    NamingEnumeration namingEnumeration = attOfChildren.getAll();
                    for(; namingEnumeration.hasMoreElements(); addMemberDN(namingEnumeration.nextElement().toString()));
                }
            } 
            else
                if(LdapFactory.m_ldapSoftware.equals("eDirectory"))
                {
                    List elements = getFactory().searchElements(LdapHelper.findGroupForUser(getDistinguishedName())).getElements();
                    for(Iterator it = elements.iterator(); it.hasNext();)
                    {
                        LdapElement ele = (LdapElement)it.next();
                        if(ele instanceof LdapGroup)
                            addParentGroup((LdapGroup)ele);
                    }

                    Attribute attOfChildren = attrs.get("member");
                    if(attOfChildren != null)
                    {
                        NamingEnumeration namingEnumeration = attOfChildren.getAll();
                        for(; namingEnumeration.hasMoreElements(); addMemberDN(namingEnumeration.nextElement().toString()));
                    }
                } 
                else
                    if(LdapFactory.m_ldapSoftware.equals("Sun One Directory"))
                    {
                        List elements = getFactory().searchElements(LdapHelper.findGroupForUser(getDistinguishedName())).getElements();
                        for(Iterator it = elements.iterator(); it.hasNext();)
                        {
                            LdapElement ele = (LdapElement)it.next();
                            if(ele instanceof LdapGroup)
                                addParentGroup((LdapGroup)ele);
                        }

                        // Sun One Directory lists members under uniqueMember instead of member.
                        Attribute attOfChildren = attrs.get("uniqueMember");
                        if(attOfChildren != null)
                        {
                            NamingEnumeration namingEnumeration = attOfChildren.getAll();
                            for(; namingEnumeration.hasMoreElements(); addMemberDN(namingEnumeration.nextElement().toString()));
                        }
                    }
    }

    /**
     * Returns null when objectSid is absent or empty. It also returns null, logging at debug level
     * only, when the value is not a byte array or conversion throws, because the cast and the
     * conversion both sit inside the catch.
     */
    private String extractSID(Attributes attrs)
        throws NamingException
    {
        Attribute sidAtt = attrs.get("objectSid");
        if(sidAtt == null || sidAtt.get() == null)
            return null;
        try
        {
            byte sid_bytes[] = (byte[])sidAtt.get();
            return binarySidToStringSid(sid_bytes);
        }
        catch(Exception e)
        {
            log.debug("Unable to get SID for group : '" + getDn() + "' in Active Directory.");
        }
        return null;
    }

    public static final String binarySidToStringSidNew(byte abSid[])
    {
        StringBuffer strSid = new StringBuffer();
        strSid.append("S-");
        try
        {
            strSid.append(abSid[0]);
            short numAuth = (short)abSid[1];
            if(abSid[2] == 0 && abSid[3] == 0)
            {
                long identAuth = abSid[7] | abSid[6] << 8 | abSid[5] << 16 | abSid[4] << 24;
                strSid.append('-').append(identAuth);
            } else
            {
                String strAuth = String.format("0x{0:x2}{1:x2}{2:x2}{3:x2}{4:x2}{5:x2}", new Object[] {
                    new byte[] { abSid[2], abSid[3], abSid[4], abSid[5], abSid[6], abSid[7] }
                });
                strSid.append('-').append(strAuth);
            }
            for(int loopCount = 0; loopCount < numAuth; loopCount++)
            {
                int offset = 8 + loopCount * 4;
                long subAuth = 0L;
                if(offset < abSid.length)
                    subAuth = (abSid[offset + 0] & 0xffL) << 0;
                if(offset + 1 < abSid.length)
                    subAuth |= (abSid[offset + 1] & 0xffL) << 8;
                if(offset + 2 < abSid.length)
                    subAuth |= (abSid[offset + 2] & 0xffL) << 16;
                if(offset + 3 < abSid.length)
                    subAuth |= (abSid[offset + 3] & 0xffL) << 24;
                strSid.append('-').append(subAuth);
            }

        }
        catch(Exception e)
        {
            log.warn("binarySidToStringSid(byte[] SID) -> " + e.getMessage(), e);
        }
        return strSid.toString();
    }

    /**
     * Builds the S-prefixed, dash-separated text of a binary SID by concatenation: byte 0 as the
     * first number, a value assembled from bytes 4 to 7, then one unsigned decimal per
     * sub-authority. Too short an array throws ArrayIndexOutOfBoundsException to the caller, which
     * extractSID catches.
     */
    public static final String binarySidToStringSid(byte abSid[])
    {
        String strSID = "";
        String strReturn = "S";
        long strSIDL = abSid[0];
        strReturn = strReturn + "-" + Long.toString(strSIDL);
        long innerValue = abSid[4];
        for(int i = 0; i < 4; i++)
            innerValue = (innerValue << 8) + (abSid[4 + i] & 0xff);

        strReturn = strReturn + "-" + Long.toString(innerValue);
        // The loop count is taken from bytes 1 and 2, and each iteration reads the next 4-byte
        // block, starting at offset 8.
        long countValue = ((long)abSid[2] << 8) + (long)(abSid[1] & 0xff);
        for(int i = 0; (long)i < countValue; i++)
        {
            // sub-authorities are stored little-endian, 4 bytes each
            long strValue = abSid[11 + i * 4] & 0xff;
            // Bytes are folded from offset 11 down to 8, each masked with 0xff so it stays
            // unsigned. For i = 0 and bytes 8..11 = 0x01, 0x02, 0x00, 0x00, the value is
            // 0x00000201 = 513.
            for(int j = 1; j < 4; j++)
                strValue = (strValue << 8) + (abSid[11 - j + i * 4] & 0xff);

            strReturn = strReturn + "-" + Long.toString(strValue);
        }

        return strReturn;
    }

    /**
     * Only the group name is restored from properties; mail, SID, members and group links are not
     * set here.
     */
    public void initWithProperties(Properties props)
    {
        super.initWithProperties(props);
        m_groupName = props.getProperty("name");
    }

    /**
     * Duplicates are found by exact String equality, so the same DN written with different case or
     * spacing is stored twice.
     */
    public void addMemberDN(String distinguishedName)
    {
        if(!m_members.contains(distinguishedName))
            m_members.add(distinguishedName);
    }

    public String toString()
    {
        return "LDAP-GROUP-['" + getCommonName() + "'] - " + getDistinguishedName();
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it change this group's links.
     */
    public Collection getSubGroups()
    {
        return m_subGroups;
    }

    public Collection getParentGroups()
    {
        return m_parentGroups;
    }

    /**
     * The contains check before the reverse call is what ends the mutual recursion.
     * A.addParentGroup(B) adds B to A's parents and calls B.addSubgroup(A). That adds A to B's sub
     * groups and calls A.addParentGroup(B), which finds B already present and returns.
     */
    protected void addParentGroup(LdapGroup group)
    {
        if(!m_parentGroups.contains(group))
        {
            m_parentGroups.add(group);
            group.addSubgroup(this);
        }
    }

    /**
     * Mirror of addParentGroup; entering through either method leaves both groups linked exactly
     * once.
     */
    public void addSubgroup(LdapGroup group)
    {
        if(!m_subGroups.contains(group))
        {
            m_subGroups.add(group);
            group.addParentGroup(this);
        }
    }

    /**
     * Starts a fresh visited list for each query; the result is also true when this group is the
     * target itself.
     */
    public boolean isMemberOfGroup(LdapGroup group)
    {
        return isMemberOfGroup(new Vector(), group);
    }

    /**
     * Depth-first climb through the parents. The target test comes before the visited test, so a
     * group reached twice can still match. Each group is expanded at most once, which stops cycles
     * such as A being a parent of B and B a parent of A.
     */
    private boolean isMemberOfGroup(Vector passedGroups, LdapGroup group)
    {
        if(same(group))
            return true;
        if(passedGroups.contains(this))
            return false;
        passedGroups.add(this);
        Collection parents = getParentGroups();
        if(parents != null)
        {
            Iterator it = parents.iterator();
            while(it.hasNext()) 
            {
                LdapGroup g = (LdapGroup)it.next();
                if(g.isMemberOfGroup(passedGroups, group))
                    return true;
            }
        }
        return false;
    }

    /**
     * Uses the group search namespace %gsearch. An empty or null namespace accepts every name, and
     * one that cannot be parsed rejects every name.
     */
    public boolean isInLookupBase(Name distinguishedName)
    {
        String groupsSearchNamespace = getFactory().getFormattedNamesapce("%gsearch");
        if(groupsSearchNamespace == null || groupsSearchNamespace.length() <= 0)
            return true;
        try
        {
            LdapName userNamespace = new LdapName(groupsSearchNamespace);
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
     * Stores only the user's DN, in the same list and under the same duplicate rule as
     * addMemberDN; the user object itself is not kept.
     */
    public void addUser(LdapUser user)
    {
        String userDN = user.getDistinguishedName();
        if(!m_members.contains(userDN))
            m_members.add(userDN);
    }

    public Collection getMembers()
    {
        return m_members;
    }

    public String getSID()
    {
        return m_sid;
    }

    /**
     * Adds every ancestor of this group, but not the group itself, to allGroups keyed by DN. The
     * table doubles as the visited set: a group already present is neither re-added nor expanded,
     * which ends cycles. LdapUser.findAllGroups calls this for each of a user's direct groups.
     */
    void findAllGroups(Hashtable allGroups)
    {
        Collection c = getParentGroups();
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

    private static final long serialVersionUID = 4L;
    private String m_groupName;
    private Collection m_members;
    private Collection m_users;
    private Collection m_subGroups;
    private Collection m_parentGroups;
    private String m_email;
    /**
     * Text form of objectSid, set only by an Active Directory init.
     */
    private String m_sid;
}
