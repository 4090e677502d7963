/*
 * Checked exception carrying only a message, declared by ISDKModuleFactory.executePluginCommand.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class SDKModuleExecuteCommandException extends Exception implements Serializable {

    private static final long serialVersionUID = 1L;

    public SDKModuleExecuteCommandException(String message) {
        super(message);
    }
}
