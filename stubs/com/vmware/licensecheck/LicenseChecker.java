/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

public class LicenseChecker implements ILicenseChecker {

	/** Reads the factory's licence files (their errors come through), then refuses the serial. */
	public LicenseAttributes checkSerial(String serialNumber, IDLFFactory dlfFactory) throws DLFException, SerialNumException {
		dlfFactory.getDLFList();
		throw new SerialNumException("Invalid serial number " + serialNumber);
	}
}
