/*
 * A serializable UserToken that is always built from "internal" and an empty string.
 */
package ch.dunes.util;

import java.io.Serializable;

public class InternalUserToken extends UserToken implements Serializable {
	private static final long serialVersionUID = 1L;

	public InternalUserToken() {
		super("internal", "");
	}

}
