package ch.dunes.model;

import java.rmi.RemoteException;

import ch.dunes.util.DunesServerException;

/**
 * Something that must be pinged regularly (by KeepAliveProcess) to keep its server session alive.
 */
public interface IKeepAliveAdapter {

	public void keepAlive() throws RemoteException, DunesServerException;
}
