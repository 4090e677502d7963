/*
 * Stand-in for the client of the outside licence server (not served by any registry). The server it
 * stands for always refuses: no licence is valid, no server type is licensed, no method is allowed.
 */
package com.vmware.vmo.licensecheck.ejb.client;

import java.util.Set;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import ch.dunes.util.LicenseException;

/** The session bean deployed at vco/LicenseCheckerWs in place of the licence server: every call refuses. */
public class LicenseCheckerWsBean implements SessionBean, ILicenseCheckerWs {

	public void ejbCreate() {
	}

	public void checkLicense() throws LicenseException {
		throw new LicenseException("No valid licence");
	}

	public Set<String> getLicensedServerTypes() throws LicenseException {
		throw new LicenseException("No licensed server type");
	}

	public void checkIfMethodAllowed(String methodId) throws LicenseException {
		throw new LicenseException("Method not allowed by the licence: " + methodId);
	}

	public void setSessionContext(SessionContext context) {
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
