/*
 * Base convertor for directory entries stored by distinguished name; subclasses only supply the
 * type name used in placeholders. Text is resolved through the user management factory passed as
 * holder, and a DN with no matching entry becomes a NotFoundObject. Writing back emits the DN, or
 * the "__NULL__" marker that reading maps to null.
 */
package ch.dunes.model.type;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.users.IUserManagementFactory;

public abstract class LdapElementConvertor implements Convertor, Displayable
{
    public abstract String getOriginalType();

    public Object toObject(String str, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {
        try
        {
            // Null, empty text and the "__NULL__" marker written by toString all mean no value.
            if (str == null || "__NULL__".equals(str) || str.length() == 0)
            {
                return null;
            }

            if (holder instanceof IUserManagementFactory)
            {
                LdapElement element = ((IUserManagementFactory) holder).getLdapElement(str);
                if (element != null)
                {
                    return element;
                }
                else
                {
                    // An unknown DN yields a placeholder that keeps the DN text, so it can be
                    // written back unchanged instead of failing.
                    return new NotFoundObject(getOriginalType(), str);
                }
            }
            else
            {
                throw new ConvertorException("Cannot convert  Ldap DN : " + str + ", not a user management factory");
            }
        }
        catch (Exception e)
        {
            // This catch also wraps the ConvertorException thrown just above, so every failure
            // reaches callers with this generic message and no cause.
            throw new ConvertorException("Cannot convert Ldap DN : " + str);
        }
    }

    public void toString(StringBuffer buf, Object v, ConvertorContext context) throws ConvertorException
    {
        if (v instanceof LdapElement)
        {
            buf.append(((LdapElement) v).getDistinguishedName());
        }
        else
        {
            buf.append("__NULL__");
        }
    }

    public String toDisplayValue(String stringObject)
    {
        String ret = stringObject;
        String prefix = "CN=";
        if (ret != null)
        {
            // Returns the text between "CN=" (matched in any case) and the next comma or the end:
            // "cn=Admins,OU=Groups" gives "Admins", and text without "CN=" is returned unchanged.
            int indexStart = ret.toUpperCase().indexOf(prefix);
            int indexEnd = ret.toUpperCase().indexOf(",", indexStart + prefix.length());
            if (indexEnd == -1)
            {
                indexEnd = ret.length();
            }
            if (indexStart != -1)
            {
                ret = ret.substring(indexStart + prefix.length(), indexEnd);
            }
        }
        return ret;
    }

    public String toDisplayValue(Object obj)
    {
        if (obj instanceof LdapElement)
        {
            return ((LdapElement) obj).getCommonName();
        }
        else
        {
            return null;
        }
    }

}
