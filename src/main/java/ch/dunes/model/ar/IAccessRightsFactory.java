package ch.dunes.model.ar;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

public interface IAccessRightsFactory {

	/**return all access rights which belongs to the given owner id
	 * @param ownerId
	 * @return
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	@VSOMethodId("getAccessRights")
	@VSOAllowedLicense
	public Collection getAccessRights(String ownerId) throws RemoteException,
			DunesServerException;

	/**create an new access rights instance, whith all needed owner values
	 * @param accessRights
	 * @return
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	@VSOMethodId("insertAccessRights")
	@VSOAllowedLicense
	public AccessRights insertAccessRights(AccessRights accessRights) throws RemoteException,
			DunesServerException;

	/**update the access rights instance
	 * @param accessRights
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	@VSOMethodId("updateAccessRights")
	@VSOAllowedLicense
	public void updateAccessRights(AccessRights accessRights) throws RemoteException,
			DunesServerException;

	/**delete the access rights instance
	 * @param accessRights
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	@VSOMethodId("deleteAccessRights")
	@VSOAllowedLicense
	public void deleteAccessRights(AccessRights accessRights) throws RemoteException,
			DunesServerException;

}
