/*
 * Stand-in for the client of the vCenter licence server, which can't be had here. The server it
 * stands for always refuses: no licence is checked as valid and no licence description is given.
 */
package com.vmware.vmo.webservice.licensecheck;

import ch.dunes.util.LicenseException;

public class LicenseHelper {

	public void checkLicense() throws LicenseException {
		throw new LicenseException("The licence server refused the licence");
	}

	public String getLicenseDescription() throws LicenseException {
		throw new LicenseException("The licence server refused the licence");
	}
}
