/*
 * Checked exception carrying only a message; it adds no fields beyond those of Exception.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class SDKModuleLicenseException extends Exception implements Serializable {

    private static final long serialVersionUID = 1L;

    public SDKModuleLicenseException(String message) {
        super(message);
    }
}
