/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

public class SerialNumException extends Exception {

	public SerialNumException(String message) {
		super(message);
	}
}
