/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

/** A licence file as read by an IDLFFactory; this stand-in never reads one. */
public class DormantLicense {

	private final String name;

	public DormantLicense(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
