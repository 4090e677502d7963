package ch.dunes.workflow.signal.timer;

import ch.dunes.mbean.util.scheduler.SchedulableRunnable;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import org.jboss.logging.Logger;

/**
 * The SchedulableTimer class represent a JobNode with a timer included. The
 * JobNode is idenfied through its workflow token id.
 * 
 */
public class SchedulableTimer extends SchedulableRunnable {

	private Logger log = Logger.getLogger(getClass().getName());
	
	private final String wfTokenId;
	private final IWorkflowSignalScheduler signalScheduler;
	
	/**
	 * @param wfTokenId The workflow token id
	 * @param timer The timer when to inform a node
	 * @param signalScheduler The scheduler informed when the timer is reached
	 */
	
	public SchedulableTimer(String wfTokenId, long timer, IWorkflowSignalScheduler signalScheduler) {
		this.signalScheduler = signalScheduler;
		this.wfTokenId = wfTokenId;
		// The expiration, in epoch milliseconds, becomes the next run time, so the scheduler calls
		// doRun once it is reached.
		this.setNextRun(timer);
	}

	public String getWfTokenId() {
		return wfTokenId;
	}

	/**
	 * Only notifies the signal scheduler; this class keeps no state about having fired.
	 */
	public void doRun() {
		this.signalScheduler.timerReached(this);
	}

}
