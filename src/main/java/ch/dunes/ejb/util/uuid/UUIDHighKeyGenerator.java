/*
 * Remote EJB contract supplying UUID high keys and the machine identifier.
 */
package ch.dunes.ejb.util.uuid;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.FinderException;

public interface UUIDHighKeyGenerator extends EJBObject {
	/**
	 * Receives the previous high key, or a fresh one on first use.
	 */
	public Key getNextHighKey(Key aHighKey, String uniqueIdentifier) throws RemoteException, FinderException;

	public String getUniqueIdentifier() throws RemoteException, FinderException;
}
