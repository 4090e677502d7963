package ch.dunes.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and duration formatting, and the text form dates are stored in.
 */
public class TimeHelper {

	/** The stored form of a date, e.g. 20040928141218+0200: independent of locale, to the second. */
	private static final String STORAGE_FORMAT = "yyyyMMddHHmmssZ";

	private TimeHelper() {
	}

	/**
	 * The stored text of a date, "" for anything that is not a date.
	 */
	public static String stringFromDate(Object date) {
		if (!(date instanceof Date)) {
			return "";
		}
		return new SimpleDateFormat(STORAGE_FORMAT).format((Date) date);
	}

	/**
	 * Reads the text written by stringFromDate; null for blank or unreadable text.
	 */
	public static Date dateFromString(String str) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		try {
			return new SimpleDateFormat(STORAGE_FORMAT).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Short display form of a date in the default locale; "" for null.
	 */
	public static String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
	}

	public static String formatDate(long time) {
		return formatDate(new Date(time));
	}

	/**
	 * Long display form of a date in the default locale; "" for null.
	 */
	public static String formatFullDate(Date date) {
		if (date == null) {
			return "";
		}
		return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM).format(date);
	}

	/**
	 * A duration as e.g. "1h 2m 3s". Units before the first non zero one are left out unless
	 * showLeadingZeros; the milliseconds are added when showMillisecond.
	 */
	public static String formatDuration(long millis, boolean showMillisecond, boolean showLeadingZeros) {
		StringBuffer sb = new StringBuffer();
		if (millis < 0) {
			sb.append('-');
			millis = -millis;
		}
		long[] values = { millis / 86400000L, (millis / 3600000L) % 24, (millis / 60000L) % 60, (millis / 1000L) % 60 };
		String[] units = { "d", "h", "m", "s" };
		boolean started = showLeadingZeros;
		for (int i = 0; i < values.length; i++) {
			if (values[i] != 0 || started || i == values.length - 1) {
				if (started && sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
					sb.append(' ');
				}
				sb.append(values[i]).append(units[i]);
				started = true;
			}
		}
		if (showMillisecond) {
			sb.append(' ').append(millis % 1000).append("ms");
		}
		return sb.toString();
	}

	/**
	 * Shifts a GMT wall clock time to the same wall clock time in the default time zone.
	 */
	public static Date convertGmtToLocal(Date date) {
		if (date == null) {
			return null;
		}
		return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
	}

	/**
	 * The reverse of convertGmtToLocal.
	 */
	public static Date convertLocalToGmt(Date date) {
		if (date == null) {
			return null;
		}
		return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
	}
}
