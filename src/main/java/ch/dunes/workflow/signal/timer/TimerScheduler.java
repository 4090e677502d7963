/*
 * Schedules at most one live timer per workflow token. Each timer is handed to a
 * RunnableScheduler, tracked in a map by token id, and archived through the timers store. A timer
 * whose expiry has already passed is neither scheduled nor archived; the signal scheduler is told
 * of the timeout at once. Every public instance method is synchronized, so the map, scheduler and
 * archive change together; stop clears the map and scheduler but never touches the archive.
 */
package ch.dunes.workflow.signal.timer;

import ch.dunes.mbean.util.scheduler.RunnableScheduler;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;
import ch.dunes.workflow.signal.mbean.store.ITimersStore;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.jboss.logging.Logger;

public class TimerScheduler implements ITimerService {

	private static final int                       MAX_TIMERS = 10;
	private final RunnableScheduler<SchedulableTimer> scheduler;
	private final IWorkflowSignalScheduler            signalScheduler;
	private final ITimersStore                        timersStore;
	private final Map<String, SchedulableTimer>       timersMap;

	public TimerScheduler(IWorkflowSignalScheduler signalScheduler, ITimersStore timersStore) {
		this.timersMap = new Hashtable<>();
		this.signalScheduler = signalScheduler;
		this.timersStore = timersStore;
		this.scheduler = new RunnableScheduler<>(MAX_TIMERS,
												 1);
	}

	public synchronized void start() {
		this.scheduler.start();
	}

	public synchronized void stop() {
		this.timersMap.clear();
		this.scheduler.removeAll();
		this.scheduler.stop();
	}

	@Override
	public synchronized void addTimer(String wfTokenId, long timerExpiration) {
		SchedulableTimer timer = new SchedulableTimer(wfTokenId, timerExpiration, signalScheduler);
		Date now = new Date();
		// Strictly after: an expiration 1000 ms in the past fires timerHasTimeout immediately,
		// while one equal to the current millisecond is still scheduled.
		if (now.after(new Date(timerExpiration))) {
			Logger.getLogger(getClass()).debug("--------- Now is '" + now + "' ---- expiration is '" + new Date(timerExpiration)+"'");
			// The timer has already expired
			this.signalScheduler.timerHasTimeout(timer);
		} else {
			// Unschedules any earlier timer for the same token first, so re-adding a token moves
			// its deadline instead of leaving two timers running.
			SchedulableTimer previous = this.timersMap.get(wfTokenId);
			if (previous != null) {
				this.scheduler.remove(previous);
			}
			this.scheduler.add(timer);
			this.timersMap.put(wfTokenId,
							   timer);
			this.timersStore.addTimerToArchive(timer);
		}
	}

	@Override
	public synchronized boolean removeTimer(String wfTokenId) {
		// An unknown token returns false and leaves the scheduler and archive untouched.
		SchedulableTimer timer = this.timersMap.get(wfTokenId);
		if (timer != null) {
			this.scheduler.remove(timer);
			this.timersMap.remove(wfTokenId);
			this.timersStore.removeTimerFromArchive(wfTokenId);
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
		try {
			TimerScheduler daemon = new TimerScheduler(null, null);
			daemon.start();
			daemon.addTimer("1", new Date().getTime() + 2000);
			Thread.sleep(5000);
			daemon.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
