/*
 * Stand-in for the client of the outside licence server (not served by any registry). The server it
 * stands for always refuses: no licence is valid, no server type is licensed, no method is allowed.
 */
package com.vmware.vmo.licensecheck.ejb.client;

import javax.ejb.EJBObject;

public interface LicenseCheckerWs extends EJBObject, ILicenseCheckerWs {
}
