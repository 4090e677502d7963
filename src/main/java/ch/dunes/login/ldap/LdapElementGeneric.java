package ch.dunes.login.ldap;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * Generic LDAP element.
 * 
 */
public class LdapElementGeneric extends LdapElement {

    /**
     * Object class of this element.
     */
    protected String objectClass;

    /**
     * Constuctor.
     * 
     * @param factory factory
     */
    public LdapElementGeneric(ILdapFactory factory) {
        super(factory);
    }

    /**
     * @see ch.dunes.login.ldap.LdapElement#init(javax.naming.ldap.InitialLdapContext, javax.naming.directory.Attributes)
     */
    @Override
    public void init(InitialLdapContext ctx, Attributes attributes) throws NamingException {
        objectClass = getStringAttribute(attributes, "objectClass");
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "[" + objectClass + "] - " + getDistinguishedName();
    }

    /**
     * @see ch.dunes.login.ldap.LdapElement#isMemberOfGroup(ch.dunes.login.ldap.LdapGroup)
     */
    @Override
    public boolean isMemberOfGroup(LdapGroup group) {
        return false; // we don't know this element
    }

    /**
     * @see ch.dunes.login.ldap.LdapElement#isInLookupBase(javax.naming.Name)
     */
    @Override
    public boolean isInLookupBase(Name dn) {
        return true;
    }
}
