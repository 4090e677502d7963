/*
 * Base class that runs a local file operation on its own thread and reports it to a
 * RemoteFileProcessDelegate. start notifies willStart on the caller's thread and then launches
 * run, which calls the subclass's initialize, executeCommand and endProcess in that order, and
 * finally didFinish, didAbort or didStop. Subclasses report progress through setSize and
 * increaseCurrent, and they poll threadContinue to honour abort. Status, timing and speed are read
 * from other threads while the worker updates them.
 */
package ch.dunes.rcp.local;

import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteFileProcess;
import ch.dunes.rcp.RemoteFileProcessDelegate;

public abstract class LocalFileProcess implements RemoteFileProcess, Runnable {

	/**
	 * Total units of work set by initialize: bytes for a copy, file count for a delete.
	 */
	private volatile long size = 0;

	private volatile long current = 0;

	// Status: 0 created, 1 running, 2 terminated, -1 stopped on error, -2 user aborted
	private volatile int status = 0;

	private RemoteFileProcessDelegate delegate = null;

	private Thread mainThread = null;

	/**
	 * -1 means not yet recorded; getRunningTime depends on this marker for both timestamps.
	 */
	private volatile long startTime = -1;

	private volatile long endTime = -1;

	/**
	 * doWait yields this many times, so it is a count of Thread.yield calls rather than a measured
	 * time.
	 */
	protected int waitTime = 0;

	/**
	 * Cleared by abort; subclass loops check it between units of work.
	 */
	protected volatile boolean threadContinue = true;

	/**
	 * Null means the run was not aborted; abort turns null into an empty string so run still takes
	 * the abort path.
	 */
	private String abortCode = null;

	private String id = null;

	private boolean shouldDeleteFiles = false;

	/**
	 * Method start.
	 * 
	 * @param processId
	 * @param delegate
	 * @throws RCPException
	 */
	public synchronized void start(String processId,
			RemoteFileProcessDelegate delegate) throws RCPException {

		this.delegate = delegate;
		this.id = processId;
		// Cleared so that a process started again is not treated as aborted by an earlier run.
		this.abortCode = null;

		// Tell the delegate that we are going to start the command !
		this.doWillStart();

		this.mainThread = new Thread(this, "Local Process");
		// Set before the thread starts so the worker never sees a false left over from an earlier
		// abort.
		this.threadContinue = true;
		this.mainThread.start(); // Call the run method

	}

	/**
	 * Method abort.
	 * 
	 * @param abortCode
	 * @param shouldDeleteFiles
	 * @throws RCPException
	 */
	public synchronized void abort(String abortCode, boolean shouldDeleteFiles)
			throws RCPException {
		// Does not interrupt the thread; the worker notices at its next check, and if abort comes
		// before initialize finishes, run skips executeCommand but still calls endProcess and
		// didAbort.
		this.status = -2;
		this.abortCode = abortCode;
		if (this.abortCode == null)
			this.abortCode = "";
		this.threadContinue = false;
		this.shouldDeleteFiles = shouldDeleteFiles;
	}

	protected abstract void deleteOnAbort();

	/**
	 * Method setWaitTime.
	 * 
	 * @param millis
	 */
	public void setWaitTime(int millis) {
		this.waitTime = millis;
	}

	/**
	 * Method doWillStart.
	 */
	private void doWillStart() {
		if (this.delegate != null) {
			this.delegate.willStart(this);
		}
	}

	/**
	 * Method doDidStart.
	 */
	private void doDidStart() {
		this.setStatus(1);
		if (this.delegate != null) {
			this.delegate.didStart(this);
		}
	}

	/**
	 * Method doDidFinish.
	 */
	private void doDidFinish() {
		this.setStatus(2);
		if (this.delegate != null) {
			this.delegate.didFinish(this);
		}
	}

	/**
	 * Method doDidAbort.
	 */
	private void doDidAbort() {
		// Overwrites the -2 set by abort, so a completed aborted run ends with status 2, like a
		// normal finish.
		this.setStatus(2);
		if (this.delegate != null) {
			this.delegate.didAbort(this, this.abortCode);
		}
	}

	/**
	 * Method doError.
	 * 
	 * @param e
	 */
	private void doError(Exception e) {
		this.setStatus(-1);
		if (this.delegate != null) {
			this.delegate.didStop(this, e);
		}
	}

	/**
	 * Method getSize.
	 * 
	 * @return long
	 */
	public long getSize() {
		return this.size;
	}

	/**
	 * Method setSize.
	 * 
	 * @param newSize
	 */
	protected void setSize(long newSize) {
		this.size = newSize;
	}

	/**
	 * Method getCurrent.
	 * 
	 * @return long
	 */
	public long getCurrent() {
		return this.current;
	}

	/**
	 * Method setCurrent.
	 * 
	 * @param newCurrent
	 */
	protected void setCurrent(long newCurrent) {
		this.current = newCurrent;
	}

	/**
	 * Method increaseCurrent.
	 * 
	 * @param params
	 *            Number of bytes to increase current with
	 */
	protected void increaseCurrent(long params) {
		this.current += params;
	}

	/**
	 * Method getStatus.
	 * 
	 * @return int
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Method setStatus.
	 * 
	 * @param newStatus
	 */
	private void setStatus(int newStatus) {
		this.status = newStatus;
	}

	/**
	 * An exception from initialize, didStart or executeCommand goes to doError and returns before
	 * endProcess and the finish or abort callbacks.
	 */
	public void run() {
		// Things have now really started !
		// The Status has then changed

		try {
			this.initialize();
			// Should call the Delegate
			// that we have really started processing
			this.doDidStart();

			this.startTime = System.currentTimeMillis();
			if (this.threadContinue)
				this.executeCommand();

			this.endTime = System.currentTimeMillis();

		} catch (Exception e) {
			// Tell the Delegate that an error occured
			this.doError(e);
			this.endTime = System.currentTimeMillis();
			return;
		}

		// Now we end the commands !
		this.endProcess();
		// Exceptions thrown by the delegate callbacks or by deleteOnAbort are swallowed, so the
		// thread always ends quietly here.
		try {
			// Was it some kind of abort ?
			if (this.abortCode != null) {
				this.doDidAbort();
				if (this.shouldDeleteFiles)
					this.deleteOnAbort();
				return;
			}

			// Tell the delegate that we are
			// really finished
			this.doDidFinish();
		} catch (Exception e) {
			// Exceptions from the delegate are ignored
		}
	}

	/**
	 * Method doWait.
	 */
	protected void doWait() {
		if (this.waitTime > 0) {
			for (int i = 0; i < this.waitTime; i++) {
				Thread.yield();
			}
		}
	}

	/**
	 * Method isRunning.
	 * 
	 * @return boolean
	 */
	public boolean isRunning() {
		// Status 0 (created but not yet started) also counts as running.
		return (((this.status != -1)
				& (this.status != 2) & (this.status != -2)));
	}

	/**
	 * Method getRunningTime. @ return time that the command has been running
	 * for in milliseconds
	 */
	public long getRunningTime() {
		// Before start this returns 0; while running, now minus start; afterwards, end minus
		// start. If initialize failed, startTime is still -1 and the start falls back to the end
		// time, giving 0.
		long myCurrentTime;
		long myStartTime;
		if (this.endTime != -1) {
			myCurrentTime = this.endTime;
		} else {
			myCurrentTime = System.currentTimeMillis();
		}

		if (this.startTime != -1) {
			myStartTime = this.startTime;
		} else {
			myStartTime = myCurrentTime;
		}

		return myCurrentTime - myStartTime;
	}

	/**
	 * Method getCurrentSpeed. @ return the current Speed of the Remote Process
	 */
	public double getCurrentSpeed() {
		long runningTime = this.getRunningTime();
		if (runningTime <= 0) {
			return 0;
		}
		// This computes BPS
		return ((double) (this.current * 8000)) / ((double) runningTime);
	}

	/**
	 * @see ch.dunes.rcp.RemoteFileProcess#getProcessID()
	 */
	public String getProcessID() {
		return this.id;
	}

	/**
	 * Method setProcessId. @ param id
	 */
	public void setProcessId(String id) {
		this.id = id;
	}

	// The methods that the sub classes
	// only must implement

	/**
	 * Method initialize.
	 * 
	 * @throws RCPException
	 */
	public abstract void initialize() throws RCPException;

	/**
	 * Method executeCommand.
	 * 
	 * @throws RCPException
	 */
	public abstract void executeCommand() throws RCPException;

	/**
	 * Method endProcess.
	 */
	public abstract void endProcess();

}
