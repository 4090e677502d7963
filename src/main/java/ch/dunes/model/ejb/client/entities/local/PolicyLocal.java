/*
 * Local entity interface for a policy: it belongs to a holder by String id, may point at a policy
 * template, and carries a name, an object name, a description, int type, start mode, priority,
 * sealed and locked values, a running user name and password, and an allowed-operations string,
 * each with a setter.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface PolicyLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();
	
	public String getHolderId();
	
	public String getName();
	
	public String getObjectName();
	
	public String getDescription();
	
	public int getPolicyType();
	
	public int getStartMode();
	
	public int getPriority();
	
	public String getRunningUserName();
	
	public String getRunningPassword();
	
	public int getSealed();
	
	public String getAllowedOperations();
	
	public int getObjLocked();
	
	public String getPolicyTemplateId();
	
	// setter methods
	public void setHolderId(String holderId);
	
	public void setName(String name);
	
	/**
	 * Its parameter is called name, but it sets the object name, not the value set by setName.
	 */
	public void setObjectName(String name);
	
	public void setDescription(String description);
	
	public void setPolicyType(int value);
	
	public void setStartMode(int value);
	
	public void setPriority(int value);
	
	public void setRunningUserName(String username);
	
	public void setRunningPassword(String password);
	
	public void setSealed(int value);
	
	public void setAllowedOperations(String allowedOperations);
	
	public void setObjLocked(int value);
	
	public void setPolicyTemplateId(String value);
}
