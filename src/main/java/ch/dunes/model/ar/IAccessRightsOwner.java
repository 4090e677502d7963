package ch.dunes.model.ar;

import ch.dunes.model.IModelObject;

import java.util.Collection;

public interface IAccessRightsOwner extends IModelObject {
	// Retrive the parent for access rights
	public IAccessRightsOwner getAccessRightsParent();
	// Ask the owner to fetch his access rights
	public Collection getAccessRights();
	
	// Invalidate loaded access rights
	public void invalidateAccessRights();
}
