package ch.dunes.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique identifiers: a new UUID() prints as a random unique id, getDunesUniqueId gives a
 * new one as string, getNextLong a number not given before in this run.
 */
public class UUID implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final AtomicLong _counter = new AtomicLong(System.currentTimeMillis());

	private final String value;

	public UUID() {
		value = java.util.UUID.randomUUID().toString();
	}

	public static String getDunesUniqueId() {
		return new UUID().toString();
	}

	public static long getNextLong() {
		return _counter.incrementAndGet();
	}

	public boolean equals(Object obj) {
		return obj instanceof UUID && value.equals(((UUID) obj).value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
