/*
 * Persistent record that ties one LDAP user or group, stored by its DN, to a name, an enable
 * status and a description. The LDAP element and the list of AuthorizationReference objects are
 * not persisted. They are looked up through the owning factory on first access and cached in
 * transient fields. Loaded references are linked back to this element, so AuthorizationReference
 * can reach the factory through it. invalidate drops the cached references so the next access
 * reloads them.
 */
package ch.dunes.model.authorization;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * This is a persistant object to hold authorization element informations.
 *
 * @see AuthorizationReference
 */
public class AuthorizationElement extends DunesObject
{
    private static final long serialVersionUID = 2L;

    /**
     * Only STATUS_ENABLE counts as enabled in isEnabled. setStatus stores any int, so every other
     * value behaves as disabled.
     */
    public static final int STATUS_ENABLE = 1;
    public static final int STATUS_DISABLE = 0;

    public String name;

    /**
     * DN of Ldap element.
     */
    public String ldapDn;

    /**
     * New elements start enabled unless setStatus is called.
     */
    public int status = AuthorizationElement.STATUS_ENABLE;
    public String description;

    /**
     * Collection of associated authorization references.
     */
    private transient Collection<AuthorizationReference> authReferences;

    /**
     * The authorized ldap element.
     */
    private transient LdapElement ldapElement;

    /**
     * Tells "not looked up yet" apart from "looked up and found nothing". Once true,
     * getLdapElement returns the cached value, even null, without asking the factory again.
     */
    private transient boolean ldapElementLoaded;

    /**
     * @see DunesObject
     */
    public AuthorizationElement(String id)
    {
        super(id);
    }

    public AuthorizationElement(IObjectFactory factory, String id)
    {
        super(factory, id);
    }

    /**
     * Name of this authorization element.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the name of an authorization element.
     */
    public void setName(String name)
    {
        // The name is passed through StringTruncator.truncate with a limit of 100 before being
        // stored. The DN and description setters below use 1024.
        this.name = StringTruncator.truncate(name, 100);
    }

    /**
     * DN of authorized LDAP element.
     */
    public String getLdapDn()
    {
        return ldapDn;
    }

    /**
     * DN of authorized LDAP element.
     */
    public synchronized void setLdapDn(String ldapDn)
    {
        this.ldapDn = StringTruncator.truncate(ldapDn, 1024);
        ldapElement = null;
        ldapElementLoaded = false;
    }

    /**
     * Set the ldap element. The Ldap element must be a user or a group.
     *
     * @param element Ldap element
     */
    public synchronized void setLdapElement(LdapElement element)
    {
        if (element==null) throw new NullPointerException("Element cannot be null");

        // The DN is taken from the element so the persisted ldapDn and the cached element agree.
        // Marking it loaded keeps getLdapElement from replacing it with a factory lookup.
        setLdapDn(element.getDistinguishedName());
        ldapElement = element;
        ldapElementLoaded = true;
    }

    /**
     * Get status
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Set status
     */
    public void setStatus(int status)
    {
        this.status = status;

    }

    /**
     * Is this authorization enabled?
     */
    public boolean isEnabled()
    {
        return (status==STATUS_ENABLE);
    }

    /**
     * Get description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Set description
     */
    public void setDescription(String description)
    {
        this.description = StringTruncator.truncate(description, 1024);
    }

    /**
     * Get all authorization references. Lazy loading
     */
    public Collection<AuthorizationReference> getAuthorizationReferences()
    {
        if (authReferences == null) {
            try {
                // This requires the factory to implement IAuhtorizationFactory. A failed cast or
                // lookup lands in the catch below and leaves authReferences null, so the next call
                // tries again.
                authReferences = ((IAuhtorizationFactory) getFactory()).getAuthorizationReferences(this);

                // link each reference back to this element
                for (AuthorizationReference ref : authReferences) {
                    ref.setAuthorizationElement(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return authReferences;
    }

    //DunesObject##########################################################

    public void invalidate()
    {
        super.invalidate();
        // Only the reference list is dropped. The LDAP element and its loaded flag are kept.
        authReferences = null;
    }

    public String getDunesObjectName()
    {
        return "AuthorizationElement";
    }

    /**
     * Get associated ldap element. This element is from type LdapUser or
     * LdapGroup.
     *
     * @return authorized ldap element.
     */
    public synchronized LdapElement getLdapElement()
    {
        if (ldapElementLoaded)
            return ldapElement;

        try {
            ldapElement = ((IVSOFactory) this.getFactory()).getLdapElement(ldapDn);
            // Only a completed lookup counts as loaded; after a failure the next call tries again.
            ldapElementLoaded = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DunesServerException e) {
            e.printStackTrace();
        }

        return ldapElement;
    }
}
