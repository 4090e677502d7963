/*
 * Directory convertor whose placeholders for unresolved DNs carry the type "LdapUser".
 */
package ch.dunes.model.type;

public class LdapUserConvertor extends LdapElementConvertor
{
    public String getOriginalType()
    {
        return "LdapUser";
    }
}
