/*
 * Formats a byte or bit count as a short readable string with a KB/MB/GB/TB or Kb/Mb/Gb/Tb suffix.
 * Both formatters choose the unit from the count of decimal digits, then divide by 1024 for bytes
 * or 1000 for bits once per unit step, rounding up to three decimals each time.
 */
package ch.dunes.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SizeHelper {
	/**
	 * Prints at most three fractional digits and drops trailing zeros, so 64.000 shows as "64".
	 */
	public static final NumberFormat _format = new DecimalFormat("#.###");
	public static final int K_BYTE = 3;
	public static final int M_BYTE = 6;
	public static final int G_BYTE = 9;
	public static final int T_BYTE = 12;
	
	private static final BigDecimal _f1000 = new BigDecimal("1000");
	private static final BigDecimal _f1024 = new BigDecimal("1024");

	public static String formatBytesSize(BigDecimal size) {
		double dSize = Math.abs(size.doubleValue());
		String sign = size.signum() < 0 ? "-" : "";
		// One less than the digit count; for 1500000 bytes this gives 6, so MB is chosen.
		// 1500000/1024 gives 1464.844, and dividing by 1024 again rounds up to 1.431, printed as
		// "1.431 MB".
		int mag = (int) Math.log10(dSize);
		size = size.abs();
		if (mag >= T_BYTE) {
			return sign + _format.format(dividBy1024(size, 4)) + " TB";
		} else if (mag >= G_BYTE) {
			return sign + _format.format(dividBy1024(size, 3)) + " GB";
		} else if (mag >= M_BYTE) {
			return sign + _format.format(dividBy1024(size, 2)) + " MB";
		} else if (mag >= K_BYTE) {
			return sign + _format.format(dividBy1024(size, 1)) + " KB";
		} else {
			// Values below 1000, and 0 (whose log is negative infinity and casts to
			// Integer.MIN_VALUE), print the BigDecimal unrounded.
			return sign + size + " Bytes";
		}
	}

	public static String formatBitsSize(BigDecimal size) {
		double dSize = Math.abs(size.doubleValue());
		String sign = size.signum() < 0 ? "-" : "";
		int mag = (int) Math.log10(dSize);
		size = size.abs();
		if (mag >= T_BYTE) {
			return sign + _format.format(dividBy1000(size, 4)) + " Tb";
		} else if (mag >= G_BYTE) {
			return sign + _format.format(dividBy1000(size, 3)) + " Gb";
		} else if (mag >= M_BYTE) {
			return sign + _format.format(dividBy1000(size, 2)) + " Mb";
		} else if (mag >= K_BYTE) {
			return sign + _format.format(dividBy1000(size, 1)) + " Kb";
		} else {
			return sign + size + " Bits";
		}
	}
	
	private static BigDecimal dividBy1000(BigDecimal bd, int count) {
		BigDecimal res = bd;
		while (count > 0) {
			res = res.divide(_f1000, 3, BigDecimal.ROUND_UP);
			count--;
		}
		return res;
	}
	
	private static BigDecimal dividBy1024(BigDecimal bd, int count) {
		BigDecimal res = bd;
		while (count > 0) {
			res = res.divide(_f1024, 3, BigDecimal.ROUND_UP);
			count--;
		}
		return res;
	}
	
	public static void main(String[] args) {
		// 64000000 bits has eight digits, so mag is 7 and the Mb branch prints "64 Mb".
		BigDecimal bd = new BigDecimal("64").multiply(new BigDecimal("1E6"));
		System.out.println(bd + "==" + formatBitsSize(bd));
	}
}
