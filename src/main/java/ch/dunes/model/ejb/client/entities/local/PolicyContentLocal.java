/*
 * Local entity interface for policy content: the owning policy's String id, an XML content string
 * and a further owner string, all settable.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface PolicyContentLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getPolicyId();
	
	public String getXmlContent();
	
	public String getObfuscationOwner();
	
	// setter methods
	public void setPolicyId(String policyId);
	
	public void setXmlContent(String xmlContent);
	
	public void setObfuscationOwner(String obfuscationOwner);
}
