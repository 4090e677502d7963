/*
 * Declares remote create, read, update and delete operations on RepositoryLocation records, with
 * lookup by id or by name; every call may throw RemoteException or DunesServerException.
 */
package ch.dunes.model.repository;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IRepositoryLocationFactory
{
    /**
     * Each VSOMethodId equals its method name, and all five methods carry VSOServerType.SERVER.
     */
    @VSOMethodId ("getRepositoryLocationForId")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public RepositoryLocation getRepositoryLocationForId (String id)
    throws RemoteException, DunesServerException; 
    
    @VSOMethodId ("getRepositoryLocationForName")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public RepositoryLocation getRepositoryLocationForName (String name)
    throws RemoteException, DunesServerException; 
    
    /**
     * Unlike update and delete, which return nothing, insert hands a RepositoryLocation back to
     * the caller.
     */
    @VSOMethodId ("insertRepositoryLocation")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public RepositoryLocation insertRepositoryLocation (RepositoryLocation location)
    throws RemoteException, DunesServerException;
    
    @VSOMethodId ("updateRepositoryLocation")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public void updateRepositoryLocation (RepositoryLocation location)
    throws RemoteException, DunesServerException;
    
    @VSOMethodId ("deleteRepositoryLocation")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public void deleteRepositoryLocation (RepositoryLocation location)
    throws RemoteException, DunesServerException;
}
