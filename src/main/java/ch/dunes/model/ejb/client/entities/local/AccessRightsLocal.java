/*
 * Local entity interface for one access-rights record, keyed by a String id, that lets a caller
 * read and change the object id, LDAP namespace and rights string it links.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface AccessRightsLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getDunesObjectId();
	
	public String getLdapNamespace();
	
	public String getRights();

	// setter methods
	public void setDunesObjectId(String dunesObjectId);
	
	public void setLdapNamespace(String ldapNamespace);
	
	public void setRights(String rights);
	
}
