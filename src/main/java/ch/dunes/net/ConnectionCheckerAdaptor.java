package ch.dunes.net;

import java.rmi.RemoteException;

/**
 * The connection a ConnectionChecker watches: whether to watch it, how to test it and how to
 * open it again.
 */
public interface ConnectionCheckerAdaptor {

	public boolean shouldCheckConnection();

	/**
	 * True when the connection works; a RemoteException when it is lost.
	 */
	public boolean checkConnection() throws RemoteException;

	public void reconnect() throws RemoteException, InterruptedException;
}
