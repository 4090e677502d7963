/*
 * Stand-in for the client of the outside licence server (not served by any registry). The server it
 * stands for always refuses: no licence is valid, no server type is licensed, no method is allowed.
 */
package com.vmware.vmo.licensecheck.ejb.client;

import java.rmi.RemoteException;
import java.util.Set;

import ch.dunes.util.LicenseException;

public interface ILicenseCheckerWs {

	void checkLicense() throws RemoteException, LicenseException;

	Set<String> getLicensedServerTypes() throws RemoteException, LicenseException;

	void checkIfMethodAllowed(String methodId) throws RemoteException, LicenseException;
}
