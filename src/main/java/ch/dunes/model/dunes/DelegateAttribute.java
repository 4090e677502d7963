package ch.dunes.model.dunes;

import java.io.Serializable;

/**
 * A value fetched from a delegate (getDelegateValue) and kept for a given time: within that time
 * the cached value is returned, after it the delegate is asked again. reset forces the next read
 * to ask the delegate.
 */
public abstract class DelegateAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * How long, in milliseconds, a fetched value stays valid.
	 */
	private final long validity;

	private transient Object value;

	private transient long fetchTime;

	private transient boolean fetched;

	public DelegateAttribute(long validity) {
		this.validity = validity;
	}

	/**
	 * Fetches the real value.
	 */
	public abstract Object getDelegateValue();

	public synchronized Object getValue() {
		long now = System.currentTimeMillis();
		if (!fetched || now - fetchTime > validity) {
			value = getDelegateValue();
			fetchTime = now;
			fetched = true;
		}
		return value;
	}

	public String getStringValue() {
		Object v = getValue();
		return v == null ? null : v.toString();
	}

	public synchronized void reset() {
		fetched = false;
		value = null;
	}
}
