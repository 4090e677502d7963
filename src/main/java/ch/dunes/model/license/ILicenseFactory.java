/*
 * Declares the operations on stored license elements: listing all of them or those for a target or
 * an owner, inserting and deleting one element, reading server license information as Properties
 * and checking management rights. Every method may throw RemoteException as well as
 * DunesServerException.
 */
package ch.dunes.model.license;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

public interface ILicenseFactory {
	
	public Collection<LicenseElement> getAllLicenseElements() throws RemoteException, DunesServerException;
	
	public Collection<LicenseElement> getLicenseElementsForTarget(String target) throws RemoteException, DunesServerException;
	
	public Collection<LicenseElement> getLicenseElementsForOwner(String owner) throws RemoteException, DunesServerException;
	
	public void insertLicenseElement(LicenseElement element) throws RemoteException, DunesServerException;
	
	public void deleteLicenseElement(LicenseElement element) throws RemoteException, DunesServerException;
	
	public Properties getServerLicenseInformation() throws RemoteException, DunesServerException;
	
	public boolean hasLicenseManagementRights() throws RemoteException, DunesServerException;

}
