/*
 * Local entity interface for package content: the owning package's String id and an XML content
 * string, both settable.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface PackageContentLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getPackageId();
	
	public String getXmlContent();
	
	// setter methods
	public void setPackageId(String packageId);
	
	public void setXmlContent(String xmlContent);
}
