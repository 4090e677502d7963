/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

/** A licence file error; its code: 1 or 3 no licence file, 2 corrupted, 4 expired. */
public class DLFException extends Exception {

	private final long errorCode;

	public DLFException(long errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public DLFException(DLFException cause) {
		super(cause.getMessage(), cause);
		this.errorCode = cause.getErrorCode();
	}

	public long getErrorCode() {
		return errorCode;
	}
}
