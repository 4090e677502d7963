package ch.dunes.workflow.signal.mbean.store;

import ch.dunes.workflow.signal.timer.SchedulableTimer;

import java.util.List;

/**
 * Keeps the active timers so that they survive a restart of the signal scheduler.
 */
public interface ITimersStore {

	public void addTimerToArchive(SchedulableTimer timer);

	public void removeTimerFromArchive(String wfTokenId);

	public List<SchedulableTimer> getAllArchivedTimers();

	public void restoreTimers();
}
