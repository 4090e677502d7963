/*
 * Receives the life-cycle notifications of a RemoteFileProcess: willStart on the caller's thread,
 * the others on the process thread.
 */
package ch.dunes.rcp;

public interface RemoteFileProcessDelegate {

	public void willStart(RemoteFileProcess process);

	public void didStart(RemoteFileProcess process);

	public void didFinish(RemoteFileProcess process);

	public void didAbort(RemoteFileProcess process, String abortCode);

	public void didStop(RemoteFileProcess process, Exception e);
}
