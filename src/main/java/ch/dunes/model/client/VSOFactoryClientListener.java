package ch.dunes.model.client;

import java.util.EventListener;

/**
 * Listener of a VSOFactoryClient: connection state, server errors, JMS messages and object changes.
 */
public interface VSOFactoryClientListener extends EventListener {

	public void factoryConnectionAvailable(VSOFactoryClient factory);

	public void factoryConnectionLost(VSOFactoryClient factory, Exception exception);

	public void factoryError(VSOFactoryClient factory, Exception exception);

	public void factoryObjectsChanged(VSOFactoryClient factory, VSOFactoryChangeToken token);

	public void factoryJMSReceived(VSOFactoryClient factory, VSOFactoryMessage message);
}
