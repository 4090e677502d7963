package ch.dunes.ejb.util.uuid;

/**
 * Checked signal that a key cannot grow further; UUIDGenerator then fetches a new high key.
 */
public class MaxKeyReachedException extends Exception {

	/**
	 * Creates a new instance of <code>MaxKeyReachedException</code> without detail message.
	 */
	public MaxKeyReachedException() {
	}
	
	
	/**
	 * Constructs an instance of <code>MaxKeyReachedException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public MaxKeyReachedException(String msg) {
		super(msg);
	}
}
