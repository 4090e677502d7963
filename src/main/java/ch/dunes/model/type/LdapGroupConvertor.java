/*
 * Directory convertor whose placeholders for unresolved DNs carry the type "LdapGroup".
 */
package ch.dunes.model.type;

public class LdapGroupConvertor extends LdapElementConvertor
{
    public String getOriginalType()
    {
        return "LdapGroup";
    }
}
