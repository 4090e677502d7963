/*
 * Turns byte sizes, transfer speeds and millisecond durations into short human-readable strings.
 * Sizes and speeds step through 1024-based K, M and G units.
 */
package ch.dunes.rcp;

public class RemoteFileProcessHelper {
	/**
	 * K octet
	 */
	public static final long K_BYTE = 1024;
	/**
	 * M octet
	 */
	public static final long M_BYTE = 1024 * K_BYTE;

	/**
	 * G octet
	 */
	public static final long G_BYTE = 1024 * M_BYTE;

	/**
	 * Actual size
	 * @param size
	 * @return readable size
	 */
	public static String getReadableSize(long size) {
		if (size < K_BYTE) {
			return size + " Bytes";
		} else if (size < M_BYTE) {
			// The value is truncated, not rounded, to two decimals. For example, 1500 / 1024 is
			// 1.4648, times 100 is cast to 146, and 146 / 100.0 gives "1.46 KB".
			return ((int)((double)size/K_BYTE*100))/100.0 + " KB";
		} else if (size < G_BYTE) {
			return ((int)((double)size/M_BYTE*100))/100.0 + " MB";
		} else {
			return ((int)((double)size/G_BYTE*100))/100.0 + " GB";
		}
	}
	

	/**
	 * Speed
	 * @param speed
	 * @param speedFactor
	 * @return readable speed
	 */
	public static String getReadableSpeed(double speed, String speedFactor) {

		if (speedFactor == null)
			speedFactor = "b";

		if (speed < K_BYTE) {
			// Below 1024 the double is printed as it is, so 500 with the default factor gives
			// "500.0 b/s".
			return speed + " " + speedFactor + "/s";
		} else if (speed < M_BYTE) {
			return ((int)(speed/K_BYTE*100))/100.0 + " K" + speedFactor + "/s";
		} else if (speed < G_BYTE) {
			return ((int)(speed/M_BYTE*100))/100.0 + " M" + speedFactor + "/s";
		} else {
			return ((int)(speed/G_BYTE*100))/100.0 + " G" + speedFactor + "/s";
		}
	}

	public static String getReadableTime(long time) {
		StringBuffer out = new StringBuffer("");

		long secondes = -1;
		long minutes = -1;
		int heures = -1;

		// Milliseconds
		if (time >= 1000) {
			secondes = time / 1000;
			time %= 1000;
		}

		// Seconde
		if (secondes >= 60) {
			minutes = secondes / 60;
			secondes %= 60;
		}

		// Minutes
		if (minutes >= 60) {
			// Hours are not split further, so 100 hours prints as "100h".
			heures = (int)(minutes / 60);
			minutes %= 60;
		}

		if (heures > -1) {
			out.append(fillZero(2, heures) + "h");
		}
		
		if (minutes > -1) {
			out.append(fillZero(2, minutes) + "m");
		}

		if (secondes > -1) {
			out.append(fillZero(2, secondes) + "s");
		}
		
		out.append(fillZero(4, time) + "ms");

		return out.toString();
	}

	/**
	 * Fill with 0 at left
	 * @param initialSize Minimum length of the result
	 * @param realSize value to format
	 * @return fill with 0
	 */
	private static String fillZero(int initialSize, long realSize) {
		// Padding is added on the left only, and longer values are kept whole, so fillZero(2, 123)
		// gives "123".
		String out = new String(realSize + "");
		while(out.length()<initialSize) {
			out = "0" + out;
		}
		return out;
	}
	
	
}
