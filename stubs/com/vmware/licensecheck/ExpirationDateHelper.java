/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

import java.util.GregorianCalendar;

public class ExpirationDateHelper {

	/** The day a licence issued issueDate days after epoch (milliseconds) ends, expiration days later; null when it never does (0). */
	public static GregorianCalendar getExpirationDate(long epoch, long issueDate, long expiration) throws DLFException {
		if (expiration < 0 || issueDate < 0) {
			throw new DLFException(2L, "Invalid licence dates");
		}
		if (expiration == 0) {
			return null;
		}
		GregorianCalendar date = new GregorianCalendar();
		date.setTimeInMillis(epoch + (issueDate + expiration) * 24L * 3600L * 1000L);
		return date;
	}
}
