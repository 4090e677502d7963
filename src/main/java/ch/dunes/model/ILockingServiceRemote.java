/*
 * Declares remote lock operations keyed by a string id. Each carries a VSOMethodId equal to its
 * method name and a VSOAllowedLicense with no arguments, and each may throw RemoteException or
 * DunesServerException.
 */
package ch.dunes.model;

import java.rmi.RemoteException;

import ch.dunes.locking.LockingInfo;
import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

/**
 * Remote access to the server's locking service, used by editors to lock the object they edit.
 */
public interface ILockingServiceRemote {

	@VSOMethodId("tryLockRemote")
	@VSOAllowedLicense
	public LockingInfo tryLockRemote(String id, String owner, String description, String uri) throws RemoteException, DunesServerException;

	/**
	 * Takes the LockingInfo returned by tryLockRemote rather than the bare id, so a caller must
	 * keep that object to pass it back here.
	 */
	@VSOMethodId("unlockRemote")
	@VSOAllowedLicense
	public void unlockRemote(LockingInfo lock) throws RemoteException, DunesServerException;

	@VSOMethodId("getLockDescriptionRemote")
	@VSOAllowedLicense
	public String getLockDescriptionRemote(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("hasLockRemote")
	@VSOAllowedLicense
	public boolean hasLockRemote(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("getAllLockingInfo")
	@VSOAllowedLicense
	public LockingInfo[] getAllLockingInfo() throws RemoteException, DunesServerException;
}
