/*
 * Declares a registry that stores model objects under their id strings, then looks them up or
 * removes them, and can report whether it runs remotely or on the web. Attribute.getValue and
 * fetchValue cast the factory they receive to IConfigurationElementFactory to resolve
 * configuration references, so any factory passed there must implement both interfaces.
 */
package ch.dunes.model;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * Object Factory that has the capability to unregister objects and to retrieve them through their id String
 * 
 */
public interface IObjectFactory {

    /**
     * Register a new model object
     * 
     * @throws AlreadyRegisteredException
     * @throws DunesServerException
     * @throws RemoteException
     */
    public void registerObject(IModelObject p) throws AlreadyRegisteredException, RemoteException,
        DunesServerException;

    /**
     * Unregister a new model object
     * 
     * @throws NotRegisteredException
     * @throws DunesServerException
     * @throws RemoteException
     */
    public void unregisterObject(IModelObject p) throws NotRegisteredException, RemoteException, DunesServerException;

    /**
     * Force an unregistration of all objects
     * 
     * @throws RemoteException
     * @throws DunesServerException
     */
    public void unregisterAll() throws RemoteException, DunesServerException;

    /**
     * Ids are those returned by IModelObject.getId.
     */
    public boolean hasRegisteredObjectWithId(String id) throws RemoteException, DunesServerException;

    public IModelObject getRegisteredObjectWithId(String id) throws RemoteException, DunesServerException;

    /**
     * @return true if the factory is a runtime , and therefore in a remote vm (the RMI box)
     */
    public boolean isRemote() throws RemoteException, DunesServerException;

    /**
     * Unlike the other queries, this one declares only RemoteException.
     */
    public boolean isWebFactory() throws RemoteException;

}
