package ch.dunes.util;

import java.util.Random;

/**
 * Thread helpers.
 */
public class ThreadHelper {

	private static final Random _random = new Random();

	private ThreadHelper() {
	}

	/**
	 * Sleeps between half of maxMillis and maxMillis, so that pollers started together do not
	 * stay in step.
	 */
	public static void randomSleep(long maxMillis) throws InterruptedException {
		if (maxMillis <= 0) {
			return;
		}
		long half = maxMillis / 2;
		long extra;
		synchronized (_random) {
			extra = (long) (_random.nextDouble() * (maxMillis - half + 1));
		}
		Thread.sleep(Math.min(maxMillis, half + extra));
	}
}
