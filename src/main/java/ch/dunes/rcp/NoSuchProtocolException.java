/*
 * Checked exception raised when no usable handler exists for a protocol name. It can carry the
 * underlying reflective failure as its cause.
 */
package ch.dunes.rcp;

public class NoSuchProtocolException extends Exception {
	  
	  /**
	 * Constructor
	 */
	public NoSuchProtocolException(String msg, Throwable e) {
		super(msg, e);
	}
	
	/**
	 * Constructor
	 * @param msg Exception message
	 */
	public NoSuchProtocolException(String msg) {
		super(msg);
	}
}
