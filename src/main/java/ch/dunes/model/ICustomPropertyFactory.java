package ch.dunes.model;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * CustomProperty creation and list fetching
 * 
 * 
 */
public interface ICustomPropertyFactory {

    /**
     * Retrieve the CustomProperty for this ID
     * 
     * @param id
     * @return CustomProperty
     * @throws RemoteException
     *             if the connexion is lost
     * @throws DunesServerException
     *             if another dunes server error occurred
     */
    @VSOMethodId(value="getCustomPropertyForId")
    @VSOAllowedLicense
    CustomProperty getCustomPropertyForId(String id) throws RemoteException, DunesServerException;

    /**
     * Insert a CustomProperty into the dunes model server database
     * 
     * @param e
     * @return
     * @throws RemoteException
     * @throws DunesServerException
     */
    @VSOMethodId(value="insertCustomProperty")
    @VSOAllowedLicense
    CustomProperty insertCustomProperty(CustomProperty e) throws RemoteException, DunesServerException;

    /**
     * Update this CustomProperty
     * 
     * @param e
     * @throws RemoteException
     * @throws DunesServerException
     */
    @VSOMethodId(value="updateCustomProperty")
    @VSOAllowedLicense
    void updateCustomProperty(CustomProperty e) throws RemoteException, DunesServerException;

    /**
     * Delete a CustomProperty into the dunes model server database
     * 
     * @param e
     * @throws RemoteException
     * @throws DunesServerException
     */
    @VSOMethodId(value="deleteCustomProperty")
    @VSOAllowedLicense
    void deleteCustomProperty(CustomProperty e) throws RemoteException, DunesServerException;

    /**
     * Retrieve a collection of all exixting CustomProperty key in the system
     * 
     * @throws RemoteException
     * @throws DunesServerException
     */
    @VSOMethodId(value="getAllCustomPropertyPossibleKeys")
    @VSOAllowedLicense
    Collection<String> getAllCustomPropertyPossibleKeys() throws RemoteException, DunesServerException;
}
