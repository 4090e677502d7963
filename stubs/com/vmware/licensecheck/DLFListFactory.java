/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

import java.util.Vector;

public class DLFListFactory implements IDLFFactory {

	private final Vector<DormantLicense> dlfs;

	public DLFListFactory(Vector<DormantLicense> dlfs) {
		this.dlfs = dlfs;
	}

	public Vector<DormantLicense> getDLFList() throws DLFException {
		if (dlfs == null || dlfs.isEmpty()) {
			throw new DLFException(3L, "No licence file");
		}
		return dlfs;
	}
}
