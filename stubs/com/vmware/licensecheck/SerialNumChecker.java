/*
 * Stand-in for the outside licence library (not served by any registry). It stands for a licence
 * check that always refuses: no serial number is valid and no licence file is ever read.
 */
package com.vmware.licensecheck;

/** Serial numbers are five groups of five letters or digits; the syntax is checked, no serial decodes. */
public class SerialNumChecker {

	public static String formatSerial(String serial) {
		if (serial == null) {
			return "";
		}
		String raw = serial.replaceAll("[\\s-]", "").toUpperCase();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < raw.length(); i++) {
			if (i > 0 && i % 5 == 0) {
				sb.append('-');
			}
			sb.append(raw.charAt(i));
		}
		return sb.toString();
	}

	public static boolean checkSerialNumberSyntax(String serial) {
		return serial != null && serial.matches("[0-9A-Z]{5}(-[0-9A-Z]{5}){4}");
	}

	public static LicenseAttributes serialDecode(String serial) throws SerialNumException {
		throw new SerialNumException("Serial number can not be decoded " + serial);
	}
}
