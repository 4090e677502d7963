/*
 * Local entity interface for an authorization element with a name, LDAP DN, int status and
 * description, each readable and, except the String key, settable.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface AuthorizationElementLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getName();
	
	public String getLdapDn();
	
	public int getStatus();
	
	public String getDescription();
	
	// setter methods
	public void setName(String name);
	
	public void setLdapDn(String ldapDn);
	
	public void setStatus(int status);
	
	public void setDescription(String description);
}
