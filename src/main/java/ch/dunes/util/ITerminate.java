package ch.dunes.util;

/**
 * Something running that can be asked to stop.
 */
public interface ITerminate {

	public void terminate() throws Exception;
}
