/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

import java.util.Vector;

public interface IDLFFactory {

	Vector<DormantLicense> getDLFList() throws DLFException;
}
