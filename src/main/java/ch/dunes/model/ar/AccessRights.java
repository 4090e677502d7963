package ch.dunes.model.ar;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.users.IUserManagementFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * 
 * This class holds AccessRights for one user and one entity
 * 
 */
public class AccessRights extends DunesObject {

	/** Generated serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Right for view. Described in comment of instance variable rights. */
	public static final char RIGHTS_VIEW='r';
	
	/** Right for execute. Described in comment of instance variable rights. */
	public static final char RIGHTS_EXECUTE='x';
	
	/** Right for inspect. Described in comment of instance variable rights. */
	public static final char RIGHTS_INSPECT='i';
	
	/** Right for edit. Described in comment of instance variable rights. */
	public static final char RIGHTS_EDIT='c';
	
	/** Right for admin. Described in comment of instance variable rights. */
	public static final char RIGHTS_ADMIN='a';
	
	/** Available rights. Described in comment of instance variable rights. */
	public static final char[] RIGHTS = {RIGHTS_VIEW, RIGHTS_EXECUTE, RIGHTS_INSPECT, RIGHTS_EDIT, RIGHTS_ADMIN};
	/** Rights for all available rights. */
	public static final String STRING_RIGHTS_ALL = "" + RIGHTS_VIEW + RIGHTS_EXECUTE + RIGHTS_INSPECT + RIGHTS_EDIT + RIGHTS_ADMIN;
	
	/** Optional ldapElement for the accessRights. */
	transient private LdapElement ldapElement;
	
	/** Owner of this accessRights if present */
	transient private IAccessRightsOwner owner;
	
	/** Id of the owner of this accessRight. */
	private String ownerId;
	
	/** Namespace of the ldapElement. This is neede to persist the ldapElement.
	 * The ldapElement must be loaded from the user man factory on getLdapElements.*/
	private String ldapNamespace;

	/** 
	 * Allowed rights for the LdapElement. Rights must have one of the following modes:
	 * <li>r = READ</li>
	 * <li>x = EXECUTE</li>
	 * <li>i = INSPECT</li>
	 * <li>c = EDIT</li>
	 * <li>a = FULL used </li>
	 * 
	 */
	private String rights;

	/**
	 * Create an new AccessRights instance.
	 * 
	 * @param id 
	 * 		The id of this instance.
	 */
	public AccessRights(String id) {
			super(id);
	}
	/**
	 * Create an new AccessRights instance.
	 * 
	 * @param factory 
	 * 		The factory to be set on this instance.
	 * @param id 
	 * 		The id of this instance.
	 */
	public AccessRights(IObjectFactory factory, String id) {
		super(factory, id);
	}
	
	public String getDunesObjectName() {
		return "AccessRights";
	}

	/**
	 * Resets all ldap information for the access rights.
	 */
	public void invalidate() {
		ldapElement = null;
	}
	
	/**
	 * Get the namespace of the ldapElement. The namespace is used to persist the ldapElement.
	 * The namespace is provided as a simple string.
	 * 
	 * @return
	 */
	public String getLdapNamespace() {
		return ldapNamespace;
	}
	
	/**
	 * Set the namespace of the ldapElement. The namespace is used to persist the ldapElement.
	 * The namespace is provided as a simple string. The namespace is read on getLdapElements to 
	 * reconstruct a lazy load implementation
	 * 
	 * @param ldapNamespace
	 */
	public void setLdapNamespace(String ldapNamespace) {
		this.ldapNamespace = ldapNamespace;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	/**
	 * Return the ldapElements associated with these access rights.
	 * 
	 * @return
	 */
	public LdapElement getLdapElements() {
		if (ldapElement == null) {
			try {
				ldapElement = ((IUserManagementFactory) getFactory()).getLdapElement(ldapNamespace);
			} catch (DunesServerException e) {
				ldapElement = null;
			}
			catch (RemoteException e) {
				ldapElement = null;
			}
		}
		return ldapElement;
	}
	
	
	/**
	 * Set the ldapElement affected from this access-rights.
	 * 
	 * @param ldapElement
	 */
	public void setLdapElement(LdapElement ldapElement) {
		this.ldapElement = ldapElement;
		if (this.ldapElement != null) {
			ldapNamespace = ldapElement.getDistinguishedName();
		}
		else {
			ldapNamespace = null;
		}
	}
	
	/**
	 * Return the rights for the ldap element. Rights is a mapping of the allowed operations
	 * on the parent object. Rights is provided by char value as follows :
	 * 
	 * RIGHTS_VIEW => 'r'
	 * RIGHTS_EXECUTE => 'x'
	 * RIGHTS_INSPECT => 'i'
	 * RIGHTS_EDIT => 'c'
	 * RIGHTS_ADMIN => 'a'
	 * 
	 * @see getLdapElements()
	 * 
	 * @return String containing a combination of the above chars. The
	 * 		possible bitmaks is not checked.
	 */
	public String getRights() {
		return rights;
	}
	
	/**
	 * Set the the allowed right mask. 
	 * 
	 * @see getRights()
	 * @param rights
	 */
	public void setRights(String rights) {
		this.rights = rights;
	}

	/**
	 * Get the owner of these rights. This function workks only if the 
	 * owner was set by setOwner() or by the AccessRightsHelper.
	 * 
	 * @return
	 */
	public IAccessRightsOwner getOwner() {
		return owner;
	}
	/**
	 * Set the owner of the instanc. 
	 * 
	 * @param owner
	 */
	public void setOwner(IAccessRightsOwner owner) {
		if (owner != null) {
			ownerId = owner.getId();
		}
		else {
			ownerId = null;
		}
		this.owner = owner;
	}

	/**
	 * Return the parent to check for access rights. 
	 * Always returns null.
	 * 
	 * @see ch.dunes.model.ar.IAccessRightsOwner#getAccessRightsParent()
	 */
	public IAccessRightsOwner getAccessRightsParent() {
		return null;
	}
	
}
