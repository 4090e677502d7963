package ch.dunes.net;

/**
 * Told by a ConnectionChecker that its connection was lost.
 */
public interface ConnectionCheckerListener {

	public void connectionLost(ConnectionChecker checker, Exception cause);
}
