/*
 * Remote EJB view of an entity holding a DunesObject: read it, replace it, or delete the entity.
 */
package ch.dunes.model.ejb.util;

import ch.dunes.model.dunes.DunesObject;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface IDunesObjectEntitiy extends EJBObject {
	public DunesObject getData() throws RemoteException;
	
	public void setData(DunesObject d) throws RemoteException;	
	
	public void delete() throws RemoteException;
}
