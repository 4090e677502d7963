/*
 * Local entity interface for a content signature: raw signature bytes tied to an object by String
 * id, plus a signature owner string, each settable.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ContentSignatureLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getDunesObjectId();
	
	public byte[] getSignature();
	
	public String getSignatureOwner();
	
	// setter methods
	public void setDunesObjectId(String dunesObjectId);
	
	public void setSignature(byte[] signature);
	
	public void setSignatureOwner(String signatureOwner);
}
