/*
 * Declares the remote operations that keep IVersionable objects in a revisioned repository:
 * commit, update, delete, synchronize, status, latest revision and diff. Each call may fail with
 * RemoteException for the remote call or DunesServerException for server-side failures, so callers
 * handle both. Revisions travel as Revision values carrying a repository name and a numeric id.
 * diff is the exception: it takes only the numeric base id as a long, and it returns a DiffDelta,
 * while status returns a Status.
 */
package ch.dunes.model.repository;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * Every method carries a VSOMethodId identical to its Java name, including the getLastestRevision
 * spelling, and a VSOAllowedLicense of VSOServerType.SERVER; any added method follows the same
 * pair of annotations with matching identifier and name.
 */
public interface IRepositoryFactory
{
    /**
     * Commit the object into the underlying repository
     * @param change The object on which the commit is done
     * @param description Description of the commit they want to do
     * @return The new revision name
     * @throws RemoteException The remote call failed
     * @throws DunesServerException Something happened on the server side.
     */
    @VSOMethodId ("commit")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public Revision commit (IVersionable change, String description)
    throws RemoteException, DunesServerException;
    
    
    /**
     * Update the VSO object to the new given revision
     * @param change the object to change
     * @param version Revision to which apply 
     * @throws RemoteException The remote call failed
     * @throws DunesServerException Something happened on the server side.
     */
    @VSOMethodId ("update")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public Revision update (IVersionable change, Revision version)
    throws RemoteException, DunesServerException;
    
    
    /**
     * Delete the VSO object from the underlying repository
     * @param change
     * @throws RemoteException
     * @throws DunesServerException
     */
    @VSOMethodId ("delete")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public void delete (IVersionable change)
    throws RemoteException, DunesServerException; 
    
    /**
     * Create the directory in the repository
     * @param repositoryName
     */
    @VSOMethodId ("synchronize")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public void synchronize (String repositoryName)
    throws RemoteException, DunesServerException;
    
    
    /**
     * Get the status of the given dunes object
     * @param change Object on which we want the status
     * @return Tne status information
     * @throws RemoteException
     * @throws DunesServerException
     */
    @VSOMethodId ("status")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public Status status (IVersionable change)
    throws RemoteException, DunesServerException;
    
    /**
     * Get the last revision of the object
     * @param change Object on which we want the last revision
     * @return A valid revision that correspond to the last one
     * @throws RemoteException
     * @throws DunesServerException
     */
    @VSOMethodId ("getLastestRevision")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public Revision getLastestRevision (IVersionable change)
    throws RemoteException, DunesServerException;    
    
    /**
     * Compute the difference between the current version of the object and 
     * the version used to create it.
     * @param change
     * @param baseRevision
     * @throws RemoteException
     * @throws DunesServerException
     */
    @VSOMethodId ("diff")
    @VSOAllowedLicense (VSOServerType.SERVER)
    public DiffDelta diff (IVersionable change, long baseRevision)
    throws RemoteException, DunesServerException;
    
}
