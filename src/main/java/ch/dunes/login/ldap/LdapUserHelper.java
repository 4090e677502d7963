/*
 * Static utilities for picking a user from a collection by login name, and for turning a
 * collection of DN strings into resolved directory elements.
 */
package ch.dunes.login.ldap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingException;

public class LdapUserHelper
{

    public LdapUserHelper()
    {
    }

    /**
     * Linear scan that returns the first user whose isMatchingLoginName accepts the name, or null;
     * every element must be an LdapUser.
     */
    public static LdapUser findUserWithLoginName(Collection users, String loginName)
    {
        Iterator it = users.iterator();
        do
        {
            if(!it.hasNext())
                break;
            LdapUser user = (LdapUser)it.next();
            if(user.isMatchingLoginName(loginName))
                return user;
        } while(true);
        return null;
    }

    /**
     * A null input gives an empty Vector. DNs that resolve to null or throw NamingException are
     * dropped silently, so the result can be shorter than the input while keeping its order.
     */
    public static Collection convertDNCollection(ILdapFactory factory, Collection c)
    {
        Vector v = new Vector();
        if(c != null)
        {
            for(Iterator i = c.iterator(); i.hasNext();)
            {
                String s = (String)i.next();
                try
                {
                    LdapElement ele = factory.findElement(s);
                    if(ele != null)
                        v.add(ele);
                }
                catch(NamingException e)
                {
                }
            }

        }
        return v;
    }
}
