/*
 * Checked exception carrying only a message, declared by most ISDKModuleFactory lookup and
 * type-metadata methods.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class SDKNoSuchTypeException extends Exception implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public SDKNoSuchTypeException(String msg) {
		super(msg);
	}
}
