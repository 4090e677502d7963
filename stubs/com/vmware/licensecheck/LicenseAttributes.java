/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

import java.util.HashMap;

/** What a valid licence would tell; the stand-in checker never returns one. */
public interface LicenseAttributes {

	String getProductName();

	String getProductVersion();

	String getLicenseType();

	String getLicenseEdition();

	int getSupport();

	long getEpoch();

	long getIssueDate();

	long getExpiration();

	HashMap getExtendedAttributes();
}
