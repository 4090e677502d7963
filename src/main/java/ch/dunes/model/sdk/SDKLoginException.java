/*
 * Checked exception carrying only a message; it adds no fields of its own.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class SDKLoginException extends Exception implements Serializable {
	private static final long serialVersionUID = 1L;

	public SDKLoginException(String message) {
		super(message);
	}
}
