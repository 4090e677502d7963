/*
 * A file operation that runs on its own thread once started and reports to a
 * RemoteFileProcessDelegate. Status: 0 created, 1 running, 2 terminated, -1 stopped on error,
 * -2 user aborted.
 */
package ch.dunes.rcp;

public interface RemoteFileProcess {

	public void start(String processId, RemoteFileProcessDelegate delegate) throws RCPException;

	public void abort(String abortCode, boolean shouldDeleteFiles) throws RCPException;

	public long getSize();

	public long getCurrent();

	public int getStatus();

	public boolean isRunning();

	public long getRunningTime();

	public double getCurrentSpeed();

	public String getProcessID();
}
