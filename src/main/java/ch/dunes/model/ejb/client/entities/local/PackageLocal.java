/*
 * Local entity interface for a package: name, legal owner, description and allowed-operations
 * string, each readable and settable, keyed by a String id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface PackageLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getName();
	
	public String getLegalOwner();
	
	public String getDescription();
	
	public String getAllowedOperations();
	
	// setter methods
	public void setName(String name);
	
	public void setLegalOwner(String legalOwnerId);
	
	public void setDescription(String description);
	
	public void setAllowedOperations(String allowedOperations);
}
